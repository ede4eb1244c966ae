package com.rensavo.wurrd.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rensavo.wurrd.persistence.CannedResponse;
import com.rensavo.wurrd.persistence.CannedResponseDao;
import com.rensavo.wurrd.persistence.DaoMaster;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.FootPrint;
import com.rensavo.wurrd.persistence.FootPrintDao;
import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.persistence.MessageDao;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.OperatorDao;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.persistence.ServerDao;
import com.rensavo.wurrd.persistence.ThreadDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

// This class wraps the GreenDao DaoMaster and DaoSession classes, and provides some convenience methods for
// doing common queries.

public class DBHelper {

    private static final String DATABASE_NAME = "wurrd_app.db";

    private static DBHelper s_instance;

    private Context m_context;
    private DaoMaster m_daoMaster;
    private DaoSession m_daoSession;

    public static synchronized DBHelper getInstance(Context context) {

        // Lazily creates the single instance; synchronized, so two threads calling this at once
        // share one helper.
        if (s_instance == null) {
            s_instance = new DBHelper(context);
        }

        return s_instance;

    }

    /**
     * Holds the application context rather than the caller's so the singleton does not keep an
     * Activity alive.
     */
    private DBHelper(Context context) {

        m_context = context.getApplicationContext();

        // Set up the DaoMaster to hold database.  Here we have an OpenHelper instance that has a specialized onUpgrade
        // method that will add the given table and column.
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(m_context, DATABASE_NAME, null) {

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                // Upgrade to version 2 will add a draft message field to the THREAD table.
                if (oldVersion < 2) {

                    db.execSQL("ALTER TABLE THREAD ADD " + ThreadDao.Properties.DraftMessage.columnName + " TEXT" );

                }

                // Upgrade to version 3 will add locale and group_id to THREAD, and add
                // the CANNED RESPONSE table
                if (oldVersion < 3) {

                    db.execSQL("ALTER TABLE THREAD ADD " + ThreadDao.Properties.Locale.columnName + " TEXT" );
                    db.execSQL("ALTER TABLE THREAD ADD " + ThreadDao.Properties.GroupID.columnName + " INTEGER" );

                    // This statement must match the schema DaoMaster creates for CANNED_RESPONSE
                    // on a fresh install, or upgraded and new databases will differ.
                    db.execSQL("CREATE TABLE 'CANNED_RESPONSE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'RESPONSE_SID' INTEGER,'LOCALE' TEXT,'GROUP_ID' INTEGER,'TITLE' TEXT,'RESPONSE' TEXT,'OPERATOR_ID' INTEGER NOT NULL );");

                }

                // Upgrade to version 4 will add server platform, auth API version, email and use-post columns to SERVER
                if (oldVersion < 4) {

                    db.execSQL("ALTER TABLE SERVER ADD " + ServerDao.Properties.ServerPlatform.columnName + " TEXT");
                    db.execSQL("ALTER TABLE SERVER ADD " + ServerDao.Properties.Authapiversion.columnName + " TEXT");
                    db.execSQL("ALTER TABLE SERVER ADD " + ServerDao.Properties.Email.columnName + " TEXT");
                    db.execSQL("ALTER TABLE SERVER ADD " + ServerDao.Properties.UsePost.columnName + " INTEGER");

                }

                // Upgrade to version 5 will add footprint table
                if (oldVersion < 5) {

                    // Must match the generated FOOT_PRINT schema for fresh installs, like the
                    // canned response table above.
                    db.execSQL("CREATE TABLE 'FOOT_PRINT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FOOT_PRINT_SID' INTEGER,'PAGE' TEXT,'TIME' INTEGER,'THREAD_ID' INTEGER NOT NULL );");
                    db.execSQL("ALTER TABLE THREAD ADD " + ThreadDao.Properties.LastFootPrintId.columnName + " TEXT" );

                }

            }

        };

