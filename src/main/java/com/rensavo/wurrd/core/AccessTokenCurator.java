/*
 * Wraps one Operator's tokens and decides when the access token must be refreshed. A refresh is
 * needed when a forced refresh is pending or the access token expires within three minutes.
 * updateTokens stores all four values from an Authorization and clears the forced flag. The flag
 * is read and written under the object's lock.
 */
package com.rensavo.wurrd.core;

import com.rensavo.wurrd.databinding.Authorization;
import com.rensavo.wurrd.persistence.Operator;

import java.util.Calendar;

/**
 * This class encapsulates management of the access token: checking if its valid
 * or needs to be refreshed, updating it, etc.
 */
public class AccessTokenCurator {

    private Operator m_operator;

    /**
     * 180000 ms. A token expiring in 5 minutes (300000 ms) needs no refresh; one expiring in 2
     * minutes, or already expired (a negative difference), does.
     */
    private static final long ACCESS_REFRESH_THRESHOLD = 3 * 60 * 1000; // 3 minutes
    private boolean m_forceRefresh;

    public AccessTokenCurator(Operator theOperator) {
        m_operator = theOperator;
        m_forceRefresh = false;
    }

    public boolean accessTokenRefeshNeeded() {
        synchronized (this) {
            if (m_forceRefresh)
                return true;
        }
        // check if about to expire.
        Calendar currTime = Calendar.getInstance();
        // A difference exactly equal to the threshold is not greater than it, so it also asks for
        // a refresh.
        if (m_operator.getAccessExpire().getTime() - currTime.getTimeInMillis() >
                ACCESS_REFRESH_THRESHOLD) {
            return false;
        }
        return true;
    }

    public String getAccessToken() {
        return m_operator.getAccessToken();
    }

    public String getRefreshToken() {
        return m_operator.getRefreshToken();
    }

    public synchronized void updateTokens(Authorization authorization) {
        m_operator.setAccessToken(authorization.getAccessToken());
        m_operator.setAccessExpire(authorization.getAccessExpire());
        m_operator.setRefreshToken(authorization.getRefreshToken());
        m_operator.setRefreshExpire(authorization.getRefreshExpire());
        // New tokens satisfy any pending forced refresh, so the flag is cleared in the same locked
        // step.
        m_forceRefresh = false;
    }

    public Operator getOperator() {
        return m_operator;
    }

    public synchronized void setForceRefresh(boolean forceRefresh) {
        m_forceRefresh = forceRefresh;
    }
}
