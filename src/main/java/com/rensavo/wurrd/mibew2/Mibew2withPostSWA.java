/*
 * Variant of the server access that sends every state-changing operation, LOGOUT included, as POST
 * rather than PUT or DELETE, while URLs, bodies and response handling are inherited unchanged.
 */
package com.rensavo.wurrd.mibew2;

import android.content.Context;

import com.android.volley.Request;
import com.rensavo.wurrd.core.ServerWebAccess;

public class Mibew2withPostSWA extends Mibew2ServerWebAccess {

  public Mibew2withPostSWA(Context context, String chatServerURL, Listener listener) {
    super(context, chatServerURL, listener);
  }

  protected int getHTTPMethod(ServerWebAccess.Operation operation) {

    int method;
    switch (operation) {
      case LOGOUT:
        method = Request.Method.POST;
        break;

      case LOGIN:
      case REFRESH_ACCESS:
      case START_CHAT:
      case CLOSE_CHAT:
      case PING_THREAD:
      case POST_MESSAGES:
      case POLL_FOR_UPDATES:
        method = Request.Method.POST;
        break;

      case SERVER_INFO:
      case OPERATOR_INFO:
      case UPDATE_THREADS:
      case GET_NEW_MESSAGES:
      case UPDATE_CANNED_RESPONSES:
      // Read operations, and any operation not listed, fall through to GET.
      default:
        method = Request.Method.GET;
        break;
    }
    return method;
  }
}
