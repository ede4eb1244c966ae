package com.rensavo.schedulealarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the schedules in the library's own database, computes their states and arms the alarm
 * that runs SAMReceiver when a group next switches on or off.
 */
public class AlarmProcessingUtil {
    /**
     * Column and table names are shared with SAManager, which writes these tables directly.
     */
    static final String TABLE_SCHEDULES = "schedules";
    static final String TABLE_SUSPENDED_GROUPS = "suspended_groups";
    private static final String ON = "ON";
    private static final String OFF = "OFF";

    private static AlarmProcessingUtil s_instance;

    private Context m_context;
    private SQLiteOpenHelper m_dbHelper;
    // Receives the changes of a run whose caller passes no callback (SAMReceiver); set by SAManager.
    SAMCallback m_defaultCallback;

    public static synchronized AlarmProcessingUtil getInstance(Context context) {
        if (s_instance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            s_instance = new AlarmProcessingUtil(context.getApplicationContext());
        }
        return s_instance;
    }

    private AlarmProcessingUtil(Context context) {
        m_context = context;
        // The state column stays null until the first run after a schedule is added.
        m_dbHelper = new SQLiteOpenHelper(context, "schedulealarmmanager.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_SCHEDULES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "start INTEGER, duration INTEGER, repeat_type INTEGER, tag TEXT, group_tag TEXT, " +
                        "disabled INTEGER, state TEXT)");
                db.execSQL("CREATE TABLE " + TABLE_SUSPENDED_GROUPS + " (group_tag TEXT PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Recomputes every schedule's state, stores the ones that changed and hands them to the
     * callback (or the default one), then arms the alarm for the next switch.
     */
    public synchronized void updateScheduleStates(SAMCallback callback) {
        Calendar now = now();
        List<Schedule> schedules = loadSchedules(null, now);
        SparseArray<ScheduleState> changed = new SparseArray<>();
        for (Schedule schedule : schedules) {
            // A new row's stored state is null, so its first run always reports it as changed.
            if (!schedule.m_state.equals(schedule.m_lastState)) {
                ContentValues values = new ContentValues();
                values.put("state", schedule.m_state);
                getDatabase().update(TABLE_SCHEDULES, values, "_id=?",
                        new String[] {String.valueOf(schedule.m_id)});
                changed.put((int) schedule.m_id, schedule);
            }
        }

        Calendar next = nextSwitch(schedules, now);
        AlarmManager alarmMan = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent give the same PendingIntent on every run, so set
        // replaces the previous alarm and cancel matches it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, 0,
                new Intent(m_context, SAMReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No group ever switches, so any alarm left from an earlier run is removed.
        if (next == null) {
            alarmMan.cancel(pendingIntent);
        } else {
            // From API 19, set may deliver late. The receiver then recomputes every state from the
            // clock, so a late run still finds the right states.
            alarmMan.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
        }

        if (callback == null) {
            callback = m_defaultCallback;
        }
        // The callback is only called when at least one schedule changed.
        if (callback != null && changed.size() > 0) {
            callback.onScheduleStateChange(changed);
        }
    }

    //------------------- Package methods for SAManager --------------------//

    SQLiteDatabase getDatabase() {
        return m_dbHelper.getWritableDatabase();
    }

    // The current time is read here only.
    static Calendar now() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return now;
    }

    /**
     * The schedules of the group (all for null) with their states at the given time.
     */
    List<Schedule> loadSchedules(String groupTag, Calendar time) {
        SQLiteDatabase db = getDatabase();
        // Suspended groups are read first, so every schedule's group flag is known before its own
        // state is computed.
        Set<String> suspendedGroups = new HashSet<>();
        Cursor cursor = db.query(TABLE_SUSPENDED_GROUPS, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            suspendedGroups.add(cursor.getString(0));
        }
        cursor.close();

        List<Schedule> schedules = new ArrayList<>();
        cursor = db.query(TABLE_SCHEDULES,
                new String[] {"_id", "start", "duration", "repeat_type", "tag", "group_tag", "disabled", "state"},
                groupTag == null ? null : "group_tag=?", groupTag == null ? null : new String[] {groupTag},
                null, null, "_id");
        while (cursor.moveToNext()) {
            Schedule schedule = new Schedule();
            schedule.m_id = cursor.getLong(0);
            schedule.m_start = Calendar.getInstance();
            schedule.m_start.setTimeInMillis(cursor.getLong(1));
            schedule.m_duration = cursor.getInt(2);
            schedule.m_repeatType = cursor.getInt(3);
            schedule.m_tag = cursor.getString(4);
            schedule.m_groupTag = cursor.getString(5);
            schedule.m_disabled = cursor.getInt(6) != 0;
            schedule.m_lastState = cursor.getString(7);
            schedule.m_groupEnabled = !suspendedGroups.contains(schedule.m_groupTag);
            schedule.m_state = schedule.isOn(time) ? ON : OFF;
            schedules.add(schedule);
        }
        cursor.close();

        // Group states need every schedule of the group loaded, so they are filled in a second
        // pass over the full list.
        for (Schedule schedule : schedules) {
            schedule.m_groupState = isGroupOn(schedules, schedule.m_groupTag, time) ? ON : OFF;
        }
        return schedules;
    }

    /**
     * The earliest time after now at which any group of the schedules switches on or off, or null
     * when none ever does.
     */
    static Calendar nextSwitch(List<Schedule> schedules, Calendar now) {
        // Each group's state now, the reference a candidate time must differ from.
        Map<String, Boolean> groupOn = new LinkedHashMap<>();
        for (Schedule schedule : schedules) {
            groupOn.put(schedule.m_groupTag, isGroupOn(schedules, schedule.m_groupTag, now));
        }
        // Each schedule's next start and next end fall within a week, and so do all the times at
        // which a weekly pattern can switch; the earliest of them where the group's state differs
        // from now is the next switch.
        Calendar next = null;
        for (Schedule schedule : schedules) {
            // lastStart is at or before now, so the start pushed a week ahead is strictly after
            // now. For example, with now Tue 10:00 and a Mon 09:00 schedule of 120 minutes, the
            // start becomes next Mon 09:00 and the end Mon 11:00, which is past.
            Calendar start = lastStart(schedule.m_start, now);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MINUTE, schedule.m_duration);
            start.add(Calendar.DAY_OF_MONTH, 7);
            // An end at or before now, like Mon 11:00 above, is moved to the next week. An end
            // exactly at now also moves.
            if (!end.after(now)) {
                end.add(Calendar.DAY_OF_MONTH, 7);
            }
            for (Calendar time : new Calendar[] {start, end}) {
                // Strictly earlier only, so of equal times the first one found is kept.
                if ((next == null || time.before(next)) &&
                        isGroupOn(schedules, schedule.m_groupTag, time) != groupOn.get(schedule.m_groupTag)) {
                    next = time;
                }
            }
        }
        return next;
    }

    private static boolean isGroupOn(List<Schedule> schedules, String groupTag, Calendar time) {
        for (Schedule schedule : schedules) {
            if (schedule.m_groupTag.equals(groupTag) && schedule.isOn(time)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The latest weekly repetition of the start (its weekday, hour and minute) at or before the
     * given time. The app adds weekly schedules only (repeat type 3).
     */
    private static Calendar lastStart(Calendar start, Calendar time) {
        // Cloned from the given time, so the result keeps its time zone and date.
        Calendar last = (Calendar) time.clone();
        last.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
        last.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
        // Seconds of the start are dropped; repetitions begin on the minute.
        last.set(Calendar.SECOND, 0);
        last.set(Calendar.MILLISECOND, 0);
        // Steps back to the start's weekday. For example, time Wed (4) and start Fri (6) give (4 -
        // 6 + 7) % 7 = 5 days back, to the previous Fri.
        last.add(Calendar.DAY_OF_MONTH,
                -((time.get(Calendar.DAY_OF_WEEK) - start.get(Calendar.DAY_OF_WEEK) + 7) % 7));
        // On the same weekday with a later hour, for example time Mon 08:00 and start Mon 09:00,
        // the offset is 0. The result lies ahead, so it goes back a week.
        if (last.after(time)) {
            last.add(Calendar.DAY_OF_MONTH, -7);
        }
        return last;
    }

    static class Schedule implements ScheduleState {
        private long m_id;
        private Calendar m_start;
        private int m_duration;
        private int m_repeatType;
        private String m_tag;
        private String m_groupTag;
        private boolean m_disabled;
        private boolean m_groupEnabled;
        private String m_state;
        private String m_lastState;
        private String m_groupState;

        // On while enabled, in an enabled group, and a repetition covers the time.
        private boolean isOn(Calendar time) {
            // A disabled schedule or a suspended group is off at any time.
            if (m_disabled || !m_groupEnabled) {
                return false;
            }
            Calendar end = lastStart(m_start, time);
            end.add(Calendar.MINUTE, m_duration);
            // The start is inclusive and the end exclusive: at exactly start + duration the
            // schedule is off.
            return time.before(end);
        }

        @Override
        public boolean isDisabled() { return m_disabled; }

        @Override
        public int getRepeatType() { return m_repeatType; }

        @Override
        public int getDuration() { return m_duration; }

        @Override
        public Calendar getStartTime() { return (Calendar) m_start.clone(); }

        @Override
        public String getState() { return m_state; }

        @Override
        public String getGroupState() { return m_groupState; }

        @Override
        public boolean isGroupEnabled() { return m_groupEnabled; }

        @Override
        public String getTag() { return m_tag; }

        @Override
        public String getGroupTag() { return m_groupTag; }

        @Override
        public long getScheduleId() { return m_id; }
    }
}
