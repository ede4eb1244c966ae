/*
 * Reads one footprint record (an id, a time and a page) from JSON and turns it into a new
 * persistence FootPrint row.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.rensavo.wurrd.persistence.FootPrint;
import com.rensavo.wurrd.util.UnixTimestampDeserializer;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FootPrintJSON {

    @JsonProperty private Long footprintid;
    @JsonProperty @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date time;
    @JsonProperty private String page;

    public Long getFootprintid() {
        return footprintid;
    }

    public Date getTime() {
        return time;
    }


    public String getPage() {
        return page;
    }

    public FootPrint createNewFootPrintDAOFromSelf() {
        // The footprint id, page and time go into the new row, with null as the first argument and
        // 0 as the last.
        return new FootPrint(null, footprintid, page, time, 0l);
    }
}
