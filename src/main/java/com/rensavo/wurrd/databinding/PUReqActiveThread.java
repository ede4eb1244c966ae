/*
 * One active thread in a poll-updates request: a thread id, an integer token and a lastid, bound
 * to JSON keys of the same names.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PUReqActiveThread {

    @JsonProperty private Long threadid;
    /**
     * Unlike the two Long fields, the token is an Integer.
     */
    @JsonProperty private Integer token;
    @JsonProperty private Long lastid;

    public Long getThreadid() {
        return threadid;
    }

    public void setThreadid(Long threadid) {
        this.threadid = threadid;
    }

    public Integer getToken() {
        return token;
    }

    public void setToken(Integer token) {
        this.token = token;
    }

    public Long getLastid() {
        return lastid;
    }

    public void setLastid(Long lastid) {
        this.lastid = lastid;
    }
}
