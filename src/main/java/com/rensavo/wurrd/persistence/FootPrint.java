package com.rensavo.wurrd.persistence;

import com.rensavo.wurrd.interfaces.MessageBubbleContent;
import com.rensavo.wurrd.util.Constants;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * A page the visitor of a thread opened. As a bubble its text is the page and its type
 * CHAT_MESSAGE_TYPE_FOOTPRINT; it has no author, state or operator (operator SID 0).
 */
public class FootPrint implements MessageBubbleContent {

    private Long id;
    private Long footPrintSID;
    private String page;
    private Date time;
    /**
     * Primitive long to match the NOT NULL THREAD_ID column. It stays 0 until set on a FootPrint
     * built with a no-argument constructor.
     */
    private long threadId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FootPrintDao myDao;

    private Thread thread;
    /**
     * Records which threadId the cached thread was loaded for. Changing threadId through
     * setThreadId makes the next getThread reload.
     */
    private Long thread__resolvedKey;

    public FootPrint() {
    }

    public FootPrint(Long id) {
        this.id = id;
    }

    public FootPrint(Long id, Long footPrintSID, String page, Date time, long threadId) {
        this.id = id;
        this.footPrintSID = footPrintSID;
        this.page = page;
        this.time = time;
        this.threadId = threadId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null, and delete, update and refresh
        // then throw.
        myDao = daoSession != null ? daoSession.getFootPrintDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFootPrintSID() {
        return footPrintSID;
    }

    public void setFootPrintSID(Long footPrintSID) {
        this.footPrintSID = footPrintSID;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getMessage() {
        return page;
    }

    public String getAuthorName() {
        return null;
    }

    public Date getTimeCreated() {
        return time;
    }

    public Date getTimePosted() {
        return time;
    }

    public Integer getType() {
        return Constants.CHAT_MESSAGE_TYPE_FOOTPRINT;
    }

    public Integer getState() {
        return null;
    }

    /**
     * Always 0 rather than null, since a footprint has no operator.
     */
    public Long getOperatorSID() {
        return 0l;
    }

    /** To-one relationship, resolved on first access. */
    public Thread getThread() {
        long __key = this.threadId;
        // Reloads only when the key differs from the last resolved one. The load runs outside the
        // lock, so two threads may both load, and the last assignment wins.
        if (thread__resolvedKey == null || !thread__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ThreadDao targetDao = daoSession.getThreadDao();
            // Returns null when no Thread row has this id. That null is cached under the key and
            // not queried again until threadId changes.
            Thread threadNew = targetDao.load(__key);
            synchronized (this) {
                thread = threadNew;
            	thread__resolvedKey = __key;
            }
        }
        return thread;
    }

    public void setThread(Thread thread) {
        if (thread == null) {
            // Null is refused because threadId is a primitive and THREAD_ID is NOT NULL. A to-one
            // here cannot be cleared.
            throw new DaoException("To-one property 'threadId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.thread = thread;
            threadId = thread.getId();
            thread__resolvedKey = threadId;
        }
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // An entity is only attached when a DAO has loaded or inserted it, because attachEntity is
        // what sets the session.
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
