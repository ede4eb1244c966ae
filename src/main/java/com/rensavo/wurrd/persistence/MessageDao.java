/*
 * Maps Message entities to rows of the MESSAGE table for greenDAO. createTable defines eleven
 * columns. bindValues writes an entity's fields into a statement by column position, and the two
 * readEntity methods rebuild or overwrite an entity from a cursor at the same positions given in
 * Properties. attachEntity hands each loaded or inserted Message the DaoSession, so it can resolve
 * its thread and save itself. _queryThread_Messages serves Thread's messages list through one
 * cached query that each calling thread reuses with its own parameter.
 */
package com.rensavo.wurrd.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table MESSAGE. Unchanged since schema version 1.
 */
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal fixes a column position. Message, for example, has ordinal 6, so bindValues
         * binds it at index 7 and readEntity reads it at offset + 6. Reordering these would
         * require changing both methods and the constructor argument order together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageSID = new Property(1, Long.class, "messageSID", false, "MESSAGE_SID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property TimeCreated = new Property(3, java.util.Date.class, "timeCreated", false, "TIME_CREATED");
        public final static Property TimePosted = new Property(4, java.util.Date.class, "timePosted", false, "TIME_POSTED");
        public final static Property AuthorName = new Property(5, String.class, "authorName", false, "AUTHOR_NAME");
        public final static Property Message = new Property(6, String.class, "message", false, "MESSAGE");
        public final static Property State = new Property(7, Integer.class, "state", false, "STATE");
        public final static Property OperatorSID = new Property(8, Long.class, "operatorSID", false, "OPERATOR_SID");
        public final static Property SentMessageID = new Property(9, Long.class, "sentMessageID", false, "SENT_MESSAGE_ID");
        public final static Property ThreadId = new Property(10, long.class, "threadId", false, "THREAD_ID");
    };

    /**
     * The session of this DAO, given to every entity that attachEntity sees.
     */
    private DaoSession daoSession;
    /**
     * Built lazily on the first thread-messages lookup and then reused for every thread id.
     */
    private Query<Message> thread_MessagesQuery;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already holds MESSAGE does not
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'MESSAGE_SID' INTEGER," +
                "'TYPE' INTEGER," +
                "'TIME_CREATED' INTEGER," +
                "'TIME_POSTED' INTEGER," +
                "'AUTHOR_NAME' TEXT," +
                "'MESSAGE' TEXT," +
                "'STATE' INTEGER," +
                "'OPERATOR_SID' INTEGER," +
                "'SENT_MESSAGE_ID' INTEGER," +
                "'THREAD_ID' INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Fields below that are null get no bind call, so clearing first makes them NULL instead
        // of values left from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // With a null id, SQLite assigns the next row id on insert, and updateKeyAfterInsert
        // stores it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long messageSID = entity.getMessageSID();
        if (messageSID != null) {
            stmt.bindLong(2, messageSID);
        }

        Integer type = entity.getType();
        if (type != null) {
            // type and state go in through bindLong and come back through getInt, so both must
            // stay within the int range to round-trip unchanged.
            stmt.bindLong(3, type);
        }

        java.util.Date timeCreated = entity.getTimeCreated();
        if (timeCreated != null) {
            // Both timestamps are stored as epoch milliseconds: a Date of 2000 ms becomes the
            // column value 2000.
            stmt.bindLong(4, timeCreated.getTime());
        }

        java.util.Date timePosted = entity.getTimePosted();
        if (timePosted != null) {
            stmt.bindLong(5, timePosted.getTime());
        }

        String authorName = entity.getAuthorName();
        if (authorName != null) {
            stmt.bindString(6, authorName);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(7, message);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(8, state);
        }

        Long operatorSID = entity.getOperatorSID();
        if (operatorSID != null) {
            stmt.bindLong(9, operatorSID);
        }

        Long sentMessageID = entity.getSentMessageID();
        if (sentMessageID != null) {
            stmt.bindLong(10, sentMessageID);
        }
        // Always bound, because threadId is a primitive and THREAD_ID is NOT NULL.
        stmt.bindLong(11, entity.getThreadId());
    }

    @Override
    protected void attachEntity(Message entity) {
        // The base class is called first, then the entity gets the session; after that it can
        // resolve its thread and call delete, update and refresh itself.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Arguments follow the Properties order. offset moves them all when the entity's columns
        // begin later in a joined cursor, and each nullable column is checked with isNull before
        // it is read.
        Message entity = new Message(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2),
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)),
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
            cursor.getLong(offset + 10)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // This variant overwrites an existing entity in place, for example during refresh, and
        // follows the same column order as the constructor variant above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageSID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTimeCreated(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setTimePosted(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setAuthorName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMessage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setOperatorSID(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setSentMessageID(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setThreadId(cursor.getLong(offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // The generated row id becomes the entity's key, so later update and delete calls can find
        // the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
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

    /** Internal query to resolve the "messages" to-many relationship of Thread. */
    public List<Message> _queryThread_Messages(long threadId) {
        synchronized (this) {
            if (thread_MessagesQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in the query; the real thread id is set on
                // each call below.
                queryBuilder.where(Properties.ThreadId.eq(null));
                thread_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own query instance, so two threads listing
        // different threads do not overwrite each other's parameter.
        Query<Message> query = thread_MessagesQuery.forCurrentThread();
        query.setParameter(0, threadId);
        // A copy: greenDAO answers an empty result with an immutable list, and callers add to it.
        return new ArrayList<>(query.list());
    }

}
