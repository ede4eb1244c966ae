/*
 * Mutating calls write the schedules or suspended-groups table through AlarmProcessingUtil's
 * database and then rerun updateScheduleStates, which recomputes every state, stores the changed
 * ones and arms or cancels the alarm. Changed states from these runs, and from runs that pass no
 * callback, reach m_collector. m_collector merges them by schedule id into m_pending and posts at
 * most one m_delivery to the main looper. The lock on m_pending guards m_pending, m_suspended and
 * m_deliveryPosted together, so collection on any thread and delivery on the main thread see a
 * consistent set of them.
 */
package com.rensavo.schedulealarmmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adds, changes and reads weekly schedules grouped by a group tag, and tells one callback which
 * schedules changed state. Changes are delivered on the main looper, after the calling step has
 * finished; while callbacks are suspended they are collected and delivered once on resume.
 */
public class SAManager {
    private static SAManager s_instance;

    private AlarmProcessingUtil m_util;
    private Handler m_handler = new Handler(Looper.getMainLooper());
    private SAMCallback m_callback;
    private boolean m_suspended;
    private boolean m_deliveryPosted;
    /**
     * Keyed by schedule id, so a later change of the same schedule replaces the earlier entry and
     * each schedule appears at most once per delivery, with its latest state.
     */
    private final SparseArray<ScheduleState> m_pending = new SparseArray<>();

    /**
     * Every refresh passes this object, and it is also installed as the default callback, so all
     * state changes pass through it whichever thread ran the update.
     */
    private final SAMCallback m_collector = new SAMCallback() {
        @Override
        public void onScheduleStateChange(SparseArray<ScheduleState> schedules) {
            synchronized (m_pending) {
                for (int ii = 0; ii < schedules.size(); ++ii) {
                    m_pending.put(schedules.keyAt(ii), schedules.valueAt(ii));
                }
            }
            postDelivery();
        }
    };

    private final Runnable m_delivery = new Runnable() {
        @Override
        public void run() {
            SparseArray<ScheduleState> schedules;
            synchronized (m_pending) {
                // Cleared first so that changes collected from here on post a new run. When
                // suspended, the run ends with m_pending left intact for resumeCallbacks to
                // deliver.
                m_deliveryPosted = false;
                if (m_suspended) {
                    return;
                }
                // The batch is copied and emptied under the lock, but the callback runs outside
                // it, so collection on other threads is not held up while the app handles the
                // batch.
                schedules = m_pending.clone();
                m_pending.clear();
            }
            // With no callback set, the batch is dropped, because m_pending was already cleared
            // above.
            if (m_callback != null) {
                m_callback.onScheduleStateChange(schedules);
            }
        }
    };

