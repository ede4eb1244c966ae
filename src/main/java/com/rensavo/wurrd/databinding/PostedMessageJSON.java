/*
 * Request body with setters and no getters; Jackson writes the two private fields because of their
 * @JsonProperty annotations.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One message to post. clientmessageid comes back in the server's confirmation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostedMessageJSON {

    @JsonProperty private String message;
    @JsonProperty private Long clientmessageid;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setClientmessageid(Long clientmessageid) {
        this.clientmessageid = clientmessageid;
    }
}
