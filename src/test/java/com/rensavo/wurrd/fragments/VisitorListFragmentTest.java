package com.rensavo.wurrd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.activities.ChatMessageActivity;
import com.rensavo.wurrd.activities.MainActivity;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ThreadManagerGlobal;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.DBHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class VisitorListFragmentTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    @Test
    public void listsPolledChatsOpensThemAndDeletesOnlyClosedOnes() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, true);
        m_host.chat.openThread("Vera", "Hello there", null);
        m_host.chat.openThread("Carl", "Bye now", null);
        DaoSession dao = DBHelper.getInstance(m_host.context).getDaoSession();
        m_host.settle(() -> dao.getMessageDao().count() == 2, 20000);
        ThreadManagerGlobal threads = ThreadManagerGlobal.getInstance(m_host.context);
        provider.closeChat(threads.getActiveThreads().stream().filter(t -> t.getUserName().equals("Carl")).findFirst().get(), null);
        // The next poll brings the closed thread's revision and the list sorts it last
        m_host.settle(() -> threads.getActiveThreads().get(1).isClosedOrLeft(), 20000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_host.settle();
        List<String> texts = AppHost.texts(main);
        assertEquals(Arrays.asList("Active", "Vera", "Hello there", "Closed", "Carl", "Bye now", "Active"),
                texts.subList(texts.indexOf("Active"), texts.size()));

        ListView list = ((VisitorListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VisitorListFragment).findFirst().get()).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Vera", threads.getThreadForKey(chat.getStringExtra("chat.thread.key")).getUserName());

        list.setItemChecked(0, true);
        assertEquals(main.getString(R.string.toast_select_closed_thread), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isItemChecked(0));
        list.setItemChecked(1, true);
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(R.id.action_delete));
        m_host.settle();
        assertEquals(1, dao.getThreadDao().count());
        texts = AppHost.texts(main);
        assertTrue(texts.contains("Vera"));
        assertFalse(texts.contains("Carl"));
    }
}
