/*
 * Holds an access token and a refresh token, each with an expiry time and a creation time, as a
 * plain Jackson-bound bean that ignores unknown JSON keys. Jackson fills it through the default
 * constructor and the annotated fields, and the six-argument constructor builds one directly.
 * Operator.setTokenInfo reads all six values out of it to move them onto an operator.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.rensavo.wurrd.util.UnixTimestampDeserializer;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Authorization {

    @JsonProperty("accesstoken")
    private String m_accessToken;

    /**
     * Decoded by UnixTimestampDeserializer instead of Jackson's default Date handling, as is every
     * Date field in this class.
     */
    @JsonProperty("accessexpire")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date m_accessExpire;

    @JsonProperty("accesscreated")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date m_accessCreated;

    @JsonProperty("refreshtoken")
    private String m_refreshToken;

    @JsonProperty("refreshexpire")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date m_refreshExpire;

    @JsonProperty("refreshcreated")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date m_refreshCreated;

    /**
     * Needed by Jackson, which creates the object empty and then sets the annotated fields
     * directly.
     */
    public Authorization() {}

    /**
     * Arguments run access first, then refresh, each token followed by its expire time and then
     * its created time; swapping two Date arguments still compiles, so the order matters.
     */
    public Authorization(String _accessToken, Date _accessExpire, Date _accessCreated, String _refreshToken, Date _refreshExpire, Date _refreshCreated) {
        m_accessToken = _accessToken;
        m_accessExpire = _accessExpire;
        m_accessCreated = _accessCreated;
        m_refreshToken = _refreshToken;
        m_refreshExpire = _refreshExpire;
        m_refreshCreated = _refreshCreated;
    }

    public String getAccessToken() { return m_accessToken; }

    public void setAccessToken(String accessToken) { m_accessToken = accessToken; }

    public Date getAccessExpire() { return m_accessExpire; }

    public void setAccessExpire(Date accessExpire) { m_accessExpire = accessExpire; }

    public Date getAccessCreated() { return m_accessCreated; }

    public void setAccessCreated(Date accessCreated) { m_accessCreated = accessCreated; }

    public String getRefreshToken() { return m_refreshToken; }

    public void setRefreshToken(String refreshToken) { m_refreshToken = refreshToken; }

    public Date getRefreshExpire() { return m_refreshExpire; }

    public void setRefreshExpire(Date refreshExpire) { m_refreshExpire = refreshExpire; }

    public Date getRefreshCreated() { return m_refreshCreated; }

    public void setRefreshCreated(Date refreshCreated) { m_refreshCreated = refreshCreated; }

}
