package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to start chat: Success, ConfirmTakeover or CannotTakeover.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartChatResponse {

    /**
     * Compared as a string against the three values named above.
     */
    @JsonProperty private String message;

    public String getMessage() {
        return message;
    }
}
