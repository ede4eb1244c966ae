/*
 * Maps Server entities to rows of the SERVER table for greenDAO's AbstractDao, which calls these
 * overrides to insert, update, load and refresh servers. The Properties ordinals, the CREATE TABLE
 * column order, the bind positions in bindValues and the cursor offsets in the two readEntity
 * methods describe the same twelve columns, so they must be changed together. Apart from the key
 * and USE_POST, every column is nullable TEXT. Each field is written only when non-null and is
 * read back as null when its column is NULL. Operator rows refer to a server by its _id through
 * their SERVER_ID column.
 */
package com.rensavo.wurrd.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SERVER. The last four columns came with schema version 4.
 */
public class ServerDao extends AbstractDao<Server, Long> {

    public static final String TABLENAME = "SERVER";

    /**
     * Properties of entity Server.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key, and it maps onto _id, the INTEGER
         * PRIMARY KEY AUTOINCREMENT column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerName = new Property(1, String.class, "serverName", false, "SERVER_NAME");
        public final static Property ServerURL = new Property(2, String.class, "serverURL", false, "SERVER_URL");
        public final static Property ServerAppVersion = new Property(3, String.class, "serverAppVersion", false, "SERVER_APP_VERSION");
        public final static Property LogoURL = new Property(4, String.class, "logoURL", false, "LOGO_URL");
        public final static Property InstallationId = new Property(5, String.class, "installationId", false, "INSTALLATION_ID");
        public final static Property ApiVersion = new Property(6, String.class, "apiVersion", false, "API_VERSION");
        public final static Property InterfaceVersion = new Property(7, String.class, "interfaceVersion", false, "INTERFACE_VERSION");
        public final static Property ServerPlatform = new Property(8, String.class, "serverPlatform", false, "SERVER_PLATFORM");
        public final static Property Authapiversion = new Property(9, String.class, "authapiversion", false, "AUTHAPIVERSION");
        public final static Property Email = new Property(10, String.class, "email", false, "EMAIL");
        /**
         * UsePost is the only Boolean here; it is stored as INTEGER 1 or 0.
         */
        public final static Property UsePost = new Property(11, Boolean.class, "usePost", false, "USE_POST");
    };

    /**
     * Kept so attachEntity can hand the session to each Server it attaches.
     */
    private DaoSession daoSession;

    public ServerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS turns creation into a no-op when SERVER already exists; without it,
        // execSQL fails for an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SERVER' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'SERVER_NAME' TEXT," +
                "'SERVER_URL' TEXT," +
                "'SERVER_APP_VERSION' TEXT," +
                "'LOGO_URL' TEXT," +
                "'INSTALLATION_ID' TEXT," +
                "'API_VERSION' TEXT," +
                "'INTERFACE_VERSION' TEXT," +
                "'SERVER_PLATFORM' TEXT," +
                "'AUTHAPIVERSION' TEXT," +
                "'EMAIL' TEXT," +
                "'USE_POST' INTEGER);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Server entity) {
        // SQLite counts unbound parameters as NULL, so clearing the reused statement keeps a null
        // field from writing the previous server's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves position 1 NULL, so SQLite picks the rowid on insert;
            // updateKeyAfterInsert then copies it back into the entity.
            stmt.bindLong(1, id);
        }

        String serverName = entity.getServerName();
        if (serverName != null) {
            stmt.bindString(2, serverName);
        }

        String serverURL = entity.getServerURL();
        if (serverURL != null) {
            stmt.bindString(3, serverURL);
        }

        String serverAppVersion = entity.getServerAppVersion();
        if (serverAppVersion != null) {
            stmt.bindString(4, serverAppVersion);
        }

        String logoURL = entity.getLogoURL();
        if (logoURL != null) {
            stmt.bindString(5, logoURL);
        }

        String installationId = entity.getInstallationId();
        if (installationId != null) {
            stmt.bindString(6, installationId);
        }

        String apiVersion = entity.getApiVersion();
        if (apiVersion != null) {
            stmt.bindString(7, apiVersion);
        }

        String interfaceVersion = entity.getInterfaceVersion();
        if (interfaceVersion != null) {
            stmt.bindString(8, interfaceVersion);
        }

        String serverPlatform = entity.getServerPlatform();
        if (serverPlatform != null) {
            stmt.bindString(9, serverPlatform);
        }

        String authapiversion = entity.getAuthapiversion();
        if (authapiversion != null) {
            stmt.bindString(10, authapiversion);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(11, email);
        }

        Boolean usePost = entity.getUsePost();
        if (usePost != null) {
            // Stored as 1 for true and 0 for false; position 12 is the last column, USE_POST.
            stmt.bindLong(12, usePost ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(Server entity) {
        super.attachEntity(entity);
        // Runs after the base attach step, so servers that are loaded or inserted carry this DAO's
        // session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor; offset+0 is _id, and a NULL
        // there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Server readEntity(Cursor cursor, int offset) {
        // Arguments follow Properties order, each read at offset plus its ordinal; NULL columns
        // become null fields rather than empty strings or false.
        Server entity = new Server(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Server entity, int offset) {
        // Overwrites every field of an existing entity from the row, setting a field to null
        // wherever the row is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServerURL(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setServerAppVersion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLogoURL(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setInstallationId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setApiVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setInterfaceVersion(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setServerPlatform(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAuthapiversion(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEmail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Any nonzero stored value reads back as true, so 1 gives true and 0 gives false.
        entity.setUsePost(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Server entity, long rowId) {
        // rowId is the _id that SQLite generated; storing it lets later updates and deletes of
        // this server find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Server entity) {
        // Returns null both for a null entity and for a server not yet inserted.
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
