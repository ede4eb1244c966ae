/*
 * One active thread in a poll-updates notification, read from JSON: a thread id, a lastid and a
 * lastfootprintid. Each is a Long that stays null when its key is absent, so a caller has to check
 * for null before unboxing it.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PURespActiveThread {

    @JsonProperty private Long threadid;
    @JsonProperty private Long lastid;
    @JsonProperty private Long lastfootprintid;

    public Long getLastid() {
        return lastid;
    }

    public void setLastid(Long lastid) {
        this.lastid = lastid;
    }

    public Long getThreadid() {
        return threadid;
    }

    public void setThreadid(Long threadid) {
        this.threadid = threadid;
    }

    public Long getLastfootprintid() {
        return lastfootprintid;
    }

    public void setLastfootprintid(Long lastfootprintid) {
        this.lastfootprintid = lastfootprintid;
    }
}
