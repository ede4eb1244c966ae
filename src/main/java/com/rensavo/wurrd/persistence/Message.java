/*
 * Holds one chat message row and supplies its fields to a message bubble as MessageBubbleContent.
 * MessageDao fills it from the database and attaches it to a DaoSession. Once it is attached,
 * getThread can lazily load the owning thread, and delete, update and refresh can go through the
 * session's MessageDao. A Message built with new stays detached until it passes through that DAO.
 */
package com.rensavo.wurrd.persistence;

import com.rensavo.wurrd.interfaces.MessageBubbleContent;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Chat message record of one thread. sentMessageID is the client id of a message this operator
 * posted; messageSID is the server's id once known.
 */
public class Message implements MessageBubbleContent {

    private Long id;
    private Long messageSID;
    /**
     * Type and state are nullable Integers that map to SQL NULL when unset, and the bubble reads
     * them as they are.
     */
    private Integer type;
    private Date timeCreated;
    private Date timePosted;
    private String authorName;
    private String message;
    private Integer state;
    private Long operatorSID;
    private Long sentMessageID;
    /**
     * A primitive, so it can never be null, which matches the NOT NULL THREAD_ID column.
     */
    private long threadId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageDao myDao;

    /**
     * Thread here is the entity type of this package, not java.lang.Thread. The field caches the
     * loaded thread.
     */
    private Thread thread;
    /**
     * Records which threadId the cached thread was loaded for, so that a later change of threadId
     * is noticed.
     */
    private Long thread__resolvedKey;

    public Message() {
    }

    public Message(Long id) {
        this.id = id;
    }

    public Message(Long id, Long messageSID, Integer type, Date timeCreated, Date timePosted, String authorName, String message, Integer state, Long operatorSID, Long sentMessageID, long threadId) {
        this.id = id;
        this.messageSID = messageSID;
        this.type = type;
        this.timeCreated = timeCreated;
        this.timePosted = timePosted;
        this.authorName = authorName;
        this.message = message;
        // The constructor takes the values in column order, which lets MessageDao.readEntity pass
        // cursor values straight through.
        this.state = state;
        this.operatorSID = operatorSID;
        this.sentMessageID = sentMessageID;
        this.threadId = threadId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao is derived from the session, so both turn null together when the entity is
        // detached.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMessageSID() {
        return messageSID;
    }

    public void setMessageSID(Long messageSID) {
        this.messageSID = messageSID;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public Date getTimePosted() {
        return timePosted;
    }

    public void setTimePosted(Date timePosted) {
        this.timePosted = timePosted;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getOperatorSID() {
        return operatorSID;
    }

    public void setOperatorSID(Long operatorSID) {
        this.operatorSID = operatorSID;
    }

    public Long getSentMessageID() {
        return sentMessageID;
    }

    public void setSentMessageID(Long sentMessageID) {
        this.sentMessageID = sentMessageID;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /** To-one relationship, resolved on first access. */
    public Thread getThread() {
        long __key = this.threadId;
        // The cache is used only while the key matches: after a load with key 7, calling
        // setThreadId(9) makes the next getThread load thread 9.
        if (thread__resolvedKey == null || !thread__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ThreadDao targetDao = daoSession.getThreadDao();
            // The load runs outside the lock; only the two assignments are synchronized, so thread
            // and its key always change together.
            Thread threadNew = targetDao.load(__key);
            synchronized (this) {
                thread = threadNew;
            	thread__resolvedKey = __key;
            }
        }
        return thread;
    }

    public void setThread(Thread thread) {
        // Null is refused because threadId is a primitive that backs a NOT NULL column and has no
        // empty value.
        if (thread == null) {
            throw new DaoException("To-one property 'threadId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.thread = thread;
            // The id is copied from the given thread, and marking it as the resolved key means the
            // next getThread call does not reload it.
            threadId = thread.getId();
            thread__resolvedKey = threadId;
        }
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is only set through __setDaoSession, so an entity built with new and never
        // inserted or loaded throws here.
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
