/*
 * Top-level poll-updates reply: a status message and a list of PURespNotification entries, each
 * carrying a thread revision and active-thread details.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PollUpdatesResponse {

    @JsonProperty private String message;
    @JsonProperty private List<PURespNotification> notificationlist;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<PURespNotification> getNotificationlist() {
        // Null rather than empty when the key is absent.
        return notificationlist;
    }

    public void setNotificationlist(List<PURespNotification> notificationlist) {
        this.notificationlist = notificationlist;
    }
}
