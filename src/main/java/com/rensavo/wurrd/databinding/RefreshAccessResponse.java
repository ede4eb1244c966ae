/*
 * Holds the decoded reply to an access refresh: a message, an access token and a refresh token,
 * each token with expiry and creation dates turned from JSON values into Date objects by
 * UnixTimestampDeserializer. JSON fields not listed here are dropped during decoding.
 * getAuthorization bundles the six token values into one Authorization, so callers can pass the
 * credentials on without reading each getter.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.rensavo.wurrd.util.UnixTimestampDeserializer;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshAccessResponse
{

    @JsonProperty("message")
    private String m_message;

    @JsonProperty("accesstoken")
    private String m_accessToken;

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
     * Builds a fresh Authorization on every call from the current field values; any value the
     * reply lacked is passed along as null.
     */
    public Authorization getAuthorization()
    {
        return new Authorization(m_accessToken, m_accessExpire, m_accessCreated,
                                 m_refreshToken, m_refreshExpire, m_refreshCreated);
    }


    public String getMessage()
    {
        return m_message;
    }


    public String getAccessToken()
    {
        return m_accessToken;
    }


    public Date getAccessExpire()
    {
        return m_accessExpire;
    }


    public Date getAccessCreated()
    {
        return m_accessCreated;
    }


    public String getRefreshToken()
    {
        return m_refreshToken;
    }


    public Date getRefreshExpire()
    {
        return m_refreshExpire;
    }


    public Date getRefreshCreated()
    {
        return m_refreshCreated;
    }
}
