package com.rensavo.wurrd.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.rensavo.schedulealarmmanager.SAMReceiver;
import com.rensavo.schedulealarmmanager.SAManager;
import com.rensavo.schedulealarmmanager.ScheduleState;
import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.core.ChatProvider;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.servers.ChatServer;

// Instrumenting the schedule library makes its "now" read Robolectric's clock, which the test moves
// past each schedule boundary; the rest of the app keeps the real time.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rensavo.schedulealarmmanager")
public class ScheduleAlarmTest {
    private AppHost m_host;
    private ChatProvider m_provider;

    @After
    public void tearDown() {
        m_host.close();
    }

    // Moves the clock just past the provider's next schedule event and fires the alarms aimed at the target.
    private void passNextEvent(String target) {
        // One second past the event, so the clock is strictly after the boundary.
        SystemClock.setCurrentTimeMillis(m_provider.getLastComputedNextScheduleEvent().getTimeInMillis() + 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) m_host.context.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The library's alarms carry the receiver as an explicit component; the service's
            // alarm carries an action.
            if (target.equals(intent.getAction()) ||
                    intent.getComponent() != null && target.equals(intent.getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        // At least one alarm must have matched, or the schedule never moved.
        assertTrue(target, fired);
    }

    @Test
    public void scheduleAlarmsSwitchTheProvider() throws Exception {
        // Robolectric's clock starts from the real time so the library's "now" agrees with the
        // rest of the app.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        m_provider = m_host.addServer();
        m_host.setOnline(m_provider, true);
        m_host.expectOnline(m_provider, true);

        // The end of today's span passes: the library's receiver recomputes the states.
        passNextEvent(SAMReceiver.class.getName());
        m_host.expectOnline(m_provider, false);
        // The next start passes: the polling service's own alarm does.
        passNextEvent("com.rensavo.wurrd.intent.action.SCHEDULE_ALARM");
        m_host.expectOnline(m_provider, true);
    }

    @Test
    public void scheduleOfAnUnknownGroupIsSkipped() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // Logout deletes a provider's schedules, so one of an operator the app no longer loads can
        // only be left in the library's database from an earlier run: it is there before the app starts.
        SAManager schedules = SAManager.getInstance(m_host.context);
        Calendar start = Calendar.getInstance();
        // The stray schedule starts an hour before now.
        start.add(Calendar.MINUTE, -60);
        long stray = schedules.addSchedule(start, 180, 3, "MONDAY", "removed.operator");
        // The stray schedule is stored before any provider exists.
        m_host.settle();
        m_provider = m_host.addServer();
        m_host.setOnline(m_provider, true);
        m_host.expectOnline(m_provider, true);
        // It ends when the provider's span does.
        ScheduleState today = schedules.getScheduleStatesByGroupTag(m_provider.getKey()).get(0);
        // Set to end with the provider's span, so the receiver meets the unknown group at the same
        // event and must skip it while still switching the provider off.
        schedules.updateSchedule(stray, today.getStartTime(), today.getDuration());

        passNextEvent(SAMReceiver.class.getName());
        m_host.expectOnline(m_provider, false);
    }
}