    /**
     * Built from the first caller's context; AlarmProcessingUtil keeps that context's application
     * context.
     */
    public static synchronized SAManager getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new SAManager(context);
        }
        return s_instance;
    }

    private SAManager(Context context) {
        m_util = AlarmProcessingUtil.getInstance(context);
        // Runs that pass no callback, such as those started by the alarm receiver, therefore also
        // feed m_pending.
        m_util.m_defaultCallback = m_collector;
    }

    /**
     * @param active false holds the changes back as suspendCallbacks does.
     */
    public void setCallback(SAMCallback callback, boolean active) {
        // This does not post a delivery, so changes already pending wait until the next collected
        // change or resumeCallbacks.
        m_callback = callback;
        synchronized (m_pending) {
            m_suspended = !active;
        }
    }

    public void init() {
        // A first refresh also reports any schedule whose computed state differs from the one
        // stored last time.
        refreshScheduleStates();
    }

    public void refreshScheduleStates() {
        m_util.updateScheduleStates(m_collector);
    }

    public void suspendCallbacks() {
        // While suspended, m_collector still gathers changes and no delivery is posted; a delivery
        // that is already queued returns without calling back.
        synchronized (m_pending) {
            m_suspended = true;
        }
    }

    public void resumeCallbacks() {
        synchronized (m_pending) {
            m_suspended = false;
        }
        // Delivers everything gathered during the suspension in one batch, or nothing if m_pending
        // is empty.
        postDelivery();
    }

    public long addSchedule(Calendar start, int durationMinutes, int repeatType, String tag, String groupTag) {
        ContentValues values = new ContentValues();
        values.put("start", start.getTimeInMillis());
        values.put("duration", durationMinutes);
        values.put("repeat_type", repeatType);
        values.put("tag", tag);
        values.put("group_tag", groupTag);
        values.put("disabled", 0);
        // The state column is left null, so the refresh below finds null differing from the
        // computed ON or OFF value and reports the new schedule in the next delivery.
        long id = m_util.getDatabase().insert(AlarmProcessingUtil.TABLE_SCHEDULES, null, values);
        refreshScheduleStates();
        return id;
    }

    public void updateSchedule(long id, Calendar start, int durationMinutes) {
        ContentValues values = new ContentValues();
        values.put("start", start.getTimeInMillis());
        values.put("duration", durationMinutes);
        m_util.getDatabase().update(AlarmProcessingUtil.TABLE_SCHEDULES, values, "_id=?",
                new String[] {String.valueOf(id)});
        // The refresh runs even when no row matched the id.
        refreshScheduleStates();
    }

    public boolean enableSchedule(long id) {
        // True only when the flag actually changed; for an unknown id or an already enabled
        // schedule the update matches no row and nothing is refreshed.
        return setScheduleDisabled(id, false);
    }

    public boolean disableSchedule(long id) {
        return setScheduleDisabled(id, true);
    }

    public boolean enableScheduleGroup(String groupTag) {
        // Deleting the suspension marker returns 0 rows for a group that was not suspended, so the
        // call yields false and skips the refresh.
        return refreshIfChanged(m_util.getDatabase().delete(AlarmProcessingUtil.TABLE_SUSPENDED_GROUPS,
                "group_tag=?", new String[] {groupTag}));
    }

    public boolean disableScheduleGroup(String groupTag) {
        // An already suspended group returns false here before any insert.
        if (!getGroupState(groupTag)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("group_tag", groupTag);
        m_util.getDatabase().insert(AlarmProcessingUtil.TABLE_SUSPENDED_GROUPS, null, values);
        // The check above found no marker for this tag, so the insert adds one row; passing 1
        // forces the refresh.
        return refreshIfChanged(1);
    }

    public void deleteSchedulesByGroupTag(String groupTag) {
        String[] args = new String[] {groupTag};
        m_util.getDatabase().delete(AlarmProcessingUtil.TABLE_SCHEDULES, "group_tag=?", args);
        // The marker is removed too, so a later group reusing this tag starts enabled.
        m_util.getDatabase().delete(AlarmProcessingUtil.TABLE_SUSPENDED_GROUPS, "group_tag=?", args);
        refreshScheduleStates();
    }

    public List<ScheduleState> getScheduleStatesByGroupTag(String groupTag) {
        // States are computed for the current time from the stored rows; they can differ from the
        // states last delivered.
        return new ArrayList<ScheduleState>(m_util.loadSchedules(groupTag, AlarmProcessingUtil.now()));
    }

    /**
     * Whether the group is enabled (not suspended).
     */
    public boolean getGroupState(String groupTag) {
        // A tag with no marker counts as enabled, including one that has no schedules at all.
        return DatabaseUtils.queryNumEntries(m_util.getDatabase(), AlarmProcessingUtil.TABLE_SUSPENDED_GROUPS,
                "group_tag=?", new String[] {groupTag}) == 0;
    }

    /**
     * When the group (any group for null) next switches on or off; null when it never does.
     */
    public Calendar getTimeForNextAlarm(String groupTag) {
        Calendar now = AlarmProcessingUtil.now();
        // A null tag loads every schedule, so the result is the earliest switch of any group.
        return AlarmProcessingUtil.nextSwitch(m_util.loadSchedules(groupTag, now), now);
    }

    /**
     * Minutes from the from-time to the to-time of day; the span wraps within a day, as the time
     * picker keeps the rows' old dates. The repeat type (the picker passes 2) does not change it.
     */
    public long getDuration(Calendar from, Calendar to, int repeatType) {
        // Only the hour and minute are used. Example: from 22:30 to 01:15 gives (1 - 22) * 60 + 15
        // - 30 = -1275.
        int minutes = (to.get(Calendar.HOUR_OF_DAY) - from.get(Calendar.HOUR_OF_DAY)) * 60 +
                to.get(Calendar.MINUTE) - from.get(Calendar.MINUTE);
        // Adding a day and taking the remainder maps -1275 to 165 minutes; equal times give 0,
        // never a full day.
        return (minutes + 24 * 60) % (24 * 60);
    }

    private boolean setScheduleDisabled(long id, boolean disabled) {
        ContentValues values = new ContentValues();
        values.put("disabled", disabled ? 1 : 0);
        // The WHERE clause matches only a row currently in the opposite state, so the row count
        // shows whether the flag really flipped.
        return refreshIfChanged(m_util.getDatabase().update(AlarmProcessingUtil.TABLE_SCHEDULES, values,
                "_id=? AND disabled=?", new String[] {String.valueOf(id), disabled ? "0" : "1"}));
    }

    private boolean refreshIfChanged(int rows) {
        if (rows > 0) {
            refreshScheduleStates();
        }
        return rows > 0;
    }

    private void postDelivery() {
        synchronized (m_pending) {
            // Only one m_delivery is queued at a time, and none is queued while suspended or when
            // nothing is pending.
            if (!m_suspended && !m_deliveryPosted && m_pending.size() > 0) {
                m_deliveryPosted = true;
                m_handler.post(m_delivery);
            }
        }
    }
}
