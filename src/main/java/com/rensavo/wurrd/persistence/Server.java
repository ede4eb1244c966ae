/*
 * Holds one chat server's address, name, versions, platform and contact details as a database
 * entity, with operations bound to a session. Once __setDaoSession attaches a DaoSession,
 * getOperators loads this server's operators through OperatorDao and caches them until
 * resetOperators, while delete, update and refresh hand this object to ServerDao. While detached,
 * meaning no session was ever set or null was passed, each of those four calls throws
 * DaoException; the plain getters and setters work either way.
 */
package com.rensavo.wurrd.persistence;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class Server {

    /**
     * Platform identifiers meant for serverPlatform; nothing in this class checks that the field
     * holds one of them.
     */
    public static final String CHAT_PLATFORM_LIVEHELPERCHAT = "livehelperchat";
    public static final String CHAT_PLATFORM_MIBEW = "mibew";

    private Long id;
    private String serverName;
    private String serverURL;

    private String installationId;
    private String apiVersion;
    private String interfaceVersion;
    private String serverPlatform;
    private String authapiversion;
    private String email;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ServerDao myDao;

    /**
     * Null means not loaded yet or reset; getOperators fills it on the next access.
     */
    private List<Operator> operators;
    private String logoURL;
    private String serverAppVersion;
    /**
     * Boxed, so it stays null when never set, and callers unboxing it must handle that.
     */
    private Boolean usePost;

    public Server() {
    }

    public Server(Long id) {
        this.id = id;
    }

    /**
     * The argument order differs from the field order: serverAppVersion and logoURL come fourth
     * and fifth, right after serverURL, so positional callers must follow this list.
     */
    public Server(Long id, String serverName, String serverURL, String serverAppVersion, String logoURL, String installationId, String apiVersion, String interfaceVersion, String serverPlatform, String authapiversion, String email, Boolean usePost) {
        this.id = id;
        this.serverName = serverName;
        this.serverURL = serverURL;
        this.serverAppVersion = serverAppVersion;
        this.logoURL = logoURL;
        this.installationId = installationId;
        this.apiVersion = apiVersion;
        this.interfaceVersion = interfaceVersion;
        this.serverPlatform = serverPlatform;
        this.authapiversion = authapiversion;
        this.email = email;
        this.usePost = usePost;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao is set together with daoSession; passing null clears both, after which delete,
        // update, refresh and getOperators all throw DaoException.
        myDao = daoSession != null ? daoSession.getServerDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getServerAppVersion() { return serverAppVersion;}

    public void setServerAppVersion(String serverAppVersion) {this.serverAppVersion = serverAppVersion;}

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public String getServerPlatform() {
        return serverPlatform;
    }

    public void setServerPlatform(String serverPlatform) {
        this.serverPlatform = serverPlatform;
    }

    public String getAuthapiversion() {
        return authapiversion;
    }

    public void setAuthapiversion(String authapiversion) {
        this.authapiversion = authapiversion;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getUsePost() {
        return usePost;
    }

    public void setUsePost(Boolean usePost) {
        this.usePost = usePost;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Operator> getOperators() {
        // The fast path skips locking once the list is cached.
        if (operators == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            OperatorDao targetDao = daoSession.getOperatorDao();
            // The query runs with the id as it is on first access; changing id later does not
            // reload the list until resetOperators is called.
            List<Operator> operatorsNew = targetDao._queryServer_Operators(id);
            synchronized (this) {
                // The query runs outside the lock, so two threads may both query; this second
                // check keeps whichever list was stored first and drops the other, so every caller
                // gets the same list.
                if(operators == null) {
                    operators = operatorsNew;
                }
            }
        }
        return operators;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetOperators() {
        // Synchronized so this write is ordered with the locked assignment in getOperators.
        operators = null;
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only through __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.update(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.refresh(this);
    }

}
