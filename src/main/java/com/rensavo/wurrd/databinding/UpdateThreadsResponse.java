/*
 * Holds a decoded thread list reply: the threads and the last revision number, with unknown JSON
 * fields ignored.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateThreadsResponse
{

    // this message field is generated, not in response
    @JsonProperty
    private String message;

    @JsonProperty
    private Long lastrevision;

    @JsonProperty
    private List<ThreadJSON> threads;


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the lastrevision field. It stays null when the reply omits it, as does the threads
     * list.
     */
    public Long getLastrevison() {
        return lastrevision;
    }

    public void setLastrevison(Long lastrevison) {
        this.lastrevision = lastrevison;
    }

    public List<ThreadJSON> getThreads() {
        return threads;
    }

    public void setThreads(List<ThreadJSON> threads) {
        this.threads = threads;
    }
}
