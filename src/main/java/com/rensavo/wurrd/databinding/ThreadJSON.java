/*
 * Jackson reads one thread of the thread list, turning totaltime and waitingtime into Date through
 * UnixTimestampDeserializer and ignoring any other fields. The values reach the persisted Thread
 * in one of two ways. createNewThreadDAOFromSelf builds a new Thread with empty local fields, and
 * updateThreadDAO refreshes an existing one in place.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.UnixTimestampDeserializer;

import java.util.Date;

/**
 * A thread of the thread list. threadid is the server thread id; the times are Unix timestamps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThreadJSON {

    @JsonProperty private Long threadid;
    @JsonProperty private Integer token;
    @JsonProperty private String userid;
    @JsonProperty private String username;
    @JsonProperty private String userip;
    @JsonProperty private String remote;
    @JsonProperty private String useragent;
    @JsonProperty private Long agentid;
    @JsonProperty private String agentname;
    @JsonProperty private Boolean canopen;
    @JsonProperty private Boolean canview;
    @JsonProperty private Boolean canban;
    @JsonProperty private Boolean ban;
    @JsonProperty private Integer state;
    /**
     * Both time fields pass through UnixTimestampDeserializer, so the Thread receives Date
     * objects, not raw numbers.
     */
    @JsonProperty @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date totaltime;
    @JsonProperty @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date waitingtime;
    @JsonProperty private String firstmessage;
    @JsonProperty private String locale;
    @JsonProperty private Long groupid;

    /**
     * This is the server's thread id, not the local row key of a Thread.
     */
    public Long getId() {
        return threadid;
    }

    public Integer getState() {
        return state;
    }

    /**
     * The local fields start empty: no message revision, no unread message, no draft, no
     * footprint. The caller sets the operator.
     */
    public Thread createNewThreadDAOFromSelf() {
        // Every argument is positional; swapping two of the same type, such as two Strings or two
        // Booleans, still compiles, so this order must follow the Thread constructor exactly.
        return new Thread(null, threadid, token, userid, username, userip, remote, useragent, agentid,
                agentname, canopen, canview, canban, ban, state, totaltime, waitingtime, firstmessage,
                null, false, null, 0l, locale, groupid, null);
    }

    /**
     * Copies the server fields into threadData; the local fields are kept.
     */
    public void updateThreadDAO(Thread threadData) {
        // threadid is not copied, so the server id already held by threadData stays. A field
        // absent from the reply is null here and is passed on as null.
        threadData.setToken(token);
        threadData.setUserID(userid);
        threadData.setUserName(username);
        threadData.setUserIP(userip);
        threadData.setRemote(remote);
        threadData.setUserAgent(useragent);
        threadData.setAgentSID(agentid);
        threadData.setAgentName(agentname);
        threadData.setCanOpen(canopen);
        threadData.setCanView(canview);
        threadData.setCanBan(canban);
        threadData.setBan(ban);
        threadData.setState(state);
        threadData.setTotalTime(totaltime);
        threadData.setWaitingTime(waitingtime);
        threadData.setFirstMessage(firstmessage);
        threadData.setLocale(locale);
        threadData.setGroupID(groupid);
    }
}
