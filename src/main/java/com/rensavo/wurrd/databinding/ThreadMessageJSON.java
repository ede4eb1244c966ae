/*
 * Read-only view of a decoded thread update: the thread id, the messages and footprints received,
 * and the last message and footprint ids, which arrive as strings here. With no setters, only the
 * JSON decoder fills the annotated fields. Anything missing stays null, including both lists.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ThreadMessageJSON
{
    @JsonProperty
    private Long threadid;

    @JsonProperty
    private String lastid;

    @JsonProperty
    private String lastfootprintid;

    @JsonProperty
    private List<MessageJSON> messages;

    @JsonProperty
    private List<FootPrintJSON> footprints;


    public ThreadMessageJSON()
    {

    }


    public Long getThreadid() {
        return threadid;
    }

    public String getLastid() {
        return lastid;
    }

    public List<MessageJSON> getMessages() {
        return messages;
    }

    public String getLastfootprintid() {
        return lastfootprintid;
    }

    public List<FootPrintJSON> getFootprints()
    {
        return footprints;
    }
}
