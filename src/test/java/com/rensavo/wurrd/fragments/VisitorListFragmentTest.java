/*
 * Robolectric tests of the main screen's visitor list, fed by a stub chat server through AppHost.
 * Threads and messages polled into the database appear as rows grouped and ordered by state;
 * clicking a row starts the chat screen, and multi-select accepts only closed threads, which the
 * delete action removes. The last part holds the UI thread while a poll result is handled, to show
 * that the list is reordered only after the pool thread finishes.
 */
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
import com.rensavo.wurrd.databinding.VisitorRevisionInfo;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.NetworkingUtil;

import java.util.Arrays;
import java.util.Calendar;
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
    /**
     * Created by the test and closed by tearDown.
     */
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    private static String first(ListView list) {
        // Reads the row at the top of the adapter, which the test uses to observe list order.
        return ((Thread) list.getAdapter().getItem(0)).getUserName();
    }

    @Test
    public void listsPolledChatsOpensThemAndDeletesOnlyClosedOnes() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, true);
        long vera = m_host.chat.openThread("Vera", "Hello there", null);
        m_host.chat.openThread("Carl", "Bye now", null);
        DaoSession dao = DBHelper.getInstance(m_host.context).getDaoSession();
        // Both opening messages stored means both threads have been polled.
        m_host.settle(() -> dao.getMessageDao().count() == 2, 20000);
        ThreadManagerGlobal threads = ThreadManagerGlobal.getInstance(m_host.context);
        // Finds Carl's stored thread by user name and closes it through the provider.
        provider.closeChat(threads.getActiveThreads().stream().filter(t -> t.getUserName().equals("Carl")).findFirst().get(), null);
        // The next poll brings the closed thread's revision and the list sorts it last
        m_host.settle(() -> threads.getActiveThreads().get(1).isClosedOrLeft(), 20000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_host.settle();
        List<String> texts = AppHost.texts(main);
        assertEquals(Arrays.asList("Active", "Vera", "Hello there", "Closed", "Carl", "Bye now", "Active"),
                texts.subList(texts.indexOf("Active"), texts.size()));

        // Picks the visitor-list fragment among the attached fragments, to reach its ListView.
        ListView list = ((VisitorListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VisitorListFragment).findFirst().get()).getListView();
        // Row 0 is Vera's active thread; the click starts the chat screen with the thread key as
        // an extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Vera", threads.getThreadForKey(chat.getStringExtra("chat.thread.key")).getUserName());

        // Checking an active thread is refused: a toast asks for a closed thread, and the row
        // stays unchecked.
        list.setItemChecked(0, true);
        assertEquals(main.getString(R.string.toast_select_closed_thread), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isItemChecked(0));
        list.setItemChecked(1, true);
        // Both fields are private to AbsListView and are read by reflection so the delete action
        // can be clicked directly.
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(R.id.action_delete));
        m_host.settle();
        // Only Carl's closed thread is deleted, leaving Vera's.
        assertEquals(1, dao.getThreadDao().count());
        texts = AppHost.texts(main);
        assertTrue(texts.contains("Vera"));
        assertFalse(texts.contains("Carl"));

        // New messages come on a web-access pool thread. The UI thread, held where it hands the
        // response to the pool until the pool thread is done (it renews the revision info last), sees
        // the list in its old order; it reorders it after. Vera's message is newer than Dana's chat.
        long dana = m_host.chat.openThread("Dana", null, null);
        // Dana's chat has no message; the wait also lets the clock pass Dana's totaltime in
        // seconds, so Vera's next message is newer than Dana's chat.
        m_host.settle(() -> first(list).equals("Dana")
                && Calendar.getInstance().getTimeInMillis() / 1000 > m_host.chat.getThread(dana).totaltime, 20000);
        // The held listener waits until the provider holds a different revision object, compared
        // by identity.
        VisitorRevisionInfo revision = provider.getVisitorRevisionInfo();
        // A one-slot array the listener lambda can write; null means the top row has not yet been
        // read.
        String[] firstWhileHeld = {null};
        NetworkingUtil.getInstance(m_host.context).getRequestQueue().addRequestFinishedListener(request -> {
            if (firstWhileHeld[0] == null && request.getUrl().contains("updatemessages")
                    && AppHost.heldUntil(() -> provider.getVisitorRevisionInfo() != revision)) {
                firstWhileHeld[0] = first(list);
            }
        });
        m_host.chat.visitorSays(vera, "Still there?");
        m_host.settle(() -> firstWhileHeld[0] != null, 20000);
        // While held, Dana is still on top; after release Vera's newer message moves her first.
        assertEquals("Dana", firstWhileHeld[0]);
        m_host.settle(() -> first(list).equals("Vera"), 10000);
    }
}
