/*
 * One entry of a PollUpdatesResponse: a status message, an access token, a thread revision and a
 * list of PURespActiveThread entries. Its threadrevision and activethreads share their names with
 * the values that PUReqProviderState copies from VisitorRevisionInfo.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PURespNotification {

    @JsonProperty private String message;
    @JsonProperty private String accesstoken;
    @JsonProperty private Long threadrevision;
    /**
     * Null when the key is missing, so callers check it before iterating.
     */
    @JsonProperty private List<PURespActiveThread> activethreads;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public Long getThreadrevision() {
        return threadrevision;
    }

    public void setThreadrevision(Long threadrevision) {
        this.threadrevision = threadrevision;
    }

    public List<PURespActiveThread> getActivethreads() {
        return activethreads;
    }

    public void setActivethreads(List<PURespActiveThread> activethreads) {
        this.activethreads = activethreads;
    }
}
