/*
 * Robolectric tests for the add-server screen, each run through an AppHost that bundles a stub
 * chat server, the app context and a push stub. One test adds four servers, covering both dialects
 * with each boolean flag. For each one it checks that the details screen opens, that schedules are
 * created, that push registration happens and that canned responses are stored. The other tests
 * check field errors, alert dialogs for a wrong password, an unreachable server and a duplicate
 * server, and the behaviour of back once a server exists. tearDown closes m_host, so every test
 * assigns it first.
 */
package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.rensavo.schedulealarmmanager.SAManager;
import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class AddServerActivityTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    @Test
    public void addsServerOfEachFormAndOpensDetails() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // The first entry is the host's own server, which the host closes, so the finally block
        // stops only indices 1 to 3.
        ChatServer[] servers = {m_host.chat, new ChatServer(ChatServer.Dialect.LHC, false).start(0),
                new ChatServer(ChatServer.Dialect.MIBEW2, true).start(0), new ChatServer(ChatServer.Dialect.LHC, true).start(0)};
        DaoSession dao = DBHelper.getInstance(m_host.context).getDaoSession();
        try {
            for (int i = 0; i < servers.length; i++) {
                Intent next = m_host.addServer(servers[i].getURL(), "admin", "admin123");
                assertEquals(ServerDetailActivity.class.getName(), next.getComponent().getClassName());
                // The new provider is found through the key that the details intent carries in its
                // "chat.provider.key" extra.
                ChatProvider provider = ChatProviderManager.getInstance(m_host.context).getProviderByKey(next.getStringExtra("chat.provider.key"));
                assertEquals("Alice Admin", provider.getOperator().getCommonName());
                assertEquals(servers[i].getURL(), provider.getOperator().getServer().getServerURL());
                // The query is by the provider's own key as group tag, so earlier servers'
                // schedules don't add to the seven counted here.
                assertEquals(7, SAManager.getInstance(m_host.context).getScheduleStatesByGroupTag(provider.getKey()).size());
                // A copy that the lambda can capture, since the changing loop variable i cannot be
                // captured.
                int added = i + 1;
                // Counts accumulate over the loop. After the third server, for example, the test
                // waits for three /register calls and six canned responses, two per server.
                m_host.settle(() -> m_host.push.getReceived("/register").size() == added
                        && dao.getCannedResponseDao().count() == 2 * added, 10000);
            }
            // One operator row is stored per added server.
            assertEquals(4, dao.getOperatorDao().count());
        } finally {
            for (int i = 1; i < servers.length; i++) {
                servers[i].stop();
            }
        }
    }

    @Test
    public void emptyFieldAndMalformedUrlGiveFieldErrors() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // A null intent means no next screen started, so the add-server screen is still
        // lastActivity.
        assertNull(m_host.addServer("", "admin", "admin123"));
        Activity activity = m_host.lastActivity;
        EditText url = activity.findViewById(R.id.chatServerURL);
        assertEquals("This field is required", url.getError().toString());
        url.setText("http://bad url");
        activity.findViewById(R.id.login).performClick();
        // Only the URL field gets an error. The username was filled, so its error stays null.
        assertEquals("This URL is not valid", url.getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.username)).getError());
    }

    @Test
    public void wrongPasswordUnreachableAndDuplicateServerGiveAlerts() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, false);
        assertNull(m_host.addServer(m_host.chat.getURL(), "admin", "wrong"));
        assertEquals("Incorrect username or password", alertMessage());
        // A connection to this address fails, which must give the reach error rather than the
        // login error.
        assertNull(m_host.addServer("http://127.0.0.1:1", "admin", "admin123"));
        assertEquals("Couldn't reach the server", alertMessage());
        // Adding the host's server succeeds here, so the next attempt with the same URL meets the
        // duplicate check.
        m_host.addServer();
        assertNull(m_host.addServer(m_host.chat.getURL(), "admin", "admin123"));
        assertEquals("This server already exists and cannot be added again", alertMessage());
        // Neither the failed logins nor the duplicate stored a provider, so the count stays one.
        assertEquals(1, ChatProviderManager.getInstance(m_host.context).getProviderCount());
    }

    @Test
    public void backLeavesOnceTheFirstServerIsAdded() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        m_host.addServer();
        Activity activity = m_host.lastActivity;
        assertFalse(activity.isFinishing());
        // With one server added, back finishes the screen instead of keeping the user on it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The alert's message is taken as the first text found in the latest dialog's view tree.
     */
    private static String alertMessage() {
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
    }
}
