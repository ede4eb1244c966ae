/*
 * Describes a chat server as decoded from its JSON self-description and moves that data into the
 * persistence Server record. Most getters replace a missing value with a default and store it
 * back, so once a getter has run its field is no longer null: an empty string for text, false for
 * usePost and "mibew" for the platform. createNewServerDAOFromSelf builds a new record from those
 * normalised values. updateServerDAO copies only the differing fields into an existing record and
 * reports whether anything changed.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server
{

    // max number of times a server is unreachable before we give up on it
    public static final int UNREACHABLE_COUNT_THRESHOLD = 100;


    @JsonProperty("name")
    private String m_serverName;

    @JsonProperty("chatplatformversion")
    private String m_serverAppVersion;

    /**
     * Read only as the fallback in getServerAppVersion; it has no getter of its own and is not
     * copied into the record directly.
     */
    @JsonProperty("mibewversion")
    private String m_mibewVersion;

    @JsonProperty("apiversion")
    private String m_apiVersion;

    @JsonProperty("interfaceversion")
    private String m_interfaceVersion;

    @JsonProperty("installationid")
    private String m_installationId;

    @JsonProperty("authapiversion")
    private String m_authApiVersion;

    @JsonProperty("chatplatform")
    private String m_platform;

    @JsonProperty("email")
    private String m_email;

    @JsonProperty("usepost")
    private Boolean m_usePost;

    @JsonProperty("logourl")
    private String m_logoURL;

    public String getServerName()
    {
        if (m_serverName == null)
        {
            m_serverName = "";
        }
        return m_serverName;
    }

    public void setServerName( String serverName )
    {
        m_serverName = serverName;
    }

    /**
     * Prefers chatplatformversion. When that is absent but mibewversion was sent, the latter is
     * copied in, so a reply carrying only mibewversion "1.6" yields "1.6". With neither present
     * the result is the empty string.
     */
    public String getServerAppVersion()
    {
        if (m_serverAppVersion == null)
        {
            if (m_mibewVersion != null)
            {
                m_serverAppVersion = m_mibewVersion;
            }
            else
            {
                m_serverAppVersion = "";
            }
        }
        return m_serverAppVersion;
    }

    public void setServerAppVersion( String serverAppVersion )
    {
        m_serverAppVersion = serverAppVersion;
    }


    public String getLogoURL()
    {
        if (m_logoURL == null)
        {
            m_logoURL = "";
        }
        return m_logoURL;
    }

    public void setLogoURL( String logoURL )
    {
        m_logoURL = logoURL;
    }



    public String getInstallationId()
    {
        if (m_installationId == null)
        {
            m_installationId = "";
        }
        return m_installationId;
    }

    public void setInstallationId(String installationId)
    {
        m_installationId = installationId;
    }


    public String getApiVersion()
    {
        if (m_apiVersion == null)
        {
            m_apiVersion = "";
        }
        return m_apiVersion;
    }

    public void setApiVersion(String apiVersion)
    {
        m_apiVersion = apiVersion;
    }


    public String getInterfaceVersion()
    {
        if (m_interfaceVersion == null)
        {
            m_interfaceVersion = "";
        }
        return m_interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion)
    {
        m_interfaceVersion = interfaceVersion;
    }


    public String getAuthApiVersion()
    {
        if (m_authApiVersion == null)
        {
            m_authApiVersion = "";
        }
        return m_authApiVersion;
    }

    public void setAuthApiVersion(String authApiVersion)
    {
        m_authApiVersion = authApiVersion;
    }


    public String getPlatform()
    {
        if (m_platform == null)
        {
            m_platform = "mibew";      // default when the server does not send this field
        }
        return m_platform;
    }

    public void setPlatform(String platform)
    {
        m_platform = platform;
    }


    /**
     * Returns false when the server did not say whether to use POST, and keeps that false for
     * later calls.
     */
    public Boolean getUsePost()
    {
        if (m_usePost == null)
        {
            m_usePost = false;
        }
        return m_usePost;
    }

    public void setUsePost(Boolean usePost)
    {
        m_usePost = usePost;
    }


    public String getEmail()
    {
        if (m_email == null)
        {
            m_email = "";
        }
        return m_email;
    }

    public void setEmail(String email)
    {
        m_email = email;
    }



    /**
     * The first constructor argument and the address are left null here. Every other value goes
     * through its getter, so none of those is null.
     */
    public com.rensavo.wurrd.persistence.Server createNewServerDAOFromSelf()
    {

        com.rensavo.wurrd.persistence.Server serverData = new com.rensavo.wurrd.persistence.Server(null,
                                                             getServerName(),
                                                             null,           // server address is not filled in here
                                                             getServerAppVersion(),
                                                             getLogoURL(),
                                                             getInstallationId(),
                                                             getApiVersion(),
                                                             getInterfaceVersion(),
                                                             getPlatform(),
                                                             getAuthApiVersion(),
                                                             getEmail(),
                                                             getUsePost());
            return serverData;
    }


    /**
     * Compares each getter's value with the stored one, overwrites the stored field when they
     * differ, and returns true if at least one field was written. Calling the getter first
     * matters: it turns a null field into its default, so the setter that follows passes that
     * default rather than null. A stored value of null never equals the getter's string, so it is
     * always replaced. Platform and usePost are not compared here.
     */
    public boolean updateServerDAO( com.rensavo.wurrd.persistence.Server serverData )
    {
        boolean changed = false;

        // Example: a stored name of null and no name in the JSON gives "".equals(null), which is
        // false, so the record receives "" and changed becomes true.
        if (!getServerName().equals(serverData.getServerName()))
        {
            serverData.setServerName(m_serverName);
            changed = true;
        }

        if (!getServerAppVersion().equals(serverData.getServerAppVersion()))
        {
            serverData.setServerAppVersion(m_serverAppVersion);
            changed = true;
        }

        if (!getInterfaceVersion().equals(serverData.getInterfaceVersion()))
        {
            serverData.setInterfaceVersion(m_interfaceVersion);
            changed = true;
        }

        if (!getApiVersion().equals(serverData.getApiVersion()))
        {
            serverData.setApiVersion(m_apiVersion);
            changed = true;
        }

        if (!getAuthApiVersion().equals(serverData.getAuthapiversion()))
        {
            serverData.setAuthapiversion(m_authApiVersion);
            changed = true;
        }

        if (!getLogoURL().equals(serverData.getLogoURL()))
        {
            serverData.setLogoURL(m_logoURL);
            changed = true;
        }

        if (!getEmail().equals(serverData.getEmail()))
        {
            serverData.setEmail(m_email);
            changed = true;
        }

        if (!getInstallationId().equals(serverData.getInstallationId()))
        {
            serverData.setInstallationId(m_installationId);
            changed = true;
        }


        return changed;
    }


}
