/*
 * Describes one active thread the client reports: its id, its token, and the last message and
 * footprint ids already seen. The four-argument constructor sends both ids through their setters,
 * so a null id is stored as 0. The no-argument constructor leaves every field null until it is
 * set.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VRIActiveThread
{

    @JsonProperty
    private Long threadid;

    @JsonProperty
    private Integer token;

    @JsonProperty
    private Long lastid;

    @JsonProperty
    private Long lastfootprintid;


    public VRIActiveThread()
    {

    }


    public VRIActiveThread( Long threadId, Integer token, Long lastMsgId, Long lastfootprintid )
    {
        this.threadid = threadId;
        this.token = token;
        setLastid(lastMsgId);
        setLastfootprintid(lastfootprintid);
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

    public Long getLastid()
    {
        return lastid;
    }

    /**
     * Null becomes 0, so a thread with no messages yet reports lastid 0 rather than null.
     */
    public void setLastid( Long lastid)
    {
        if (lastid != null)
        {
            this.lastid = lastid;
        }
        else
        {
            this.lastid = new Long(0);
        }
    }

    public Long getLastfootprintid()
    {
        return lastfootprintid;
    }

    public void setLastfootprintid(Long lastfootprintid)
    {
        if (lastfootprintid != null)
        {
            this.lastfootprintid = lastfootprintid;
        }
        else
        {
            this.lastfootprintid = new Long(0);
        }
    }
}
