/*
 * Selects the canned response texts that apply to a thread, keeping input order.
 */
package com.rensavo.wurrd.livehelperchat;

import com.rensavo.wurrd.core.ThreadManagerLocal;
import com.rensavo.wurrd.persistence.CannedResponse;
import com.rensavo.wurrd.persistence.Thread;

import java.util.ArrayList;
import java.util.List;

public class LHCThreadUtil implements ThreadManagerLocal.PlatformUtil {

    @Override
    public List<String> getThreadCannedResponses(Thread thread, List<CannedResponse> cannedResponses) {
        List<String> responses = new ArrayList<>();
        for (CannedResponse cannedResponse : cannedResponses) {
            // Group ID 0 passes for every thread; any other group must equal the thread's group
            // ID.
            if (cannedResponse.getGroupID() != 0
                    && !cannedResponse.getGroupID().equals(thread.getGroupID())) {
                continue;
            }
            responses.add(cannedResponse.getResponse());
        }

        return responses;
    }
}
