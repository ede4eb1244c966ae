package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Similar to ThreadMessageJSON but is used for the reply from a posted message.
 * It holds the thread id, token and the list of posted messages.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class PostedThreadMessageJSON
{

    /**
     * Nullable: a reply without "threadid" leaves this null, as do the other two fields, since no
     * defaults are set.
     */
    @JsonProperty
    private Long threadid;

    /**
     * Boxed Integer so an absent token stays distinguishable from zero.
     */
    @JsonProperty
    private Integer token;

    @JsonProperty
    private List<PostedMessageJSON> messages;


    public PostedThreadMessageJSON()
    {

    }


    public Long getThreadid() {
        return threadid;
    }

    public void setThreadid(Long threadid) {
        this.threadid = threadid;
    }

    public Integer getToken() {
        return token;
    }

    public void setToken(Integer token) {
        this.token = token;
    }

    public List<PostedMessageJSON> getMessages() {
        return messages;
    }

    public void setMessages(List<PostedMessageJSON> messages) {
        this.messages = messages;
    }

}
