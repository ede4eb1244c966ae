/*
 * greenDAO entity for one CANNED_RESPONSE row. CannedResponseDao fills it through the constructor
 * or setters, and its attachEntity hands over the session through __setDaoSession. getOperator,
 * delete, update and refresh need that session and throw DaoException without it. The loaded
 * operator is cached together with the key it was loaded for, so changing operatorId makes the
 * next getOperator load again.
 */
package com.rensavo.wurrd.persistence;

import de.greenrobot.dao.DaoException;

/**
 * Canned response of an operator. responseSID is the server's id of the response.
 */
public class CannedResponse {

    /**
     * Local row key; it stays null until an insert through the DAO sets it in
     * updateKeyAfterInsert.
     */
    private Long id;
    private Long responseSID;
    private String locale;
    private Long groupID;
    private String title;
    private String response;
    /**
     * A primitive, matching the NOT NULL column, so it is never null; the no-argument constructor
     * leaves it 0.
     */
    private long operatorId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CannedResponseDao myDao;

    private Operator operator;
    /**
     * The operatorId the cached operator belongs to; null means no operator has been loaded or set
     * yet.
     */
    private Long operator__resolvedKey;

    public CannedResponse() {
    }

    public CannedResponse(Long id) {
        this.id = id;
    }

    public CannedResponse(Long id, Long responseSID, String locale, Long groupID, String title, String response, long operatorId) {
        this.id = id;
        this.responseSID = responseSID;
        this.locale = locale;
        this.groupID = groupID;
        this.title = title;
        this.response = response;
        this.operatorId = operatorId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCannedResponseDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getResponseSID() {
        return responseSID;
    }

    public void setResponseSID(Long responseSID) {
        this.responseSID = responseSID;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Long getGroupID() {
        return groupID;
    }

    public void setGroupID(Long groupID) {
        this.groupID = groupID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    /** To-one relationship, resolved on first access. */
    public Operator getOperator() {
        long __key = this.operatorId;
        // The cache is reused only while its key equals the current operatorId. Example: an entity
        // resolved for 5, then given setOperatorId(7), fails the equals check and loads operator
        // 7.
        if (operator__resolvedKey == null || !operator__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            OperatorDao targetDao = daoSession.getOperatorDao();
            // When no row has this key, the result is null, and that null is cached with the key,
            // so repeated calls do not query again until operatorId changes.
            Operator operatorNew = targetDao.load(__key);
            // The operator and its key are assigned together under the entity's lock, while the
            // load itself runs outside the lock.
            synchronized (this) {
                operator = operatorNew;
            	operator__resolvedKey = __key;
            }
        }
        return operator;
    }

    public void setOperator(Operator operator) {
        if (operator == null) {
            throw new DaoException("To-one property 'operatorId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.operator = operator;
            // Setting the operator also moves operatorId and marks the cache as resolved for it,
            // so getOperator returns this object without loading.
            operatorId = operator.getId();
            operator__resolvedKey = operatorId;
        }
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only through __setDaoSession, which the DAO's attachEntity calls, so an
        // entity built with new fails here until it is inserted or loaded.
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
