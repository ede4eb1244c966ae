/*
 * Pairs a client-side message id with a server-side message id as one entry of a post-messages
 * confirmation.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PMConfirmation {

    @JsonProperty private Long clientmessageid;
    /**
     * Both ids are boxed Longs and stay null when absent from the JSON.
     */
    @JsonProperty private Long servermessageid;

    public Long getClientmessageid() {
        return clientmessageid;
    }

    public void setClientmessageid(Long clientmessageid) {
        this.clientmessageid = clientmessageid;
    }

    public Long getServermessageid() {
        return servermessageid;
    }

    public void setServermessageid(Long servermessageid) {
        this.servermessageid = servermessageid;
    }
}
