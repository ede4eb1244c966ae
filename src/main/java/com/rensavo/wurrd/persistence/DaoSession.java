/*
 * Builds one database session over a single SQLiteDatabase with a DAO for each of six entity
 * types: servers, operators, threads, messages, canned responses and footprints. The constructor
 * copies each shared DaoConfig, gives the copy an identity scope of the requested type, builds the
 * matching DAO on it and registers that DAO under its entity class, so generic entity calls on the
 * session reach the right DAO. The copies stay in fields so clear() can empty every scope, and
 * each getter returns the one DAO built for this session.
 */
package com.rensavo.wurrd.persistence;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies; each holds the identity scope that caches loaded entities of one
     * type, and clear() reaches the scopes through these fields.
     */
    private final DaoConfig serverDaoConfig;
    private final DaoConfig operatorDaoConfig;
    private final DaoConfig threadDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig cannedResponseDaoConfig;
    private final DaoConfig footPrintDaoConfig;

    private final ServerDao serverDao;
    private final OperatorDao operatorDao;
    private final ThreadDao threadDao;
    private final MessageDao messageDao;
    private final CannedResponseDao cannedResponseDao;
    private final FootPrintDao footPrintDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the scope set up next private to this session; the map needs an entry for
        // each of the six DAO classes, or get returns null and clone throws NullPointerException.
        serverDaoConfig = daoConfigMap.get(ServerDao.class).clone();
        serverDaoConfig.initIdentityScope(type);

        operatorDaoConfig = daoConfigMap.get(OperatorDao.class).clone();
        operatorDaoConfig.initIdentityScope(type);

        threadDaoConfig = daoConfigMap.get(ThreadDao.class).clone();
        threadDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        cannedResponseDaoConfig = daoConfigMap.get(CannedResponseDao.class).clone();
        cannedResponseDaoConfig.initIdentityScope(type);

        footPrintDaoConfig = daoConfigMap.get(FootPrintDao.class).clone();
        footPrintDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is ready, since each takes its config plus this
        // session, through which entities later resolve relations.
        serverDao = new ServerDao(serverDaoConfig, this);
        operatorDao = new OperatorDao(operatorDaoConfig, this);
        threadDao = new ThreadDao(threadDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        cannedResponseDao = new CannedResponseDao(cannedResponseDaoConfig, this);
        footPrintDao = new FootPrintDao(footPrintDaoConfig, this);

        registerDao(Server.class, serverDao);
        registerDao(Operator.class, operatorDao);
        // Thread.class is this package's entity, not java.lang.Thread, because a class in the same
        // package hides the implicit java.lang import.
        registerDao(Thread.class, threadDao);
        registerDao(Message.class, messageDao);
        registerDao(CannedResponse.class, cannedResponseDao);
        registerDao(FootPrint.class, footPrintDao);
    }
    
    /**
     * Empties all six identity scopes so later loads build new objects from the rows instead of
     * returning cached ones; the DAOs stay usable.
     */
    public void clear() {
        serverDaoConfig.getIdentityScope().clear();
        operatorDaoConfig.getIdentityScope().clear();
        threadDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        cannedResponseDaoConfig.getIdentityScope().clear();
        footPrintDaoConfig.getIdentityScope().clear();
    }

    public ServerDao getServerDao() {
        return serverDao;
    }

    public OperatorDao getOperatorDao() {
        return operatorDao;
    }

    public ThreadDao getThreadDao() {
        return threadDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public CannedResponseDao getCannedResponseDao() {
        return cannedResponseDao;
    }

    public FootPrintDao getFootPrintDao() {
        return footPrintDao;
    }

}
