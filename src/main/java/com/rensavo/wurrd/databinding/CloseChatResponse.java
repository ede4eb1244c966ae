/*
 * Jackson fills the reply's message field; any other fields in the reply are ignored.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to close chat.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloseChatResponse {

    @JsonProperty private String message;

    public String getMessage() {
        return message;
    }
}
