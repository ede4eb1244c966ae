/*
 * A progress flag that clears itself once it has been set for longer than a duration.
 * inProgress(true) stamps the start time and inProgress(false) clears both. isInProgress expires
 * the flag only when asked, so a task that never reports back cannot block new ones forever.
 */
package com.rensavo.wurrd.util;

import java.util.Calendar;

public class TimedProgressSynchronizer {
    private int     m_duration;          // in milliseconds
    private boolean m_inProgress;
    private long    m_beginTime;         // in milliseconds

    private static final int DEFAULT_DURATION = (60 * 1000);  // 1 minute

    public TimedProgressSynchronizer() {
        m_duration   = DEFAULT_DURATION;
        m_inProgress = false;
        m_beginTime  = 0;
    }

    public TimedProgressSynchronizer(int duration) {
        m_duration   = duration;
        m_inProgress = false;
        m_beginTime  = 0;
    }

    public synchronized void inProgress(boolean inProgress) {
        m_inProgress = inProgress;
        if (m_inProgress) {
            m_beginTime = Calendar.getInstance().getTimeInMillis();
        } else {
            m_beginTime = 0;
        }
    }

    /**
     * With the default 60000 ms: set at t, asked at t+60000 it is still true because the test is
     * strictly greater; asked at t+60001 it clears and returns false.
     */
    public synchronized boolean isInProgress() {
        if (m_inProgress) {
            long now     = Calendar.getInstance().getTimeInMillis();
            long elapsed = (now - m_beginTime);

            if (elapsed > m_duration) {
                m_inProgress = false;
                m_beginTime  = 0;
            }
        }

        return m_inProgress;
    }

    public int getDuration() {
        return m_duration;
    }
}
