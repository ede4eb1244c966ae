/*
 * Reply to a thread ping: a status message, a typing flag, the thread state, the thread's agent id
 * and a flag for whether posting is allowed.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PingThreadResponse {

    @JsonProperty private String message;
    @JsonProperty private Boolean usertyping;

    @JsonProperty private Integer threadstate;
    @JsonProperty private Integer threadagentid;
    @JsonProperty private Boolean canpost;



    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getUsertyping() {
        // A missing usertyping key reads as false instead of null, so the result can be unboxed
        // directly; getCanpost applies the same default.
        return usertyping == null ? false : usertyping;
    }

    public void setUsertyping(Boolean usertyping) {
        this.usertyping = usertyping;
    }


    public Integer getThreadstate() {
        // Unlike the two flags, threadstate and threadagentid have no default and return null when
        // absent.
        return threadstate;
    }

    public void setThreadstate(Integer threadstate) {
        this.threadstate = threadstate;
    }

    public Integer getThreadagentid() {
        return threadagentid;
    }

    public void setThreadagentid(Integer threadagentid) {
        this.threadagentid = threadagentid;
    }

    public Boolean getCanpost() {
        return canpost == null ? false : canpost;
    }

    public void setCanpost(Boolean canpost) {
        this.canpost = canpost;
    }
}
