package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Reply to the canned responses call: the status message and the operator's canned responses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseResponse {

    @JsonProperty private String message;
    /**
     * Null when the reply has no such field; unknown fields are ignored.
     */
    @JsonProperty private List<CannedResponse> cannedresponses;

    public String getMessage() {
        return message;
    }

    public List<CannedResponse> getCannedresponses() {
        return cannedresponses;
    }
}
