/*
 * Binds the operator profile from the login JSON and also carries session tokens that come from an
 * Authorization. setTokenInfo copies the tokens and their times onto this object.
 * createNewOperatorDAOFromSelf builds a new persistence Operator from it, and updateOperatorDAO
 * copies changed profile fields, and optionally the tokens, onto an existing row and reports
 * whether anything changed. The profile getters turn null into an empty string, or 0 for the id,
 * and store that, so comparisons and the DAO constructor never get null from them.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Operator {

    @JsonProperty("username")
    private String m_username;

    @JsonProperty("localename")
    private String m_localeName;

    @JsonProperty("commonname")
    private String m_commonName;

    @JsonProperty("email")
    private String m_email;

    @JsonProperty("operatorid")
    private Long m_operatorSID; // the server operator id

    @JsonProperty("avatarurl")
    private String m_avatarURL;

    /**
     * These token fields have no JSON mapping; they are filled only through setTokenInfo or their
     * setters.
     */
    private String m_accessToken;
    private Date m_accessExpire;
    private Date m_accessCreated;
    private String m_refreshToken;
    private Date m_refreshExpire;
    private Date m_refreshCreated;


    public String getLocaleName() {
        // Storing the empty string, rather than only returning it, means the later direct field
        // reads in updateOperatorDAO also see a non-null value.
        if (m_localeName == null) {
            m_localeName = "";
        }
        return m_localeName;
    }

    public String getUsername() {
        if (m_username == null) {
            m_username = "";
        }
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }


    public void setLocaleName(String localeName) {
        m_localeName = localeName;
    }

    public String getCommonName() {
        if (m_commonName == null) {
            m_commonName = "";
        }
        return m_commonName;
    }

    public void setCommonName(String commonName) {
        m_commonName = commonName;
    }


    public String getEmail() {
        if (m_email == null) {
            m_email = "";
        }
        return m_email;
    }

    public void setEmail(String email) {
        m_email = email;
    }

    public Long getOperatorSID() {
        if (m_operatorSID == null) {
            // A missing server operator id reads as 0 from here on.
            m_operatorSID = 0l;
        }
        return m_operatorSID;
    }

    public void setOperatorSID(Long operatorSID) {
        m_operatorSID = operatorSID;
    }

    public String getAvatarURL() {
        if (m_avatarURL == null) {
            m_avatarURL = "";
        }
        return m_avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        m_avatarURL = avatarURL;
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

    /**
     * All six values are taken from auth, nulls included, so any earlier token state is
     * overwritten.
     */
    public void setTokenInfo(Authorization auth){
        m_accessToken = auth.getAccessToken();
        m_accessExpire = auth.getAccessExpire();
        m_accessCreated = auth.getAccessCreated();

        m_refreshToken = auth.getRefreshToken();
        m_refreshExpire = auth.getRefreshExpire();
        m_refreshCreated = auth.getRefreshCreated();
    }

    public com.rensavo.wurrd.persistence.Operator createNewOperatorDAOFromSelf() {
        // Only the two tokens and their expiry times reach the new row, not the created times; the
        // boolean argument is false and the trailing slots are null or 0.
        return new com.rensavo.wurrd.persistence.Operator(null, getUsername(), getLocaleName(), getCommonName(), getEmail(),
                getOperatorSID(), false, getAvatarURL(), getAccessToken(), getAccessExpire(), getRefreshToken(),
                getRefreshExpire(), null, null, null, 0l);
    }

    /**
     * Each profile getter runs before its field is copied, so a null field has already become an
     * empty string when it is written. The server operator id is neither compared nor copied.
     */
    public boolean updateOperatorDAO(com.rensavo.wurrd.persistence.Operator operatorData, boolean updateTokens) {
        boolean changed = false;

        if (!getUsername().equals(operatorData.getUsername())) {
            operatorData.setUsername(m_username);
            changed = true;
        }

        if (!getLocaleName().equals(operatorData.getLocaleName())) {
            operatorData.setLocaleName(m_localeName);
            changed = true;
        }

        if (!getCommonName().equals(operatorData.getCommonName())) {
            operatorData.setCommonName(m_commonName);
            changed = true;
        }

        if (!getEmail().equals(operatorData.getEmail())) {
            operatorData.setEmail(m_email);
            changed = true;
        }

        if (!getAvatarURL().equals(operatorData.getAvatar())) {
            changed = true;
            operatorData.setAvatar(m_avatarURL);
        }

        // When updateTokens is set, the tokens and expiry times are written and the method returns
        // true even if they are unchanged.
        if (updateTokens) {
            changed = true;
            operatorData.setAccessToken(m_accessToken);
            operatorData.setAccessExpire(m_accessExpire);
            operatorData.setRefreshToken(m_refreshToken);
            operatorData.setRefreshExpire(m_refreshExpire);
        }

        return changed;
    }

}
