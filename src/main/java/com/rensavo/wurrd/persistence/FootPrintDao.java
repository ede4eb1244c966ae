/*
 * Maps FootPrint entities to rows of the FOOT_PRINT table for greenDAO. createTable defines the
 * five columns. bindValues writes an entity into a statement, and the two readEntity methods read
 * one back from a cursor; both depend on the column order fixed by Properties. Entities passing
 * through the DAO are attached to its DaoSession, so their relation getters and their delete,
 * update and refresh methods work. _queryThread_Footprints lists the footprints of one thread
 * through a query that is built once and reused.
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
 * DAO for table FOOT_PRINT. Came with schema version 5.
 */
public class FootPrintDao extends AbstractDao<FootPrint, Long> {

    public static final String TABLENAME = "FOOT_PRINT";

    /**
     * Properties of entity FootPrint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column position: it is the cursor offset in
         * readEntity, and that position plus one is the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FootPrintSID = new Property(1, Long.class, "footPrintSID", false, "FOOT_PRINT_SID");
        public final static Property Page = new Property(2, String.class, "page", false, "PAGE");
        public final static Property Time = new Property(3, java.util.Date.class, "time", false, "TIME");
        public final static Property ThreadId = new Property(4, long.class, "threadId", false, "THREAD_ID");
    };

    private DaoSession daoSession;
    private Query<FootPrint> thread_FootprintsQuery;

    public FootPrintDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS lets table creation run on a database that already holds this table
        // without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FOOT_PRINT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'FOOT_PRINT_SID' INTEGER," +
                "'PAGE' TEXT," +
                "'TIME' INTEGER," +
                "'THREAD_ID' INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FootPrint entity) {
        // Clearing comes first because a null field is skipped below, and a reused statement would
        // otherwise keep the previous entity's value instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the key unbound, so SQLite picks a new row id on insert, and
        // updateKeyAfterInsert then copies it into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long footPrintSID = entity.getFootPrintSID();
        if (footPrintSID != null) {
            stmt.bindLong(2, footPrintSID);
        }

        String page = entity.getPage();
        if (page != null) {
            stmt.bindString(3, page);
        }

        java.util.Date time = entity.getTime();
        if (time != null) {
            // Dates are stored as epoch milliseconds: a Date of 1500 ms is stored as 1500 and read
            // back as new Date(1500).
            stmt.bindLong(4, time.getTime());
        }
        // No null check is needed because threadId is a primitive and the column is NOT NULL.
        stmt.bindLong(5, entity.getThreadId());
    }

    @Override
    protected void attachEntity(FootPrint entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FootPrint readEntity(Cursor cursor, int offset) {
        // offset lets the entity's columns start later in a joined cursor. SQL NULL becomes Java
        // null for every column except THREAD_ID, which cannot hold NULL.
        FootPrint entity = new FootPrint(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)),
            cursor.getLong(offset + 4)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FootPrint entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFootPrintSID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setThreadId(cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(FootPrint entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FootPrint entity) {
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

    /** Internal query to resolve the "footprints" to-many relationship of Thread. */
    public List<FootPrint> _queryThread_Footprints(long threadId) {
        // The lock only guards building the shared query once. forCurrentThread then gives each
        // caller's thread its own instance, so setParameter does not disturb other threads.
        synchronized (this) {
            if (thread_FootprintsQuery == null) {
                QueryBuilder<FootPrint> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ThreadId.eq(null));
                thread_FootprintsQuery = queryBuilder.build();
            }
        }
        Query<FootPrint> query = thread_FootprintsQuery.forCurrentThread();
        query.setParameter(0, threadId);
        // A copy: greenDAO answers an empty result with an immutable list, and callers add to it.
        return new ArrayList<>(query.list());
    }

}
