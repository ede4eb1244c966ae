/*
 * Represents one chat conversation as a database entity: visitor and agent details, permissions,
 * state, timings, unread flag and draft text, plus links to an operator, messages and footprints.
 * After __setDaoSession attaches a DaoSession, getOperator loads the operator by operatorId and
 * reloads it whenever that id changes, while getMessages and getFootprints query once and cache
 * until their reset methods run. delete, update and refresh pass this object to ThreadDao, and all
 * of these throw DaoException while detached. The last message, key and last operator keystroke
 * time are kept only in the object's own fields, and isOperatorTyping works from that keystroke
 * time.
 */
package com.rensavo.wurrd.persistence;

import com.rensavo.wurrd.util.Constants;

import de.greenrobot.dao.DaoException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Thread {

    private Long id;
    private Long threadSID;
    private Integer token;
    private String userID;
    private String userName;
    private String userIP;
    private String remote;
    private String userAgent;
    private Long agentSID;
    private String agentName;
    private Boolean canOpen;
    private Boolean canView;
    private Boolean canBan;
    private Boolean ban;
    private Integer state;
    private Date totalTime;
    private Date waitingTime;
    private String firstMessage;
    private Long lastMessageRevision;
    private Boolean hasUnreadMessage;
    private String draftMessage;
    /**
     * Primitive, so it is never null and starts at 0; this is why setOperator refuses a null
     * operator.
     */
    private long operatorId;
    private String locale;
    private Long groupID;
    private String m_key;

    /**
     * No constructor sets this; only setLastMessage changes it.
     */
    private Message m_lastMessage;


    /**
     * The operatorId that the cached operator was loaded for; null until the first resolution, and
     * compared with operatorId to notice changes.
     */
    private Long operator__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ThreadDao myDao;

    private Operator operator;
    private List<Message> messages;
    private List<FootPrint> footprints;
    private Long lastFootPrintId;
    /**
     * Null until setOperatorTyping is first called; while null, isOperatorTyping returns false.
     */
    private Calendar m_lastKeyStrokeTime;

    public Thread() {
    }

    public Thread(Long id) {
        this.id = id;
    }

    /**
     * Sets every field except the resolved operator, the two cached lists and m_key, m_lastMessage
     * and m_lastKeyStrokeTime, which all start null.
     */
    public Thread(Long id, Long threadSID, Integer token, String userID, String userName, String userIP, String remote, String userAgent, Long agentSID, String agentName, Boolean canOpen, Boolean canView, Boolean canBan, Boolean ban, Integer state, Date totalTime, Date waitingTime, String firstMessage, Long lastMessageRevision, Boolean hasUnreadMessage, String draftMessage, long operatorId, String locale, Long groupID, Long lastFootPrintId) {
        this.id = id;
        this.threadSID = threadSID;
        this.token = token;
        this.userID = userID;
        this.userName = userName;
        this.userIP = userIP;
        this.remote = remote;
        this.userAgent = userAgent;
        this.agentSID = agentSID;
        this.agentName = agentName;
        this.canOpen = canOpen;
        this.canView = canView;
        this.canBan = canBan;
        this.ban = ban;
        this.state = state;
        this.totalTime = totalTime;
        this.waitingTime = waitingTime;
        this.firstMessage = firstMessage;
        this.lastMessageRevision = lastMessageRevision;
        this.hasUnreadMessage = hasUnreadMessage;
        this.draftMessage = draftMessage;
        this.operatorId = operatorId;
        this.locale = locale;
        this.groupID = groupID;
        this.lastFootPrintId = lastFootPrintId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Both references change together; passing null detaches the entity, after which the
        // relation getters and delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getThreadDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getThreadSID() {
        return threadSID;
    }

    public void setThreadSID(Long threadSID) {
        this.threadSID = threadSID;
    }

    public Integer getToken() {
        return token;
    }

    public void setToken(Integer token) {
        this.token = token;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIP() {
        return userIP;
    }

    public void setUserIP(String userIP) {
        this.userIP = userIP;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Long getAgentSID() {
        return agentSID;
    }

    public void setAgentSID(Long agentSID) {
        this.agentSID = agentSID;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public Boolean getCanOpen() {
        return canOpen;
    }

    public void setCanOpen(Boolean canOpen) {
        this.canOpen = canOpen;
    }

    public Boolean getCanView() {
        return canView;
    }

    public void setCanView(Boolean canView) {
        this.canView = canView;
    }

    public Boolean getCanBan() {
        return canBan;
    }

    public void setCanBan(Boolean canBan) {
        this.canBan = canBan;
    }

    public Boolean getBan() {
        return ban;
    }

    public void setBan(Boolean ban) {
        this.ban = ban;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Date getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Date totalTime) {
        this.totalTime = totalTime;
    }

    public Date getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(Date waitingTime) {
        this.waitingTime = waitingTime;
    }

    public String getFirstMessage() {
        return firstMessage;
    }

    public void setFirstMessage(String firstMessage) {
        this.firstMessage = firstMessage;
    }

    public Long getLastMessageRevision() {
        return lastMessageRevision;
    }

    public void setLastMessageRevision(Long lastMessageRevision) {
        this.lastMessageRevision = lastMessageRevision;
    }

    public Boolean getHasUnreadMessage() {
        return hasUnreadMessage;
    }

    public void setHasUnreadMessage(Boolean hasUnreadMessage) {
        this.hasUnreadMessage = hasUnreadMessage;
    }

    public String getDraftMessage() {
        return draftMessage;
    }

    public void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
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

    public Long getLastFootPrintId() {
        return lastFootPrintId;
    }

    public void setLastFootPrintId(Long lastFootPrintId) {
        this.lastFootPrintId = lastFootPrintId;
    }

    /** To-one relationship, resolved on first access. */
    public Operator getOperator() {
        // Example: the resolved key is 5 and setOperatorId(7) was called, so 5 differs from 7 and
        // operator 7 is loaded; while the key still matches, the cached object is returned with no
        // query.
        long __key = this.operatorId;
        if (operator__resolvedKey == null || !operator__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            OperatorDao targetDao = daoSession.getOperatorDao();
            // The result is stored with its key even when load returns null, so a missing operator
            // is not queried again until operatorId changes.
            Operator operatorNew = targetDao.load(__key);
            // The object and its key are written under one lock, so setOperator cannot interleave
            // between them.
            synchronized (this) {
                operator = operatorNew;
            	operator__resolvedKey = __key;
            }
        }
        return operator;
    }

    public void setOperator(Operator operator) {
        if (operator == null) {
            // The operator's id becomes operatorId, so a null operator would leave no key to
            // store.
            throw new DaoException("To-one property 'operatorId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.operator = operator;
            operatorId = operator.getId();
            // Recording the key here lets the next getOperator return this object without a query.
            operator__resolvedKey = operatorId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Message> getMessages() {
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            // Queried with the id as it is on first access; changing id later does not reload
            // until resetMessages.
            List<Message> messagesNew = targetDao._queryThread_Messages(id);
            synchronized (this) {
                // The query ran unlocked, so a concurrent caller may have stored a list first;
                // that list is kept and this one dropped.
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        messages = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<FootPrint> getFootprints() {
        if (footprints == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FootPrintDao targetDao = daoSession.getFootPrintDao();
            // Same caching as getMessages: keyed by the current id, stored only if no other thread
            // stored a list first.
            List<FootPrint> footprintsNew = targetDao._queryThread_Footprints(id);
            synchronized (this) {
                if(footprints == null) {
                    footprints = footprintsNew;
                }
            }
        }
        return footprints;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFootprints() {
        footprints = null;
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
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


    public void setLastMessage(Message lastMessage) {
        // Only the in-memory field changes; no DAO call is made.
        m_lastMessage = lastMessage;
    }

    public Message getLastMessage() {
        return m_lastMessage;
    }

    public void setKey(String key) {
        this.m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    public boolean isClosedOrLeft() {

        // True only for the closed and left state constants; every other state gives false.
        return  (getState() == Constants.CHAT_STATE_CLOSED || getState() == Constants.CHAT_STATE_LEFT);

    }

    public void setOperatorTyping(){
        // Stamps the current time; calling this on each operator keystroke keeps isOperatorTyping
        // true.
        m_lastKeyStrokeTime=Calendar.getInstance();
    }

    // The operator counts as typing for 3 seconds after the last keystroke
    public boolean isOperatorTyping(){
        if(m_lastKeyStrokeTime!=null){
            Calendar currentTime = Calendar.getInstance();

            // Example: a keystroke at 10.000 s and a check at 12.999 s gives 2999 ms and true,
            // while a check at 13.000 s gives 3000 ms and false. If the clock is set back, the
            // difference is negative and the result is also true.
            long timeDiff = currentTime.getTimeInMillis()-m_lastKeyStrokeTime.getTimeInMillis();
            if(timeDiff<3000){
                return true;
            }
        }
        return false;

    }


}
