/*
 * Maps Thread entities to rows of the THREAD table for greenDAO's AbstractDao, which calls these
 * overrides to insert, update, load and refresh them. Here Thread names the entity class of this
 * package, which shadows java.lang.Thread for code in the package. The Properties ordinals, the
 * CREATE TABLE column order, the bindValues positions and the readEntity offsets describe the same
 * 25 columns and have to change together. OPERATOR_ID is the one required column: its property is
 * a primitive long and the table marks it NOT NULL, so it is bound and read without a null check.
 * Every other field is nullable.
 */
package com.rensavo.wurrd.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table THREAD. DRAFT_MESSAGE came with schema version 2, LOCALE and GROUP_ID with 3,
 * LAST_FOOT_PRINT_ID with 5.
 */
public class ThreadDao extends AbstractDao<Thread, Long> {

    public static final String TABLENAME = "THREAD";

    /**
     * Properties of entity Thread.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key, and it maps onto _id, the INTEGER
         * PRIMARY KEY AUTOINCREMENT column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ThreadSID = new Property(1, Long.class, "threadSID", false, "THREAD_SID");
        /**
         * Token and State are Integer fields in INTEGER columns; bindLong widens the int when
         * writing, and getInt reads it back.
         */
        public final static Property Token = new Property(2, Integer.class, "token", false, "TOKEN");
        public final static Property UserID = new Property(3, String.class, "userID", false, "USER_ID");
        public final static Property UserName = new Property(4, String.class, "userName", false, "USER_NAME");
        public final static Property UserIP = new Property(5, String.class, "userIP", false, "USER_IP");
        public final static Property Remote = new Property(6, String.class, "remote", false, "REMOTE");
        public final static Property UserAgent = new Property(7, String.class, "userAgent", false, "USER_AGENT");
        public final static Property AgentSID = new Property(8, Long.class, "agentSID", false, "AGENT_SID");
        public final static Property AgentName = new Property(9, String.class, "agentName", false, "AGENT_NAME");
        /**
         * CanOpen, CanView, CanBan, Ban and HasUnreadMessage are Booleans stored as INTEGER 1 or
         * 0.
         */
        public final static Property CanOpen = new Property(10, Boolean.class, "canOpen", false, "CAN_OPEN");
        public final static Property CanView = new Property(11, Boolean.class, "canView", false, "CAN_VIEW");
        public final static Property CanBan = new Property(12, Boolean.class, "canBan", false, "CAN_BAN");
        public final static Property Ban = new Property(13, Boolean.class, "ban", false, "BAN");
        public final static Property State = new Property(14, Integer.class, "state", false, "STATE");
        /**
         * TotalTime and WaitingTime are Dates stored as INTEGER milliseconds taken from
         * Date.getTime.
         */
        public final static Property TotalTime = new Property(15, java.util.Date.class, "totalTime", false, "TOTAL_TIME");
        public final static Property WaitingTime = new Property(16, java.util.Date.class, "waitingTime", false, "WAITING_TIME");
        public final static Property FirstMessage = new Property(17, String.class, "firstMessage", false, "FIRST_MESSAGE");
        public final static Property LastMessageRevision = new Property(18, Long.class, "lastMessageRevision", false, "LAST_MESSAGE_REVISION");
        public final static Property HasUnreadMessage = new Property(19, Boolean.class, "hasUnreadMessage", false, "HAS_UNREAD_MESSAGE");
        public final static Property DraftMessage = new Property(20, String.class, "draftMessage", false, "DRAFT_MESSAGE");
        /**
         * The only property with a primitive type, long.class, so it has no null value;
         * createTable marks its column NOT NULL to match.
         */
        public final static Property OperatorId = new Property(21, long.class, "operatorId", false, "OPERATOR_ID");
        public final static Property Locale = new Property(22, String.class, "locale", false, "LOCALE");
        public final static Property GroupID = new Property(23, Long.class, "groupID", false, "GROUP_ID");
        public final static Property LastFootPrintId = new Property(24, Long.class, "lastFootPrintId", false, "LAST_FOOT_PRINT_ID");
    };

    /**
     * Kept so attachEntity can hand the session to each Thread it attaches.
     */
    private DaoSession daoSession;

    public ThreadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creation is skipped when THREAD already exists instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'THREAD' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'THREAD_SID' INTEGER," +
                "'TOKEN' INTEGER," +
                "'USER_ID' TEXT," +
                "'USER_NAME' TEXT," +
                "'USER_IP' TEXT," +
                "'REMOTE' TEXT," +
                "'USER_AGENT' TEXT," +
                "'AGENT_SID' INTEGER," +
                "'AGENT_NAME' TEXT," +
                "'CAN_OPEN' INTEGER," +
                "'CAN_VIEW' INTEGER," +
                "'CAN_BAN' INTEGER," +
                "'BAN' INTEGER," +
                "'STATE' INTEGER," +
                "'TOTAL_TIME' INTEGER," +
                "'WAITING_TIME' INTEGER," +
                "'FIRST_MESSAGE' TEXT," +
                "'LAST_MESSAGE_REVISION' INTEGER," +
                "'HAS_UNREAD_MESSAGE' INTEGER," +
                "'DRAFT_MESSAGE' TEXT," +
                "'OPERATOR_ID' INTEGER NOT NULL ," +
                "'LOCALE' TEXT," +
                "'GROUP_ID' INTEGER," +
                "'LAST_FOOT_PRINT_ID' INTEGER);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Thread entity) {
        // SQLite reads unbound parameters as NULL, so clearing the reused statement makes each
        // null field below write NULL rather than the previous thread's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL, so SQLite assigns a rowid on insert; updateKeyAfterInsert
            // then writes it back.
            stmt.bindLong(1, id);
        }

        Long threadSID = entity.getThreadSID();
        if (threadSID != null) {
            stmt.bindLong(2, threadSID);
        }

        Integer token = entity.getToken();
        if (token != null) {
            // An Integer token of 42 is widened to a long and stored as INTEGER 42.
            stmt.bindLong(3, token);
        }

        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(4, userID);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(5, userName);
        }

        String userIP = entity.getUserIP();
        if (userIP != null) {
            stmt.bindString(6, userIP);
        }

        String remote = entity.getRemote();
        if (remote != null) {
            stmt.bindString(7, remote);
        }

        String userAgent = entity.getUserAgent();
        if (userAgent != null) {
            stmt.bindString(8, userAgent);
        }

        Long agentSID = entity.getAgentSID();
        if (agentSID != null) {
            stmt.bindLong(9, agentSID);
        }

        String agentName = entity.getAgentName();
        if (agentName != null) {
            stmt.bindString(10, agentName);
        }

        Boolean canOpen = entity.getCanOpen();
        if (canOpen != null) {
            // Each Boolean in this method is written as 1 for true and 0 for false, and nothing is
            // bound when it is null.
            stmt.bindLong(11, canOpen ? 1L: 0L);
        }

        Boolean canView = entity.getCanView();
        if (canView != null) {
            stmt.bindLong(12, canView ? 1L: 0L);
        }

        Boolean canBan = entity.getCanBan();
        if (canBan != null) {
            stmt.bindLong(13, canBan ? 1L: 0L);
        }

        Boolean ban = entity.getBan();
        if (ban != null) {
            stmt.bindLong(14, ban ? 1L: 0L);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(15, state);
        }

        java.util.Date totalTime = entity.getTotalTime();
        if (totalTime != null) {
            // A Date whose getTime() is 90000 is stored as 90000 and read back as new Date(90000).
            stmt.bindLong(16, totalTime.getTime());
        }

        java.util.Date waitingTime = entity.getWaitingTime();
        if (waitingTime != null) {
            stmt.bindLong(17, waitingTime.getTime());
        }

        String firstMessage = entity.getFirstMessage();
        if (firstMessage != null) {
            stmt.bindString(18, firstMessage);
        }

        Long lastMessageRevision = entity.getLastMessageRevision();
        if (lastMessageRevision != null) {
            stmt.bindLong(19, lastMessageRevision);
        }

        Boolean hasUnreadMessage = entity.getHasUnreadMessage();
        if (hasUnreadMessage != null) {
            stmt.bindLong(20, hasUnreadMessage ? 1L: 0L);
        }

        String draftMessage = entity.getDraftMessage();
        if (draftMessage != null) {
            stmt.bindString(21, draftMessage);
        }
        // Bound with no null check, so position 22 always receives a value, which keeps the NOT
        // NULL constraint on OPERATOR_ID satisfied.
        stmt.bindLong(22, entity.getOperatorId());

        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(23, locale);
        }

        Long groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindLong(24, groupID);
        }

        Long lastFootPrintId = entity.getLastFootPrintId();
        if (lastFootPrintId != null) {
            // Position 25 is the last column, LAST_FOOT_PRINT_ID, matching ordinal 24 in
            // Properties.
            stmt.bindLong(25, lastFootPrintId);
        }
    }

    @Override
    protected void attachEntity(Thread entity) {
        super.attachEntity(entity);
        // Runs after the base attach step, so every Thread that is loaded or inserted carries this
        // DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where THREAD's columns begin in the cursor; offset+0 is _id, and a NULL there
        // gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Thread readEntity(Cursor cursor, int offset) {
        // Arguments follow Properties order, each read at offset plus its ordinal; every nullable
        // column becomes null when it is NULL, not 0 or false.
        Thread entity = new Thread(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0,
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0,
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0,
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0,
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14),
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)),
            cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)),
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17),
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18),
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0,
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20),
            cursor.getLong(offset + 21),
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22),
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23),
            cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Thread entity, int offset) {
        // Refills an existing entity in place with the same mapping, so every field is
        // overwritten, including those the row leaves NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setThreadSID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setToken(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUserID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUserIP(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRemote(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserAgent(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAgentSID(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setAgentName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // getShort(...) != 0 makes any nonzero stored value true, so 1 reads back as true and 0 as
        // false.
        entity.setCanOpen(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setCanView(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setCanBan(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setBan(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setState(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        // The stored milliseconds become a new Date, so a row holding 90000 sets TotalTime to new
        // Date(90000).
        entity.setTotalTime(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setWaitingTime(cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)));
        entity.setFirstMessage(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLastMessageRevision(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setHasUnreadMessage(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setDraftMessage(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        // Read without isNull, relying on OPERATOR_ID being NOT NULL in the table.
        entity.setOperatorId(cursor.getLong(offset + 21));
        entity.setLocale(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setGroupID(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setLastFootPrintId(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
    }

    @Override
    protected Long updateKeyAfterInsert(Thread entity, long rowId) {
        // rowId is the _id that SQLite generated; without copying it back, later updates and
        // deletes of this entity would have no key to find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Thread entity) {
        // Returns null both for a null entity and for a thread not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
