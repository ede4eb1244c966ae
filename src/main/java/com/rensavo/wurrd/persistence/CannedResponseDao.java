/*
 * Maps CannedResponse to the CANNED_RESPONSE table. The same column order runs through four
 * places: the Properties ordinals, the columns in createTable, the 1-based slots in bindValues and
 * the offsets in readEntity. A column change must keep all four in step. attachEntity gives each
 * entity the DAO attaches the session it needs for getOperator and its own delete, update and
 * refresh. The cached to-many query serves Operator's list of canned responses.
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
 * DAO for table CANNED_RESPONSE. Came with schema version 3.
 */
public class CannedResponseDao extends AbstractDao<CannedResponse, Long> {

    public static final String TABLENAME = "CANNED_RESPONSE";

    /**
     * Properties of entity CannedResponse.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position, and true marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ResponseSID = new Property(1, Long.class, "responseSID", false, "RESPONSE_SID");
        public final static Property Locale = new Property(2, String.class, "locale", false, "LOCALE");
        public final static Property GroupID = new Property(3, Long.class, "groupID", false, "GROUP_ID");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Response = new Property(5, String.class, "response", false, "RESPONSE");
        /**
         * long.class means this property is never null, matching OPERATOR_ID INTEGER NOT NULL.
         */
        public final static Property OperatorId = new Property(6, long.class, "operatorId", false, "OPERATOR_ID");
    };

    private DaoSession daoSession;
    /**
     * Built once on first use and reused after that; see _queryOperator_CannedResponses.
     */
    private Query<CannedResponse> operator_CannedResponsesQuery;

    public CannedResponseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing on a database that already has the
        // table, instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CANNED_RESPONSE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'RESPONSE_SID' INTEGER," +
                "'LOCALE' TEXT," +
                "'GROUP_ID' INTEGER," +
                "'TITLE' TEXT," +
                "'RESPONSE' TEXT," +
                "'OPERATOR_ID' INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CannedResponse entity) {
        // The statement is reused between entities and null fields are skipped rather than bound;
        // without this clear, a null field would keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters are 1-based, so each field binds at its property ordinal plus one;
            // _id, ordinal 0, goes to slot 1.
            stmt.bindLong(1, id);
        }

        Long responseSID = entity.getResponseSID();
        if (responseSID != null) {
            stmt.bindLong(2, responseSID);
        }

        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(3, locale);
        }

        Long groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindLong(4, groupID);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }

        String response = entity.getResponse();
        if (response != null) {
            stmt.bindString(6, response);
        }
        // Always bound, since a primitive operatorId cannot be null.
        stmt.bindLong(7, entity.getOperatorId());
    }

    @Override
    protected void attachEntity(CannedResponse entity) {
        super.attachEntity(entity);
        // Entities the DAO attaches get the session here, which enables getOperator and the
        // entity's own delete, update and refresh.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start after other columns in a joined cursor; the
        // key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CannedResponse readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull so that SQL NULL becomes Java null rather
        // than 0 or an empty value.
        CannedResponse entity = new CannedResponse(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.getLong(offset + 6)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CannedResponse entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setResponseSID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setLocale(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroupID(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setResponse(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // No null check is made, as OPERATOR_ID is declared NOT NULL.
        entity.setOperatorId(cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(CannedResponse entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id, so an inserted entity can
        // later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CannedResponse entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Allows update() and refresh() on these entities.
        return true;
    }

    /** Internal query to resolve the "cannedResponses" to-many relationship of Operator. */
    public List<CannedResponse> _queryOperator_CannedResponses(long operatorId) {
        synchronized (this) {
            if (operator_CannedResponsesQuery == null) {
                QueryBuilder<CannedResponse> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder that becomes parameter 0, so one built query
                // serves every operator.
                queryBuilder.where(Properties.OperatorId.eq(null));
                operator_CannedResponsesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy, so setting the parameter here does not
        // affect a query running on another thread.
        Query<CannedResponse> query = operator_CannedResponsesQuery.forCurrentThread();
        query.setParameter(0, operatorId);
        // A copy: greenDAO answers an empty result with an immutable list, and callers add to it.
        return new ArrayList<>(query.list());
    }

}
