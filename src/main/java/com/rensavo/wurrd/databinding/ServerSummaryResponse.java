/*
 * Carries the decoded reply to a server summary request: the API version, the chat platform and
 * whether to use POST, plus a message field, with unknown JSON fields ignored.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response from server/summary operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerSummaryResponse
{
    @JsonProperty
    private String message;   // not part of response

    @JsonProperty
    private String apiversion;

    @JsonProperty
    private String chatplatform;

    @JsonProperty
    private Boolean usepost;



    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getApiversion() {
        return apiversion;
    }

    public void setApiversion(String apiversion) {
        this.apiversion = apiversion;
    }

    /**
     * A reply without usepost yields false, which is then stored in the field. By contrast,
     * apiversion and chatplatform stay null when they are absent.
     */
    public Boolean getUsepost() {
        if (usepost == null) {
            usepost = false;
        }
        return usepost;
    }

    public void setUsepost(Boolean usepost) {
        this.usepost = usepost;
    }

    public String getChatplatform() {
        return chatplatform;
    }

    public void setChatplatform(String chatplatform) {
        this.chatplatform = chatplatform;
    }
}
