/*
 * Robolectric tests that drive the chat screen against a stub chat server reached through AppHost.
 * Each test builds an AppHost for one server dialect, registers a provider, and opens or assigns
 * threads on the stub. It then waits with settle until the local database or the screen reaches
 * the expected state, clicks views, and checks hints, dialogs, stored message rows and the stub's
 * own thread state. openChat reads the first active thread, so a test first waits until the polled
 * thread is stored.
 */
package com.rensavo.wurrd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.activities.ChatMessageActivity;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.ThreadManagerGlobal;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.persistence.MessageDao;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.NetworkingUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageFragmentTest {
    /**
     * Created by each test with its dialect, and closed by tearDown after each test.
     */
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    /** Opens the chat screen of the first thread in the chat history. */
    private ActivityController<ChatMessageActivity> openChat() {
        // Takes index 0 of the active threads, so the thread must already be stored locally when
        // this runs.
        String key = ThreadManagerGlobal.getInstance(m_host.context).getActiveThreads().get(0).getKey();
        // setup() takes the activity through create, start and resume, and settle then lets the
        // screen's pending work finish.
        ActivityController<ChatMessageActivity> chat = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent().putExtra(ChatMessageActivity.CHAT_THREAD_KEY, key)).setup();
        m_host.settle();
        return chat;
    }

    private static AlertDialog latestDialog() {
        // May return null before any dialog has been shown, which is why the take-over wait checks
        // for null first; the cast expects a support-library AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String hint(AppCompatActivity chat) {
        // String.valueOf turns an absent hint into "null", so the isEmpty checks pass only for a
        // hint that is set to empty text.
        return String.valueOf(((EditText) chat.findViewById(R.id.messageBox)).getHint());
    }

    private static String subtitle(AppCompatActivity chat) {
        return String.valueOf(chat.getSupportActionBar().getSubtitle());
    }

    @Test
    public void takesOverChatsSendsCannedResponseShowsTypingAndCloses() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, false);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, true);
        // The returned id is the stub's thread id, which later calls use with assignThread,
        // getThread and visitorSays.
        long id = m_host.chat.openThread("Vera", "Hi, I need help", "http://shop.test/cart");
        m_host.chat.assignThread(id, "bob");
        DaoSession dao = DBHelper.getInstance(m_host.context).getDaoSession();
        // Waits until the visitor's opening message and one footprint record are stored, before
        // the screen is opened.
        m_host.settle(() -> dao.getMessageDao().count() == 1 && dao.getFootPrintDao().count() == 1, 20000);

        ActivityController<ChatMessageActivity> screen = openChat();
        AppCompatActivity chat = screen.get();
        assertEquals("Vera", chat.getTitle().toString());
        assertTrue(AppHost.texts(chat).containsAll(Arrays.asList("Hi, I need help", "http://shop.test/cart")));
        // The thread is served by "bob" rather than the operator addServer logged in, so the box
        // shows the other-operator hint.
        assertEquals(chat.getString(R.string.hint_other_operator), hint(chat));

        chat.findViewById(R.id.fab).performClick();
        m_host.settle(() -> latestDialog() != null && latestDialog().isShowing(), 10000);
        // Confirms the take-over; success shows as agent id 1 on the stub and as an emptied hint.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The taken thread's new agent comes with the next poll
        m_host.settle(() -> m_host.chat.getThread(id).agentid == 1 && hint(chat).isEmpty(), 20000);
        // Once the chat is taken, the take-over button is hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.fab).getVisibility());

        chat.findViewById(R.id.cannedMsgButton).performClick();
        m_host.settle();
        // Picking the first canned response fills the message box, which the next assertion
        // checks.
        latestDialog().getListView().performItemClick(null, 0, 0);
        EditText box = (EditText) chat.findViewById(R.id.messageBox);
        assertEquals("Hello! How can I help you?", box.getText().toString());
        chat.findViewById(R.id.sendButton).performClick();
        // unique() expects at most one row of type 2, the operator's outgoing message sent just
        // above.
        Message sent = dao.getMessageDao().queryBuilder().where(MessageDao.Properties.Type.eq(2)).unique();
        // Right after the click the row is pending and has no server id, because the post
        // completes asynchronously.
        assertEquals(Constants.MESSAGE_STATE_PENDING, (int) sent.getState());
        assertNull(sent.getMessageSID());
        // The stub then holds two messages: the visitor's opening message and the canned response.
        m_host.settle(() -> m_host.chat.getThread(id).messages.size() == 2, 10000);
        long serverId = m_host.chat.getThread(id).messages.get(1).id;
        // Reloads the row by its local id until it carries the id that the stub gave the message.
        m_host.settle(() -> Long.valueOf(serverId).equals(dao.getMessageDao().load(sent.getId()).getMessageSID()), 10000);
        assertEquals(Constants.MESSAGE_STATE_SENT, (int) sent.getState());

        m_host.chat.visitorSays(id, "Thanks!");
        m_host.chat.setVisitorTyping(id, true);
        m_host.settle(() -> chat.getString(R.string.typing).equals(subtitle(chat)), 10000);
        // Paused and resumed while it shows, the subtitle still clears once the visitor stops typing
        screen.pause().resume();
        m_host.chat.setVisitorTyping(id, false);
        m_host.settle(() -> subtitle(chat).isEmpty(), 10000);
        m_host.settle(() -> AppHost.texts(chat).contains("Thanks!"), 20000);
        // The sent message appears once, not again as a copy when the poll brings it back.
        assertEquals(1, Collections.frequency(AppHost.texts(chat), "Hello! How can I help you?"));

        // New messages come on a web-access pool thread. The UI thread, held where it hands the
        // response to the pool until the message is stored, sees the list unchanged; it refills it after.
        ListAdapter rows = ((AbsListView) chat.findViewById(android.R.id.list)).getAdapter();
        // Row count before the held delivery, compared below with the count read while the UI
        // thread is held.
        int shown = rows.getCount();
        // A one-slot array so the listener lambda can write it; -1 marks that nothing has been
        // captured yet.
        int[] rowsWhileHeld = {-1};
        NetworkingUtil.getInstance(m_host.context).getRequestQueue().addRequestFinishedListener(request -> {
            // Only the first finished request whose URL contains updatemessages, and for which
            // heldUntil reports true, records the count.
            if (rowsWhileHeld[0] < 0 && request.getUrl().contains("updatemessages") && AppHost.heldUntil(() ->
                    dao.getMessageDao().queryBuilder().where(MessageDao.Properties.Message.eq("Still there?")).count() == 1)) {
                rowsWhileHeld[0] = rows.getCount();
            }
        });
        m_host.chat.visitorSays(id, "Still there?");
        m_host.settle(() -> rowsWhileHeld[0] >= 0, 20000);
        assertEquals(shown, rowsWhileHeld[0]);
        m_host.settle(() -> AppHost.texts(chat).contains("Still there?"), 10000);

        // With no agent named for the chat, its box is closed as another operator's, until it has one again
        m_host.chat.dropAgent(id);
        // After dropAgent the hint returns to the other-operator text, and it clears again once
        // "admin" is assigned.
        m_host.settle(() -> hint(chat).equals(chat.getString(R.string.hint_other_operator)), 20000);
        m_host.chat.assignThread(id, "admin");
        m_host.settle(() -> hint(chat).isEmpty(), 20000);

        // Closing through the menu needs the confirmation dialog's positive button; the stub
        // thread's state then reads 3 and the box shows the closed-session hint.
        shadowOf(chat).clickMenuItem(R.id.action_close_chat);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_host.settle(() -> m_host.chat.getThread(id).state == 3 && hint(chat).equals(chat.getString(R.string.hint_closed_session)), 10000);

        m_host.setOnline(provider, false);
        // With the provider offline, a newly opened screen for the same thread shows the
        // operator-offline hint.
        assertEquals(chat.getString(R.string.hint_operator_offline), hint(openChat().get()));
    }

    @Test
    public void takeOverIsRefusedWhenTheServerSaysItCannotBeTaken() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // Logs in as "bob"; the provider is then read from ChatProviderManager because this
        // overload's result is not used.
        m_host.addServer(m_host.chat.getURL(), "bob", "bob123");
        ChatProvider provider = ChatProviderManager.getInstance(m_host.context).getProviders().get(0);
        m_host.setOnline(provider, true);
        long id = m_host.chat.openThread("Vera", "Hello", null);
        // Assigning "admin" makes the take-over dialog name "Alice Admin" as the serving operator.
        m_host.chat.assignThread(id, "admin");
        m_host.settle(() -> DBHelper.getInstance(m_host.context).getDaoSession().getMessageDao().count() == 1, 20000);

        AppCompatActivity chat = openChat().get();
        chat.findViewById(R.id.fab).performClick();
        m_host.settle(() -> latestDialog() != null, 10000);
        assertEquals("Alice Admin is serving this chat. Take it over?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub refuses the take-over, so the dialog switches to the cannot-take-over text, the
        // agent id stays 1 and the button stays visible.
        m_host.settle(() -> chat.getString(R.string.alert_cannot_takeover).equals(message(latestDialog())), 10000);
        assertEquals(Long.valueOf(1), m_host.chat.getThread(id).agentid);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.fab).getVisibility());

        // A message of an operator the server no longer has comes with no operator id; it is
        // stored, and the chat shows it as another operator's
        m_host.chat.formerOperatorSays(id, "Dora", "I looked into it");
        MessageDao messages = DBHelper.getInstance(m_host.context).getDaoSession().getMessageDao();
        m_host.settle(() -> messages.queryBuilder().where(MessageDao.Properties.Message.eq("I looked into it")).count() == 1, 20000);
        // The shown text has the form "message - name", here with the name the stub sent.
        assertTrue(AppHost.texts(openChat().get()).contains("I looked into it - Dora"));
    }

    @Test
    public void threadThatIsGoneFinishesTheScreen() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // As from the notification of a chat deleted since; the system runs no more of a screen
        // that finishes in onCreate
        AppCompatActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent().putExtra(ChatMessageActivity.CHAT_THREAD_KEY, "gone")).create().get();
        assertTrue(chat.isFinishing());
    }
}
