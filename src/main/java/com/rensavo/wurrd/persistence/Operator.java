/*
 * Holds one operator account row: profile fields, login flag and status, tokens with their expiry
 * times, a thread revision and a link to its server. OperatorDao attaches it to a DaoSession. From
 * then on, getServer loads the linked Server and keeps it until serverId changes,
 * getCannedResponses loads this operator's responses once through CannedResponseDao, and delete,
 * update and refresh go through the session's OperatorDao. getKey builds a string from the row id
 * that is not stored in any column.
 */
package com.rensavo.wurrd.persistence;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Operator logged in to one server, with its tokens and its canned responses. Only logged-in
 * operators get a chat provider.
 */
public class Operator {

    private Long id;
    private String username;
    private String localeName;
    private String commonName;
    private String email;
    private Long operatorSID;
    /**
     * A Boolean object, so an operator can be logged in, logged out or unknown (null).
     */
    private Boolean loggedIn;
    private String avatar;
    /**
     * Each token is stored together with its expiry time: access pairs with accessExpire and
     * refresh with refreshExpire.
     */
    private String accessToken;
    private Date accessExpire;
    private String refreshToken;
    private Date refreshExpire;
    private Long threadRevision;
    private String notificationID;
    private String status;
    /**
     * A nullable Long, unlike the primitive thread ids of Message and FootPrint, so an operator
     * may have no server.
     */
    private Long serverId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient OperatorDao myDao;

    private Server server;
    private Long server__resolvedKey;

    /**
     * Stays null until the first getCannedResponses call. Only that method assigns it, and it
     * never clears it, so the loaded list is kept for the life of this object.
     */
    private List<CannedResponse> cannedResponses;

    public Operator() {
    }

    public Operator(Long id) {
        this.id = id;
    }

    public Operator(Long id, String username, String localeName, String commonName, String email, Long operatorSID, Boolean loggedIn, String avatar, String accessToken, Date accessExpire, String refreshToken, Date refreshExpire, Long threadRevision, String notificationID, String status, Long serverId) {
        this.id = id;
        this.username = username;
        this.localeName = localeName;
        this.commonName = commonName;
        this.email = email;
        this.operatorSID = operatorSID;
        this.loggedIn = loggedIn;
        this.avatar = avatar;
        this.accessToken = accessToken;
        this.accessExpire = accessExpire;
        this.refreshToken = refreshToken;
        this.refreshExpire = refreshExpire;
        this.threadRevision = threadRevision;
        this.notificationID = notificationID;
        this.status = status;
        this.serverId = serverId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getOperatorDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getOperatorSID() {
        return operatorSID;
    }

    public void setOperatorSID(Long operatorSID) {
        this.operatorSID = operatorSID;
    }

    public Boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Date getAccessExpire() {
        return accessExpire;
    }

    public void setAccessExpire(Date accessExpire) {
        this.accessExpire = accessExpire;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getRefreshExpire() {
        return refreshExpire;
    }

    public void setRefreshExpire(Date refreshExpire) {
        this.refreshExpire = refreshExpire;
    }

    public Long getThreadRevision() {
        return threadRevision;
    }

    public void setThreadRevision(Long threadRevision) {
        this.threadRevision = threadRevision;
    }

    public String getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(String notificationID) {
        this.notificationID = notificationID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    /**
     * Not stored: made from the row id, so each operator has its own key (e.g. "op1") for its
     * provider, preferences and schedule group.
     */
    public String getKey() {
        // Built by string concatenation, so an operator that has not been inserted yet (id null)
        // gets the key "opnull". Only after insert is the key distinct for each operator.
        return "op" + id;
    }

    /** To-one relationship, resolved on first access. */
    public Server getServer() {
        Long __key = this.serverId;
        // With serverId null, server__resolvedKey is also set to null, so this branch runs again
        // on every call instead of using the cache.
        if (server__resolvedKey == null || !server__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServerDao targetDao = daoSession.getServerDao();
            // The load happens outside the lock, and the two assignments below are made together
            // so the cached server always matches its key.
            Server serverNew = targetDao.load(__key);
            synchronized (this) {
                server = serverNew;
            	server__resolvedKey = __key;
            }
        }
        return server;
    }

    public void setServer(Server server) {
        synchronized (this) {
            this.server = server;
            // Passing null is allowed here and clears serverId, because the server link is
            // nullable.
            serverId = server == null ? null : server.getId();
            server__resolvedKey = serverId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<CannedResponse> getCannedResponses() {
        if (cannedResponses == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CannedResponseDao targetDao = daoSession.getCannedResponseDao();
            // The query runs with this operator's row id, so it needs an operator that is already
            // stored; the list it returns reflects the database at this moment.
            List<CannedResponse> cannedResponsesNew = targetDao._queryOperator_CannedResponses(id);
            synchronized (this) {
                // The second check keeps the first list stored if two threads load at once, so
                // every caller from then on sees the same list.
                if(cannedResponses == null) {
                    cannedResponses = cannedResponsesNew;
                }
            }
        }
        return cannedResponses;
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao comes only from __setDaoSession, so an operator that was never inserted or loaded
        // through OperatorDao throws here.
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
