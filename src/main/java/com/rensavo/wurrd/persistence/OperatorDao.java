/*
 * Maps Operator entities to rows of the OPERATOR table and back for greenDAO's AbstractDao, which
 * calls these overrides when it inserts, updates, loads or refreshes operators. Four places must
 * agree: the Properties ordinals, the CREATE TABLE column order, the bind positions in bindValues
 * (ordinal plus one) and the cursor offsets in both readEntity methods. Adding or moving a column
 * means changing all four together. An operator row can point at a server through SERVER_ID, and
 * _queryServer_Operators lists the operators sharing one server id, using a query built once and
 * then reused. The DaoSession given to the constructor is kept so each entity the DAO attaches
 * receives it.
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
 * DAO for table OPERATOR. Unchanged since schema version 1.
 */
public class OperatorDao extends AbstractDao<Operator, Long> {

    /**
     * Matches the table name that createTable writes.
     */
    public static final String TABLENAME = "OPERATOR";

    /**
     * Properties of entity Operator.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key (the fourth argument), and it maps onto
         * _id, which createTable declares as INTEGER PRIMARY KEY AUTOINCREMENT.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property LocaleName = new Property(2, String.class, "localeName", false, "LOCALE_NAME");
        public final static Property CommonName = new Property(3, String.class, "commonName", false, "COMMON_NAME");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public final static Property OperatorSID = new Property(5, Long.class, "operatorSID", false, "OPERATOR_SID");
        /**
         * LoggedIn is a Boolean but is stored as INTEGER 1 or 0; see bindValues and readEntity.
         */
        public final static Property LoggedIn = new Property(6, Boolean.class, "loggedIn", false, "LOGGED_IN");
        public final static Property Avatar = new Property(7, String.class, "avatar", false, "AVATAR");
        public final static Property AccessToken = new Property(8, String.class, "accessToken", false, "ACCESS_TOKEN");
        /**
         * Dates such as AccessExpire are stored as INTEGER milliseconds since the epoch, as
         * returned by Date.getTime.
         */
        public final static Property AccessExpire = new Property(9, java.util.Date.class, "accessExpire", false, "ACCESS_EXPIRE");
        public final static Property RefreshToken = new Property(10, String.class, "refreshToken", false, "REFRESH_TOKEN");
        public final static Property RefreshExpire = new Property(11, java.util.Date.class, "refreshExpire", false, "REFRESH_EXPIRE");
        public final static Property ThreadRevision = new Property(12, Long.class, "threadRevision", false, "THREAD_REVISION");
        public final static Property NotificationID = new Property(13, String.class, "notificationID", false, "NOTIFICATION_ID");
        public final static Property Status = new Property(14, String.class, "status", false, "STATUS");
        /**
         * ServerId is the column that _queryServer_Operators filters on.
         */
        public final static Property ServerId = new Property(15, Long.class, "serverId", false, "SERVER_ID");
    };

    /**
     * Kept for attachEntity, which hands it to each entity this DAO attaches.
     */
    private DaoSession daoSession;
    /**
     * Built lazily on the first call to _queryServer_Operators and then shared by all later calls.
     */
    private Query<Operator> server_OperatorsQuery;

    public OperatorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'OPERATOR' (...),
        // so running it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'OPERATOR' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'USERNAME' TEXT," +
                "'LOCALE_NAME' TEXT," +
                "'COMMON_NAME' TEXT," +
                "'EMAIL' TEXT," +
                "'OPERATOR_SID' INTEGER," +
                "'LOGGED_IN' INTEGER," +
                "'AVATAR' TEXT," +
                "'ACCESS_TOKEN' TEXT," +
                "'ACCESS_EXPIRE' INTEGER," +
                "'REFRESH_TOKEN' TEXT," +
                "'REFRESH_EXPIRE' INTEGER," +
                "'THREAD_REVISION' INTEGER," +
                "'NOTIFICATION_ID' TEXT," +
                "'STATUS' TEXT," +
                "'SERVER_ID' INTEGER);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Operator entity) {
        // The statement object is reused between entities, and SQLite treats a parameter left
        // unbound as NULL. Clearing first makes every null field below write NULL instead of the
        // previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // When id is null, position 1 stays NULL and SQLite assigns the next rowid on insert;
            // updateKeyAfterInsert then copies that rowid into the entity.
            stmt.bindLong(1, id);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        String localeName = entity.getLocaleName();
        if (localeName != null) {
            stmt.bindString(3, localeName);
        }

        String commonName = entity.getCommonName();
        if (commonName != null) {
            stmt.bindString(4, commonName);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(5, email);
        }

        Long operatorSID = entity.getOperatorSID();
        if (operatorSID != null) {
            stmt.bindLong(6, operatorSID);
        }

        Boolean loggedIn = entity.getLoggedIn();
        if (loggedIn != null) {
            // true binds 1 and false binds 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(7, loggedIn ? 1L: 0L);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(8, avatar);
        }

        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(9, accessToken);
        }

        java.util.Date accessExpire = entity.getAccessExpire();
        if (accessExpire != null) {
            // A Date is bound as its millisecond value; for example, a Date whose getTime() is
            // 1500 is stored as 1500 and read back as new Date(1500).
            stmt.bindLong(10, accessExpire.getTime());
        }

        String refreshToken = entity.getRefreshToken();
        if (refreshToken != null) {
            stmt.bindString(11, refreshToken);
        }

        java.util.Date refreshExpire = entity.getRefreshExpire();
        if (refreshExpire != null) {
            stmt.bindLong(12, refreshExpire.getTime());
        }

        Long threadRevision = entity.getThreadRevision();
        if (threadRevision != null) {
            stmt.bindLong(13, threadRevision);
        }

        String notificationID = entity.getNotificationID();
        if (notificationID != null) {
            stmt.bindString(14, notificationID);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(15, status);
        }

        Long serverId = entity.getServerId();
        if (serverId != null) {
            // Position 16 is the last column, SERVER_ID, matching ordinal 15 in Properties.
            stmt.bindLong(16, serverId);
        }
    }

    @Override
    protected void attachEntity(Operator entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, so each operator loaded or inserted
        // through this DAO carries the session the DAO was built with.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this table's first column in the cursor, 0 for a plain query on
        // OPERATOR. Column offset+0 is _id, and a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Operator readEntity(Cursor cursor, int offset) {
        // Each constructor argument is read at offset plus its Properties ordinal, and a NULL
        // column becomes a null field rather than 0 or false.
        Operator entity = new Operator(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0,
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)),
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)),
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12),
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13),
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14),
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Operator entity, int offset) {
        // Uses the same column mapping as the constructor-based readEntity, but fills an existing
        // entity in place. Every field is overwritten, including those the row leaves NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocaleName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCommonName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOperatorSID(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setLoggedIn(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setAvatar(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAccessToken(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAccessExpire(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setRefreshToken(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRefreshExpire(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setThreadRevision(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setNotificationID(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStatus(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setServerId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
    }

    @Override
    protected Long updateKeyAfterInsert(Operator entity, long rowId) {
        // rowId is the value SQLite assigned to _id; writing it back lets later updates and
        // deletes of this entity find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Operator entity) {
        // Returns null both for a null entity and for one not yet inserted.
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

    /** Internal query to resolve the "operators" to-many relationship of Server. */
    public List<Operator> _queryServer_Operators(Long serverId) {
        // Creation is synchronized so that two threads calling at once build only one shared
        // query.
        synchronized (this) {
            if (server_OperatorsQuery == null) {
                QueryBuilder<Operator> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in the SERVER_ID = ? condition; the real
                // server id is set on each call.
                queryBuilder.where(Properties.ServerId.eq(null));
                server_OperatorsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own instance of the shared query, so setting the
        // parameter here does not change the value another thread is using.
        Query<Operator> query = server_OperatorsQuery.forCurrentThread();
        // With serverId 7, the query returns the operators whose SERVER_ID column holds 7.
        query.setParameter(0, serverId);
        // A copy: greenDAO answers an empty result with an immutable list, and callers add to it.
        return new ArrayList<>(query.list());
    }

}
