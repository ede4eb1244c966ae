/*
 * Groups the PMConfirmation entries for one thread under that thread's id; PostMessagesResponse
 * holds a list of these.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PMThreadConfirmation {

    @JsonProperty private Long threadid;
    /**
     * Null, not empty, when the key is missing.
     */
    @JsonProperty private List<PMConfirmation> confirmations;

    public Long getThreadid() {
        return threadid;
    }

    public void setThreadid(Long threadid) {
        this.threadid = threadid;
    }

    public List<PMConfirmation> getConfirmations() {
        return confirmations;
    }

    public void setConfirmations(List<PMConfirmation> confirmations) {
        this.confirmations = confirmations;
    }
}
