/*
 * Sets up the greenDAO schema: it creates the six entity tables, opens the database at version 5
 * and hands out sessions. OpenHelper builds the tables when the database is first created. The
 * constructor registers each DAO class against the open database, and both newSession methods
 * build a DaoSession from that registry, so the master must exist before any session.
 */
package com.rensavo.wurrd.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 5): knows all DAOs. Upgrades from older versions are left to the
 * OpenHelper subclass.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper and to the master, so raising it makes Android route
     * existing databases to the upgrade handling that a concrete OpenHelper subclass has to
     * supply.
     */
    public static final int SCHEMA_VERSION = 5;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ServerDao.createTable(db, ifNotExists);
        OperatorDao.createTable(db, ifNotExists);
        ThreadDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        CannedResponseDao.createTable(db, ifNotExists);
        FootPrintDao.createTable(db, ifNotExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ifNotExists is false here because onCreate only runs on a database that has no
            // tables yet.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ServerDao.class);
        registerDaoClass(OperatorDao.class);
        registerDaoClass(ThreadDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(CannedResponseDao.class);
        registerDaoClass(FootPrintDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
