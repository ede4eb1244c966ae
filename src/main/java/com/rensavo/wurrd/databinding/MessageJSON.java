/*
 * Binds one chat message from JSON (id, kind code, creation time, name, text and agent id) and
 * converts it into a new persistence Message row.
 */
package com.rensavo.wurrd.databinding;

import android.text.Html;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.util.UnixTimestampDeserializer;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageJSON {
    @JsonProperty private Long id;
    @JsonProperty private Integer kind;
    @JsonProperty @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date created;
    @JsonProperty private String name;
    @JsonProperty private String message;
    @JsonProperty private Long agentid;

    public MessageJSON() {}


    public Long getId() {
        return id;
    }

    public Integer getKind() {
        return kind;
    }

    public Date getCreated() {
        return created;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public Long getAgentid() { return agentid; }


    public Message createNewMessageDAOFromSelf() {
        // The text goes through Android's Html.fromHtml and back to a String, so markup and
        // entities become plain text before storage. Id, kind, created, name and agentid are
        // copied as they are, and the remaining slots get null or 0.
        return new Message(null, id, kind, created, null, name, Html.fromHtml(message).toString(),
                null, agentid, null, 0l);
    }
}
