/*
 * Reply to a request for new messages: a status message plus a list of ThreadMessageJSON entries,
 * with unknown keys ignored.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetNewMessagesResponse {

    @JsonProperty private String message;
    @JsonProperty private List<ThreadMessageJSON> threadmessages;

    public String getMessage() {
        return message;
    }

    public List<ThreadMessageJSON> getThreadmessages() {
        // Null, not empty, when the key is missing from the reply.
        return threadmessages;
    }

}
