/*
 * Tests the weekly schedule manager under Robolectric, with the clock pinned so that schedule
 * states and next-alarm times are deterministic. setUp clears both manager singletons before
 * calling getInstance, so every test gets managers built on its own application, and then fixes
 * the clock at Wednesday 10:00. tearDown closes the schedule database. The tests check ON/OFF
 * states, next alarm times, persistence across instances and when the callback fires.
 */
package com.rensavo.schedulealarmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

// Instrumenting the package makes its System.currentTimeMillis() read Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rensavo.schedulealarmmanager")
public class SAManagerTest {
    private Context m_context;
    private SAManager m_mgr;

    @Before
    public void setUp() {
        // Without this reset, getInstance would return the previous test's manager, still bound to
        // a discarded application and database.
        ReflectionHelpers.setStaticField(SAManager.class, "s_instance", null);
        ReflectionHelpers.setStaticField(AlarmProcessingUtil.class, "s_instance", null);
        m_context = RuntimeEnvironment.getApplication();
        m_mgr = SAManager.getInstance(m_context);
        // Wednesday 15 January 2025, 10:00 local time.
        SystemClock.setCurrentTimeMillis(at(15, 10, 0).getTimeInMillis());
    }

    @After
    public void tearDown() {
        AlarmProcessingUtil.getInstance(m_context).getDatabase().close();
    }

    // A time in the week of Wednesday 15 January 2025 (Sunday is the 19th).
    private static Calendar at(int dayOfMonth, int hour, int minute) {
        // clear() zeroes the seconds and milliseconds, so two Calendars for the same minute are
        // equal, which the assertEquals checks rely on.
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2025, Calendar.JANUARY, dayOfMonth, hour, minute);
        return time;
    }

    private String groupState(String groupTag) {
        // Reads only the first schedule of the group, so it throws on a group that has no
        // schedules.
        return m_mgr.getScheduleStatesByGroupTag(groupTag).get(0).getGroupState();
    }

    @Test
    public void weeklySpansSwitchOnAndOff() {
        // At Wednesday 10:00 the span from 9:00 + 480 min (to 17:00) is running, so g is ON with
        // its next alarm at 17:00; n's Saturday span lies ahead.
        long wednesday = m_mgr.addSchedule(at(15, 9, 0), 480, 3, "Wednesday", "g");
        m_mgr.addSchedule(at(16, 9, 0), 480, 3, "Thursday", "g");
        m_mgr.addSchedule(at(11, 22, 0), 240, 3, "Saturday", "n");
        assertEquals("ON", groupState("g"));
        assertEquals(at(15, 17, 0), m_mgr.getTimeForNextAlarm("g"));
        assertEquals("OFF", groupState("n"));
        assertEquals(at(18, 22, 0), m_mgr.getTimeForNextAlarm("n"));

        // A disabled day.
        assertTrue(m_mgr.disableSchedule(wednesday));
        assertFalse(m_mgr.disableSchedule(wednesday));
        assertEquals("OFF", groupState("g"));
        // With Wednesday disabled, the next change for g is Thursday's 9:00 start.
        assertEquals(at(16, 9, 0), m_mgr.getTimeForNextAlarm("g"));

        // A suspended group never switches; the other group still does.
        assertTrue(m_mgr.disableScheduleGroup("g"));
        assertFalse(m_mgr.getGroupState("g"));
        assertNull(m_mgr.getTimeForNextAlarm("g"));
        // A null tag asks across all groups; with g suspended, only n's Saturday 22:00 start
        // remains.
        assertEquals(at(18, 22, 0), m_mgr.getTimeForNextAlarm(null));

        // Saturday 22:00 for four hours crosses midnight and the week's end.
        SystemClock.setCurrentTimeMillis(at(19, 1, 0).getTimeInMillis());
        assertEquals("ON", groupState("n"));
        // At Sunday 1:00 the span from Saturday 22:00 is still running, and it ends at 22:00 + 240
        // min = Sunday 2:00.
        assertEquals(at(19, 2, 0), m_mgr.getTimeForNextAlarm("n"));
    }

    @Test
    public void durationWrapsWithinADay() {
        assertEquals(480, m_mgr.getDuration(at(15, 9, 0), at(15, 17, 0), 2));
        // An end earlier than the start wraps past midnight: 22:00 to 2:00 gives 240 minutes, not
        // a negative count.
        assertEquals(240, m_mgr.getDuration(at(15, 22, 0), at(15, 2, 0), 2));
    }

    @Test
    public void schedulesSurviveANewInstance() {
        long id = m_mgr.addSchedule(at(15, 9, 0), 480, 3, "Wednesday", "g");
        m_mgr.disableScheduleGroup("g");
        // Calling tearDown and then setUp closes the database and drops both singletons, so the
        // reads that follow come from storage.
        tearDown();
        setUp();
        List<ScheduleState> states = m_mgr.getScheduleStatesByGroupTag("g");
        assertEquals(1, states.size());
        assertEquals(id, states.get(0).getScheduleId());
        assertEquals(at(15, 9, 0), states.get(0).getStartTime());
        assertEquals("Wednesday", states.get(0).getTag());
        assertFalse(m_mgr.getGroupState("g"));
        assertTrue(m_mgr.getScheduleStatesByGroupTag("unknown").isEmpty());
    }

    @Test
    public void changesReachTheCallbackOnceAfterResumeAndOnReceiverRuns() {
        final List<SparseArray<ScheduleState>> calls = new ArrayList<>();
        m_mgr.setCallback(new SAMCallback() {
            @Override
            public void onScheduleStateChange(SparseArray<ScheduleState> schedules) {
                calls.add(schedules);
            }
        }, true);
        // While callbacks are suspended, none of the three changes reaches the callback, even
        // after the looper runs.
        m_mgr.suspendCallbacks();
        long id = m_mgr.addSchedule(at(15, 9, 0), 480, 3, "Wednesday", "g");
        m_mgr.disableSchedule(id);
        m_mgr.enableSchedule(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        m_mgr.resumeCallbacks();
        // Resuming posts to the main looper instead of calling back directly, and the three
        // changes arrive as one call.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals("ON", calls.get(0).get((int) id).getState());

        // The alarm for the end of the span runs the receiver, which recomputes the states.
        AlarmManager alarmMan = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        // The earliest pending alarm must target SAMReceiver and be set for the span's 17:00 end.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmMan).getNextScheduledAlarm();
        assertEquals(SAMReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long end = alarm.getTriggerAtMs();
        assertEquals(at(15, 17, 0).getTimeInMillis(), end);
        // The clock is moved to the trigger time first, so the receiver sees the span as ended.
        SystemClock.setCurrentTimeMillis(end);
        new SAMReceiver().onReceive(m_context, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
        assertEquals("OFF", calls.get(1).get((int) id).getState());
        // After switching off, the next alarm is the start of the following Wednesday's span.
        assertEquals(at(22, 9, 0).getTimeInMillis(), shadowOf(alarmMan).getNextScheduledAlarm().getTriggerAtMs());
    }
}
