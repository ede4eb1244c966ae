/*
 * Robolectric tests of the server details screen. One test checks that, for an added server, the
 * screen shows the server name, URL, operator name, email and current availability. Confirming
 * logout from the menu then ends the chat session, unregisters from push, and removes the provider
 * and its stored server. After that the screen starts the main screen and finishes. The other test
 * opens the screen with a key that matches no provider and checks that it stays open with the
 * logout action hidden.
 */
package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.util.DBHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ServerDetailActivityTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    @Test
    public void showsDetailsAndLogsOut() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, false);
        Intent next = m_host.addServer(m_host.chat.getURL(), "admin", "admin123");
        ChatProviderManager manager = ChatProviderManager.getInstance(m_host.context);
        ChatProvider provider = manager.getProviders().get(0);
        m_host.setOnline(provider, true);
        ServerDetailActivity details = Robolectric.buildActivity(ServerDetailActivity.class, next).setup().get();
        List<String> texts = AppHost.texts(details);
        // Passing the found texts as the assertion message shows what was on screen when the check
        // fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Test Chat Server", m_host.chat.getURL(),
                "Alice Admin", "alice@chat.test")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Now online, offline from ")));

        // clickMenuItem returns false when the item could not be clicked, so this also checks that
        // logout is available.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_logout));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log out of this server?", AppHost.texts(confirm.getWindow().getDecorView()).get(0));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout finishes in the background. peek waits for the queued start without consuming it,
        // so the next get still sees it.
        m_host.settle(() -> shadowOf(details).peekNextStartedActivity() != null, 10000);

        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
        // The logout reached the chat server, which no longer holds a session for the operator.
        assertTrue(m_host.chat.getSessions().isEmpty());
        assertEquals(1, m_host.push.getReceived("/unregister").size());
        assertEquals(0, manager.getProviderCount());
        // Storage is cleared as well as the in-memory provider list.
        assertEquals(0, DBHelper.getInstance(m_host.context).getDaoSession().getServerDao().count());
    }

    @Test
    public void unknownProviderKeyShowsScreenWithoutLogout() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, false);
        // The intent is built by hand so that its key matches nothing the manager holds.
        Intent stale = new Intent(m_host.context, ServerDetailActivity.class).putExtra("chat.provider.key", "no-such-provider");
        ServerDetailActivity details = Robolectric.buildActivity(ServerDetailActivity.class, stale).setup().get();
        assertFalse(details.isFinishing());
        assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.action_logout).isVisible());
    }
}