        // Opening the writable database here triggers onCreate or onUpgrade on first use, so the
        // schema is current before any session is handed out.
        SQLiteDatabase db = helper.getWritableDatabase();

        m_daoMaster = new DaoMaster(db);
        m_daoSession = m_daoMaster.newSession();

    }

    public DaoMaster getDaoMaster() {
        return m_daoMaster;
    }

    public DaoSession getDaoSession() {
        return m_daoSession;
    }

    // Helper method to return a list of logged in operators
    public List<Operator> getLoggedInOperators() {

        // An empty result yields an empty list; the null check keeps callers free of null
        // handling.
        List<Operator> loggedInOperators = m_daoSession.getOperatorDao().queryBuilder().where(OperatorDao.Properties.LoggedIn.eq(true)).list();
        if (loggedInOperators == null) loggedInOperators = new ArrayList<>();

        return loggedInOperators;

    }

    // Helper method to return a list of active threads for a given operator.
    public List<com.rensavo.wurrd.persistence.Thread> getActiveThreadsForOperator(Operator theOperator) {

        // Despite the name, this returns every thread owned by the operator, whatever its state.
        List<com.rensavo.wurrd.persistence.Thread> activeThreads = m_daoSession.getThreadDao().queryBuilder().where(ThreadDao.Properties.OperatorId.eq(theOperator.getId())).list();

        if (activeThreads == null) activeThreads = new ArrayList<>();

        return activeThreads;

    }

    // Helper method to return a message with a given SID and in a given thread
    public Message getMessageWithSID(Long messageSID, com.rensavo.wurrd.persistence.Thread thread) {

        // unique() throws if more than one message shares this SID in the thread, and returns null
        // when none matches.
        return m_daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.MessageSID.eq(messageSID),MessageDao.Properties.ThreadId.eq(thread.getId())).unique();

    }

    // Helper method to return a footprint with a given SID and in a given thread
    public FootPrint getFootPrintWithSID(Long footPrintSID, com.rensavo.wurrd.persistence.Thread thread) {

        return m_daoSession.getFootPrintDao().queryBuilder()
                .where(FootPrintDao.Properties.FootPrintSID.eq(footPrintSID),FootPrintDao.Properties.ThreadId.eq(thread.getId())).unique();

    }

    // Helper method to get last user message in a thread
    public Message getLastUserMessageForThread(com.rensavo.wurrd.persistence.Thread thread) {

        // A cached last message on the thread wins; otherwise the message with the highest SID is
        // read, which need not be a user message.
        if (thread.getLastMessage() != null) return thread.getLastMessage();

        return m_daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.ThreadId.eq(thread.getId())).orderDesc(MessageDao.Properties.MessageSID).limit(1).unique();

    }

    // Helper method to get messages in a thread in pending state
    public List<Message> getPendingMessagesForThread(com.rensavo.wurrd.persistence.Thread thread) {

        List<Message> messageList = m_daoSession.getMessageDao().queryBuilder().where(
                MessageDao.Properties.ThreadId.eq(thread.getId()),
                MessageDao.Properties.State.eq(Constants.MESSAGE_STATE_PENDING)).list();

        if (messageList == null) messageList = new ArrayList<Message>();
        return messageList;

    }

    // Helper method to update the message SID of a "sent" message once the SID has been received from the server.
    public boolean updateSentMessage(Long sentMessageID, Long messageSID, com.rensavo.wurrd.persistence.Thread thread) {

        // Messages are matched by the locally assigned sent ID; a null ID cannot match, so false
        // is returned before querying.
        if (sentMessageID == null) return false;

        MessageDao messageDao = m_daoSession.getMessageDao();
        Message message = messageDao.queryBuilder().where(MessageDao.Properties.SentMessageID.eq(sentMessageID), MessageDao.Properties.ThreadId.eq(thread.getId())).limit(1).unique();
        if (message == null) return false;

        message.setMessageSID(messageSID);
        // Marking the message sent removes it from getPendingMessagesForThread results.
        message.setState(Constants.MESSAGE_STATE_SENT);
        messageDao.update(message);

        return true;

    }

    /* This includes the following steps:
            - remove the operator
            - remove any active threads for operator
            - remove any server info stored the first time this operator logged in
    */
    public boolean logoutOperator(Operator theOperator) {

        // A null operator counts as already logged out.
        if (theOperator == null) return true;

        // The logged-in flag is updated outside the transaction, so it stays false even if the
        // deletions below roll back.
        theOperator.setLoggedIn(false);
        theOperator.update();

        SQLiteDatabase db = m_daoSession.getDatabase();
        db.beginTransaction();
        try {

            QueryBuilder<com.rensavo.wurrd.persistence.Thread> threadQB =
                    m_daoSession.getThreadDao().queryBuilder().where(
                            ThreadDao.Properties.OperatorId.eq(theOperator.getId()));

            List<Long> threadIds = new ArrayList<>();
            for (com.rensavo.wurrd.persistence.Thread thread : threadQB.list()) {
                threadIds.add(thread.getId());
            }

            QueryBuilder<Message> messageQB =
                    m_daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.ThreadId.in(threadIds));

            // Query for this operator's canned responses (built but not executed)
            QueryBuilder<CannedResponse> cannedResponseQB =
                    m_daoSession.getCannedResponseDao().queryBuilder().where(CannedResponseDao.Properties.OperatorId.eq(theOperator.getId()));
            // TODO: check and ensure canned responses are the same for all operators on a server first before removing

            messageQB.buildDelete().executeDeleteWithoutDetachingEntities();
            // Messages are removed before their threads so no message is left pointing at a
            // deleted thread. Entities already loaded in the session stay cached and are not
            // detached.
            threadQB.buildDelete().executeDeleteWithoutDetachingEntities();

            // Remove any server data
            Server server = theOperator.getServer();
            // The count is taken before this operator is deleted, so a value of 1 means this
            // operator was the server's last one.
            int numOps = server.getOperators().size();

            theOperator.delete();

            if (numOps == 1) {
                server.delete(); // remove this server from the database as it is the last operator
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
            // back every deletion.
            return false;
        } finally {
            db.endTransaction();
        }

        return true;

    }

    // Helper method for getting all threads with unread messages
    public List<com.rensavo.wurrd.persistence.Thread> getThreadsWithUnreadMessages() {

        // Closed and left threads are excluded even when they still carry an unread flag.
        List<com.rensavo.wurrd.persistence.Thread> threadList =
                m_daoSession.getThreadDao().queryBuilder().where(ThreadDao.Properties.State.notEq(Constants.CHAT_STATE_CLOSED),
                        ThreadDao.Properties.State.notEq(Constants.CHAT_STATE_LEFT),
                        ThreadDao.Properties.HasUnreadMessage.eq(true)).list();

        if (threadList == null) threadList = new ArrayList<com.rensavo.wurrd.persistence.Thread>();

        return threadList;

    }

    // This method checks whether a supplied new server is a duplicate of one already in the database (based on installation ID).
    public boolean isDuplicateServer(Server newServer) {

        // Servers are identified by installation ID, so one installation registered under two URLs
        // still counts as a duplicate.
        List<Server> servers = m_daoSession.getServerDao().queryBuilder().where(ServerDao.Properties.InstallationId.eq(newServer.getInstallationId())).list();
        return (servers != null && servers.size() > 0);

    }

    /**
     * Deletes a thread and its messages together; on any exception both are rolled back and false
     * is returned.
     */
    public boolean deleteThread(com.rensavo.wurrd.persistence.Thread thread) {

        SQLiteDatabase db = m_daoSession.getDatabase();
        db.beginTransaction();
        try {

            QueryBuilder<Message> messageQB = m_daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.ThreadId.eq(thread.getId()));
            messageQB.buildDelete().executeDeleteWithoutDetachingEntities();

            thread.delete();

            db.setTransactionSuccessful();

        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }

        return true;

    }
}
