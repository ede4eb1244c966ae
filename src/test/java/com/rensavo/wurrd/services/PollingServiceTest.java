/*
 * Robolectric tests of PollingService through AppHost and a stub chat server. The first test shows
 * that, while the provider is offline, an operator's message stays pending and the service neither
 * fetches nor posts; going online posts it and fetches what was missed; and ChatProviderManager
 * still fetches on request while offline. The second test checks that onDestroy removes the
 * service's broadcast receivers and alarms.
 */
package com.rensavo.wurrd.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.ThreadManagerGlobal;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.MessageDao;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    @Test
    public void pollsAndPostsOnlyWhileOnline() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, true);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, true);
        long vera = m_host.chat.openThread("Vera", "Hello", null);
        DaoSession dao = DBHelper.getInstance(m_host.context).getDaoSession();
        m_host.settle(() -> dao.getMessageDao().count() == 1, 20000);

        // Offline, with the server unreachable while the operator writes: the message waits
        m_host.setOnline(provider, false);
        int port = Integer.parseInt(m_host.chat.getURL().replaceAll(".*:", ""));
        // With the stub stopped, the post made next cannot reach the server.
        m_host.chat.stop();
        provider.postMessage(ThreadManagerGlobal.getInstance(m_host.context).getActiveThreads().get(0), "Back soon", null);
        // Waits until the latest wake lock has been released before the stub is started again.
        m_host.settle(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 10000);
        // Restarts on the same port, so the URL the provider stored still reaches it.
        m_host.chat.start(port);
        m_host.chat.openThread("Carl", "Hi", null);
        m_host.chat.visitorSays(vera, "Still there?");
        // About 7 s of real time with nothing fetched: one local thread, one pending message, and
        // the stub holds only Hello and "Still there?".
        idle(7000);
        assertEquals(1, dao.getThreadDao().count());
        assertEquals(1, pendingCount(dao));
        assertEquals(2, m_host.chat.getThread(vera).messages.size());

        // Online: the waiting message posts, and the new thread and messages arrive
        m_host.setOnline(provider, true);
        // Four local messages: Hello, "Back soon", Carl's Hi and "Still there?"; two threads, Vera
        // and Carl.
        m_host.settle(() -> pendingCount(dao) == 0 && dao.getThreadDao().count() == 2 && dao.getMessageDao().count() == 4, 20000);
        // "Back soon" reaches the stub after "Still there?", so it sits at index 2.
        assertEquals("Back soon", m_host.chat.getThread(vera).messages.get(2).message);

        // Offline, the manager still fetches every provider's threads and messages when asked
        m_host.setOnline(provider, false);
        m_host.chat.openThread("Dora", null, null);
        m_host.chat.visitorSays(vera, "Bye");
        ChatProviderManager.getInstance(m_host.context).updateAllProviderThreads();
        ChatProviderManager.getInstance(m_host.context).getNewMessagesForAllProviders();
        // Dora brings a third thread but no message, and "Bye" makes five messages.
        m_host.settle(() -> dao.getThreadDao().count() == 3 && dao.getMessageDao().count() == 5, 10000);
    }

    @Test
    public void destroyReleasesAlarmsAndReceivers() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, true);
        // Each action must have both a registered receiver and a scheduled alarm whose intent
        // carries it.
        String[] actions = {"com.rensavo.wurrd.intent.action.CHECK_CLOUD_MESSAGING", "com.rensavo.wurrd.intent.action.SCHEDULE_ALARM"};
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) m_host.context.getSystemService(Context.ALARM_SERVICE));
        for (String action : actions) {
            assertTrue(action, app.hasReceiverForIntent(new Intent(action)));
            assertTrue(action, alarms.getScheduledAlarms().stream().anyMatch(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction())));
        }

        // The system destroys the running service: its receivers and alarms go with it.
        m_host.service(PollingService.class).onDestroy();
        for (String action : actions) {
            assertFalse(action, app.hasReceiverForIntent(new Intent(action)));
            assertFalse(action, alarms.getScheduledAlarms().stream().anyMatch(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction())));
        }
    }

    /**
     * Counts local message rows still in the pending state.
     */
    private static long pendingCount(DaoSession dao) {
        return dao.getMessageDao().queryBuilder().where(MessageDao.Properties.State.eq(Constants.MESSAGE_STATE_PENDING)).count();
    }

    private void idle(long millis) {
        // Waits in real time through settle, with 5000 added to the limit so the wait ends on the
        // condition and not on the timeout.
        long end = System.currentTimeMillis() + millis;
        m_host.settle(() -> System.currentTimeMillis() > end, millis + 5000);
    }
}
