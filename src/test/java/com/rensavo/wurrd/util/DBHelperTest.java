/*
 * Tests DBHelper's queries, message-state updates, deletes and schema upgrade against a real
 * SQLite file under Robolectric. Before each test, freshDatabase clears the singleton and deletes
 * the file. The first DBHelper.getInstance call in a test then builds a new helper, which creates
 * the tables or upgrades an existing file. The helper methods insert rows through that helper's
 * DAO session. The tests then check DBHelper's answers against those rows.
 */
package com.rensavo.wurrd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rensavo.wurrd.persistence.DaoMaster;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.FootPrint;
import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.persistence.Thread;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private Context m_context;

    @Before
    public void freshDatabase() throws Exception {
        // The singleton would keep the previous test's database; its constructor (and so the
        // upgrade) runs only once per instance, and there is no other way to drop it.
        Field instance = DBHelper.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        m_context = RuntimeEnvironment.getApplication();
        // Deleting the file matters as much as the reset: the upgrade test writes its own
        // version-4 file here, and any other leftover file would be opened as is.
        m_context.deleteDatabase("wurrd_app.db");
    }

    /**
     * Each call goes back through getInstance, so the first call in a test is the one that
     * constructs the helper and opens, creates or upgrades the database.
     */
    private DaoSession session() {
        return DBHelper.getInstance(m_context).getDaoSession();
    }

    /**
     * Inserts with a null id so the DAO assigns one, and with loggedIn in the seventh constructor
     * argument, the only value the tests vary.
     */
    private Operator operator(Server server, boolean loggedIn) {
        Operator operator = new Operator(null, "op", "en", "Op", "op@example.test", 7L, loggedIn, null,
                null, null, null, null, null, null, null, 0L);
        operator.setServer(server);
        session().getOperatorDao().insert(operator);
        return operator;
    }

    private Thread thread(Operator operator) {
        Thread thread = new Thread();
        thread.setOperator(operator);
        session().getThreadDao().insert(thread);
        return thread;
    }

    /**
     * kind 2 and a fixed date; clientId may be null, and state is one of the MESSAGE_STATE_
     * constants.
     */
    private Message message(Thread thread, Long clientId, int state) {
        Message message = new Message(null, null, 2, new Date(0), null, "Op", "hi", state, 7L, clientId,
                thread.getId());
        session().getMessageDao().insert(message);
        return message;
    }

    /**
     * The installation id set here is what the duplicate check in
     * loggedInOperatorsAndDuplicateServers is tested against.
     */
    private Server server(String installationId) {
        Server server = new Server();
        server.setInstallationId(installationId);
        session().getServerDao().insert(server);
        return server;
    }

    @Test
    public void loggedInOperatorsAndDuplicateServers() {
        Server server = server("inst-1");
        Operator in = operator(server, true);
        operator(server, false);
        DBHelper helper = DBHelper.getInstance(m_context);

        // Two operators share one server, and only the logged-in one may come back.
        assertEquals(1, helper.getLoggedInOperators().size());
        assertEquals(in.getId(), helper.getLoggedInOperators().get(0).getId());

        // This server is never inserted. Only its installation id matches a stored row: "inst-1"
        // is reported a duplicate and "inst-2" is not.
        Server same = new Server();
        same.setInstallationId("inst-1");
        assertTrue(helper.isDuplicateServer(same));
        same.setInstallationId("inst-2");
        assertFalse(helper.isDuplicateServer(same));
    }

    @Test
    public void pendingMessageBecomesSentByClientId() {
        Thread thread = thread(operator(server("i"), true));
        Message pending = message(thread, null, Constants.MESSAGE_STATE_PENDING);
        // The sent id is set to the row's own id, and that is the id updateSentMessage is called
        // with below.
        pending.setSentMessageID(pending.getId());
        pending.update();
        DBHelper helper = DBHelper.getInstance(m_context);
        assertEquals(1, helper.getPendingMessagesForThread(thread).size());

        // An id one past the stored one matches no message, so the call fails and the message
        // stays pending.
        assertFalse(helper.updateSentMessage(pending.getId() + 1, 99L, thread));
        // 99 becomes the server id. The test then expects the message to leave the pending list
        // and to be found by that server id in state SENT.
        assertTrue(helper.updateSentMessage(pending.getId(), 99L, thread));

        assertTrue(helper.getPendingMessagesForThread(thread).isEmpty());
        assertEquals(Integer.valueOf(Constants.MESSAGE_STATE_SENT), helper.getMessageWithSID(99L, thread).getState());
    }

    @Test
    public void logoutAndDeleteThreadRemoveMessages() {
        // Each operator has its own server, so logging one out is expected to leave exactly one
        // operator, one server, one thread and one message.
        Operator leaving = operator(server("i1"), true);
        Operator staying = operator(server("i2"), true);
        message(thread(leaving), 1L, Constants.MESSAGE_STATE_SENT);
        Thread kept = thread(staying);
        message(kept, 2L, Constants.MESSAGE_STATE_SENT);
        DBHelper helper = DBHelper.getInstance(m_context);

        assertTrue(helper.logoutOperator(leaving));
        assertEquals(1, session().getOperatorDao().count());
        assertEquals(1, session().getServerDao().count());
        assertEquals(kept.getId(), session().getThreadDao().loadAll().get(0).getId());
        assertEquals(kept.getId(), (Long) session().getMessageDao().loadAll().get(0).getThreadId());
        assertEquals(1, session().getMessageDao().count());

        assertTrue(helper.deleteThread(kept));
        assertEquals(0, session().getThreadDao().count());
        assertEquals(0, session().getMessageDao().count());
    }

    @Test
    public void upgradeFromVersion4AddsFootPrints() {
        // Builds a version-4 file by hand: the current tables without FOOT_PRINT and without the
        // thread's LAST_FOOT_PRINT_ID column. The file is closed before the helper opens it.
        SQLiteDatabase db = m_context.openOrCreateDatabase("wurrd_app.db", 0, null);
        DaoMaster.createAllTables(db, false);
        db.execSQL("DROP TABLE FOOT_PRINT");
        db.execSQL("ALTER TABLE THREAD DROP COLUMN LAST_FOOT_PRINT_ID");
        db.setVersion(4);
        db.close();

        // This first session() call opens the version-4 file, so the upgrade runs here, before the
        // column and table are used.
        Thread thread = thread(operator(server("i"), true));
        thread.setLastFootPrintId(5L);
        thread.update();
        FootPrint footPrint = new FootPrint(null, 5L, "/index", new Date(0), 0L);
        footPrint.setThread(thread);
        session().getFootPrintDao().insert(footPrint);

        assertNotNull(DBHelper.getInstance(m_context).getFootPrintWithSID(5L, thread));
        // The footprint is found by its id 5, which shows the table and column were added. The
        // file is now at version 5.
        assertEquals(5, DBHelper.getInstance(m_context).getDaoMaster().getDatabase().getVersion());
    }
}
