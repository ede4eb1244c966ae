/*
 * Reply to a post-messages request: a status message plus a list of PMThreadConfirmation entries,
 * each pairing client message ids with server message ids for one thread.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMessagesResponse {

    @JsonProperty private String message;
    @JsonProperty private List<PMThreadConfirmation> threadconfirmations;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<PMThreadConfirmation> getThreadconfirmations() {
        // Null when the key is absent from the reply.
        return threadconfirmations;
    }

    public void setThreadconfirmations(List<PMThreadConfirmation> threadconfirmations) {
        this.threadconfirmations = threadconfirmations;
    }
}
