package com.rensavo.wurrd.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.JsonNode;
import com.rensavo.schedulealarmmanager.SAMReceiver;
import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.ThreadManagerGlobal;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.MessageDao;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DBHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.servers.ChatServer;

// Instrumenting the schedule library makes its "now" read Robolectric's clock, which the test moves
// past each schedule boundary; the rest of the app keeps the real time.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rensavo.schedulealarmmanager")
public class PollingServiceTest {
    private AppHost m_host;
    private ChatProvider m_provider;

    @After
    public void tearDown() {
        m_host.close();
    }

    private void expectOnline(boolean online) {
        m_host.settle(() -> {
            List<JsonNode> states = m_host.push.getReceived("/setoperatorstate");
            return m_provider.isOnline() == online && !states.isEmpty() &&
                    states.get(states.size() - 1).path("oprstatus").asText().equals(online ? "1" : "0");
        }, 10000);
    }

    // Moves the clock just past the provider's next schedule event and fires the alarms aimed at the target.
    private void passNextEvent(String target) {
        SystemClock.setCurrentTimeMillis(m_provider.getLastComputedNextScheduleEvent().getTimeInMillis() + 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) m_host.context.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (target.equals(intent.getAction()) ||
                    intent.getComponent() != null && target.equals(intent.getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        assertTrue(target, fired);
    }

    @Test
    public void scheduleAlarmsSwitchTheProvider() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        m_provider = m_host.addServer();
        m_host.setOnline(m_provider, true);
        expectOnline(true);

        // The end of today's span passes: the library's receiver recomputes the states.
        passNextEvent(SAMReceiver.class.getName());
        expectOnline(false);
        // The next start passes: the polling service's own alarm does.
        passNextEvent("com.rensavo.wurrd.intent.action.SCHEDULE_ALARM");
        expectOnline(true);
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
        m_host.chat.stop();
        provider.postMessage(ThreadManagerGlobal.getInstance(m_host.context).getActiveThreads().get(0), "Back soon", null);
        m_host.settle(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 10000);
        m_host.chat.start(port);
        m_host.chat.openThread("Carl", "Hi", null);
        m_host.chat.visitorSays(vera, "Still there?");
        idle(7000);
        assertEquals(1, dao.getThreadDao().count());
        assertEquals(1, pendingCount(dao));
        assertEquals(2, m_host.chat.getThread(vera).messages.size());

        // Online: the waiting message posts, and the new thread and messages arrive
        m_host.setOnline(provider, true);
        m_host.settle(() -> pendingCount(dao) == 0 && dao.getThreadDao().count() == 2 && dao.getMessageDao().count() == 4, 20000);
        assertEquals("Back soon", m_host.chat.getThread(vera).messages.get(2).message);

        // Offline, the manager still fetches every provider's threads and messages when asked
        m_host.setOnline(provider, false);
        m_host.chat.openThread("Dora", null, null);
        m_host.chat.visitorSays(vera, "Bye");
        ChatProviderManager.getInstance(m_host.context).updateAllProviderThreads();
        ChatProviderManager.getInstance(m_host.context).getNewMessagesForAllProviders();
        m_host.settle(() -> dao.getThreadDao().count() == 3 && dao.getMessageDao().count() == 5, 10000);
    }

    private static long pendingCount(DaoSession dao) {
        return dao.getMessageDao().queryBuilder().where(MessageDao.Properties.State.eq(Constants.MESSAGE_STATE_PENDING)).count();
    }

    private void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        m_host.settle(() -> System.currentTimeMillis() > end, millis + 5000);
    }
}
