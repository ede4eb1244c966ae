/*
 * Picks out the canned responses that apply to a thread: those whose locale equals the thread's
 * and whose group is unset, 0, or the thread's own group, returning their texts in list order.
 */
package com.rensavo.wurrd.mibew2;

import com.rensavo.wurrd.core.ThreadManagerLocal;
import com.rensavo.wurrd.persistence.CannedResponse;
import com.rensavo.wurrd.persistence.Thread;

import java.util.ArrayList;
import java.util.List;

public class Mibew2ThreadUtil implements ThreadManagerLocal.PlatformUtil {

  public List<String> getThreadCannedResponses(Thread thread, List<CannedResponse> cannedResponses) {
    List<String> responses = new ArrayList<>();
    for (CannedResponse cannedResponse : cannedResponses) {
      // A null or 0 group ID means the response is shared across all groups.
      if (cannedResponse.getLocale().equals(thread.getLocale()) &&
              (cannedResponse.getGroupID() == null ||
               cannedResponse.getGroupID() == 0 ||
               cannedResponse.getGroupID().equals(thread.getGroupID()))) {
        responses.add(cannedResponse.getResponse());
      }
    }
    return responses;
  }
}
