/*
 * Subclass of LHCServerWebAccess for servers that take POST in place of PUT and DELETE: only the
 * verb mapping changes, while URLs, headers and bodies are inherited.
 */
package com.rensavo.wurrd.livehelperchat;

import android.content.Context;

import com.android.volley.Request;
import com.rensavo.wurrd.core.ServerWebAccess;

public class LHCwithPostSWA extends LHCServerWebAccess {

    public LHCwithPostSWA(Context context, String serverURL, Listener serverListener) {
        super(context, serverURL, serverListener);
    }

    @Override
    protected int getHTTPMethod(Operation operation) {
        // Operations that send data fall through and keep POST; the read operations and any
        // unlisted operation use GET, matching the parent's default.
        int method = Request.Method.POST;

        switch (operation) {
            case LOGIN:
            case REFRESH_ACCESS:
            case START_CHAT:
            case CLOSE_CHAT:
            case PING_THREAD:
            case GET_NEW_MESSAGES:
            case POST_MESSAGES:
            case POLL_FOR_UPDATES:
            case LOGOUT:
                break;
            case SERVER_INFO:
            case OPERATOR_INFO:
            case UPDATE_THREADS:
            case UPDATE_CANNED_RESPONSES:
            default:
                method = Request.Method.GET;
                break;
        }

        return method;
       }

}
