/*
 * Getters describing one schedule: start time, duration, repeat type, state strings, tags,
 * identifier, and its group's enabled flag and state.
 */
package com.rensavo.schedulealarmmanager;

import java.util.Calendar;

public interface ScheduleState {
    public boolean isDisabled();
    public int getRepeatType();
    public int getDuration();
    public Calendar getStartTime();
    public String getState();
    public String getGroupState();
    public boolean isGroupEnabled();
    public String getTag();
    public String getGroupTag();
    public long getScheduleId();
}
