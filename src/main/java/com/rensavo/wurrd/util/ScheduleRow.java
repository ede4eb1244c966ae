/*
 * Describes one row of a schedule list: a row type, a content object and an optional click
 * listener. Nothing here ties the content's class to the type, so callers must cast getContent
 * according to getRowType. ScheduleContent turns a ScheduleState's start time and minute duration
 * into a from/to pair of Calendars and exposes their hour and minute fields. GroupStateContent
 * carries a group's tag, enabled flag and switch listener, and DebugInfoContent carries a details
 * string.
 */
package com.rensavo.wurrd.util;

import android.view.View;
import android.widget.CompoundButton;

import com.rensavo.schedulealarmmanager.ScheduleState;

import java.util.Calendar;

public class ScheduleRow {
    private Type                    m_rowType;
    private Object                  m_content;
    private View.OnClickListener m_clickListener;

    public enum Type {
        SCHEDULE,
        GROUP_STATE,
        DEBUG_INFO
    }

    /**
     * Text for a debug row, stored exactly as given.
     */
    public static class DebugInfoContent {
        private String m_details;

        public DebugInfoContent(String details) {
            m_details = details;
        }

        public String getDetails() {
            return m_details;
        }
    }

    public static class ScheduleContent {
        private ScheduleState                           m_scheduleState;
        private View.OnClickListener                 m_scheduleClickListener;
        private CompoundButton.OnCheckedChangeListener  m_scheduleEnabledListener;
        private Calendar                                m_scheduleFromTime;
        private Calendar                                m_scheduleToTime;

        /**
         * The from-time copies the state's start time into a fresh Calendar, so later edits to it
         * leave the state alone; the to-time is from-time plus the duration in minutes. Example:
         * start 22:30 with duration 90 gives a to-time of 00:00 the next day, so getToTimeHours
         * returns 0 and the to-time reads earlier than the from-time.
         */
        public ScheduleContent(ScheduleState scheduleState,
                               View.OnClickListener scheduleClickListener,
                               CompoundButton.OnCheckedChangeListener scheduleEnabledListener) {
            m_scheduleState           = scheduleState;
            m_scheduleClickListener   = scheduleClickListener;
            m_scheduleEnabledListener = scheduleEnabledListener;

            m_scheduleFromTime = Calendar.getInstance();
            m_scheduleToTime   = Calendar.getInstance();

            m_scheduleFromTime.setTime(m_scheduleState.getStartTime().getTime());

            m_scheduleToTime.setTime(m_scheduleFromTime.getTime());
            m_scheduleToTime.add(Calendar.MINUTE, m_scheduleState.getDuration());
        }

        public ScheduleState getScheduleState() {
            return m_scheduleState;
        }

        public View.OnClickListener getTimeClickListener() {
            return m_scheduleClickListener;
        }

        public CompoundButton.OnCheckedChangeListener getEnabledListener() {
            return m_scheduleEnabledListener;
        }

        /**
         * Returns the live Calendar rather than a copy, so changing it changes this row.
         */
        public Calendar getFromTime() {
            return m_scheduleFromTime;
        }

        public Calendar getToTime() {
            return m_scheduleToTime;
        }

        /**
         * Setters replace the reference without recomputing the other end, so from and to can
         * drift away from the state's duration.
         */
        public void setFromTime(Calendar fromTime) {
            m_scheduleFromTime = fromTime;
        }

        public void setToTime(Calendar toTime) {
            m_scheduleToTime = toTime;
        }

        /**
         * HOUR_OF_DAY gives 0 to 23.
         */
        public int getFromTimeHours() {
            return m_scheduleFromTime.get(Calendar.HOUR_OF_DAY);
        }

        public int getFromTimeMinutes() {
            return m_scheduleFromTime.get(Calendar.MINUTE);
        }

        public int getToTimeHours() {
            return m_scheduleToTime.get(Calendar.HOUR_OF_DAY);
        }

        public int getToTimeMinutes() {
            return m_scheduleToTime.get(Calendar.MINUTE);
        }
    }

    /**
     * The enabled flag is a snapshot taken at construction and has no setter.
     */
    public static class GroupStateContent {
        private String                                  m_groupTag;
        private boolean                                 m_groupEnabled;
        private CompoundButton.OnCheckedChangeListener  m_groupStateSwitchListener;

        public GroupStateContent(String groupTag,
                                 boolean groupEnabled,
                                 CompoundButton.OnCheckedChangeListener groupStateSwitchListener) {
            m_groupTag               = groupTag;
            m_groupEnabled           = groupEnabled;
            m_groupStateSwitchListener = groupStateSwitchListener;
        }

        public String getGroupTag() {
            return m_groupTag;
        }

        public boolean isGroupEnabled() {
            return m_groupEnabled;
        }

        public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
            return m_groupStateSwitchListener;
        }
    }

    /**
     * Leaves the click listener null; setClickListener can add it later.
     */
    public ScheduleRow(Type rowType, Object content) {
        m_rowType = rowType;
        m_content = content;
    }

    public ScheduleRow(Type rowType, Object content,
                       View.OnClickListener clickListener) {
        m_rowType       = rowType;
        m_content       = content;
        m_clickListener = clickListener;
    }

    public Type getRowType() {
        return m_rowType;
    }

    public Object getContent() {
        return m_content;
    }

    public View.OnClickListener getClickListener() {
        return m_clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        m_clickListener = clickListener;
    }

}
