/*
 * Poll-updates request body that adds an access token to the fields inherited from
 * VisitorRevisionInfo.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PUReqProviderState extends VisitorRevisionInfo {

    @JsonProperty private String accesstoken;

    /**
     * Copies only the thread revision and the active-thread list from the given info; the access
     * token stays null until setAccesstoken is called.
     */
    public PUReqProviderState(VisitorRevisionInfo visitorRevisionInfo) {
        setThreadrevision(visitorRevisionInfo.getThreadrevision());
        setActivethreads(visitorRevisionInfo.getActivethreads());
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

}
