/*
 * Request body for posting messages that wraps a list of PostedThreadMessageJSON entries under the
 * threadmessages key; unknown keys are ignored when it is read back.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMessageParamJSON {

    @JsonProperty private List<PostedThreadMessageJSON> threadmessages;

    public List<PostedThreadMessageJSON> getThreadmessages() {
        return threadmessages;
    }

    public void setThreadmessages(List<PostedThreadMessageJSON> threadmessages) {
        this.threadmessages = threadmessages;
    }
}
