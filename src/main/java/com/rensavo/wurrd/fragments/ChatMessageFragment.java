/*
 * Shows the messages of one chat thread and lets the operator reply, insert canned responses,
 * start or take over the chat, and close it. The fragment does not send any of these requests
 * itself: it asks the host activity through OnChatMessageInteractionListener and then refreshes
 * its views from the completion callbacks. onCreate looks the thread up by the intent key,
 * onAttach binds PollingService, and onResume subscribes to the thread's message events and starts
 * a ping loop every two seconds. onPause saves any draft and stops both. The thread state and the
 * provider's online status decide what updateOptionsMenu and updateMessageBoxState show, and both
 * post their view changes to the UI thread.
 */
package com.rensavo.wurrd.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.ServerWebAccess;
import com.rensavo.wurrd.core.ThreadManagerGlobal;
import com.rensavo.wurrd.core.ThreadManagerLocal;
import com.rensavo.wurrd.core.WurrdNotificationManager;
import com.rensavo.wurrd.databinding.PingThreadResponse;
import com.rensavo.wurrd.interfaces.MessageBubbleContent;
import com.rensavo.wurrd.listadapters.MessageListAdapter;
import com.rensavo.wurrd.services.PollingService;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.OnActionCompleteListener;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Fragment to show and interact with messages in a chat thread.
 * Activities that present this fragment should implement the
 * {@link OnChatMessageInteractionListener} interface.
 */
@SuppressWarnings({"FieldCanBeLocal","ConstantConditions"})
public class ChatMessageFragment extends Fragment implements ThreadManagerLocal.OnThreadMessageListener {
    // Host activity cast in onAttach and cleared in onDetach; every asynchronous callback checks
    // it for null before using it.
    private OnChatMessageInteractionListener m_listener;

    // Thread shown by this fragment, resolved once in onCreate from the intent key and shared by
    // every method below.
    private com.rensavo.wurrd.persistence.Thread m_currentThread;
    private ChatProvider m_chatProvider;

    // Owned by m_listAdapter, which was built around this same instance, so it is only ever
    // cleared and refilled, never reassigned.
    private List<MessageBubbleContent> m_messageList;
    private MessageListAdapter m_listAdapter;

    private AbsListView m_listView;
    private EditText m_messageBox;
    private ImageButton m_sendBtn;
    private ImageButton m_cannedMsgBtn;
    // Shared click handler that starts a chat without take-over, given to the activity's floating
    // action button whenever taking over is allowed.
    private View.OnClickListener m_initiateFABOnClickListener;
    private MenuItem m_closeChatMI;

    // Handler made on the thread running onCreate; it drives the ping loop through
    // m_pingThreadRunnable while m_pingThreadRun is true.
    private Handler m_handler;
    private Runnable m_pingThreadRunnable;
    private boolean m_pingThreadRun;

    // Canned responses copied into an array for the dialog's item list; when it is empty,
    // showCannedMsgButton keeps the button hidden.
    private String[] m_cannedResponses;

    // Null until onServiceConnected runs and again after onServiceDisconnected, so every use
    // checks for null first.
    protected PollingService.PollingServiceBinder m_pollingServiceBinder;
    // Whether bindService accepted the request, so that doUnbindService only undoes a binding that
    // was actually made.
    private boolean m_isBound;
    // True only between onResume and onPause; it decides whether a late service connection should
    // still report that the thread is being viewed.
    private boolean m_isDisplayed;
    private Logger m_logger;

    public ChatMessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread key comes from the host activity's intent extras under the key
        // "chat.thread.key", not from this fragment's arguments.
        String threadKey = getActivity().getIntent().getExtras().getString("chat.thread.key");
        m_currentThread = ThreadManagerGlobal.getInstance(getActivity()).getThreadForKey(threadKey);
        // With no matching thread, the listener is told (the activity finishes) and the rest of
        // setup is skipped. The lifecycle methods below from onResume on then assume these fields
        // are set.
        if (m_currentThread == null) {
            if (null != m_listener) {
                m_listener.onCurrentThreadNotSet();
            }
        }
        else {
            // The provider is chosen by the key of the thread's operator, so every ping,
            // subscription and online check below goes to that operator's provider.
            m_chatProvider = ChatProviderManager.getInstance(getActivity()).getProviderByKey(m_currentThread.getOperator().getKey());
            m_messageList = new ArrayList<>();
            m_listAdapter = new MessageListAdapter(getActivity(), R.layout.list_item_chat_bubble, m_messageList, m_chatProvider);
            // Created once so that the menu path and the floating action button path both hand the
            // activity the same listener.
            m_initiateFABOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChat(false);
                }
            };

            setHasOptionsMenu(true);

            m_handler = new Handler();
            m_pingThreadRun = false;
            // Passes only the user-typing flag of a successful ping to the activity; when a ping
            // fails, the last typing state shown stays as it is.
            final OnActionCompleteListener pingCompleteListener = new OnActionCompleteListener() {
                @Override
                public void onActionComplete(boolean isSuccessful, Map<String, Object> returnObjects) {
                    if (isSuccessful && m_listener != null) {
                        PingThreadResponse ptResponse = (PingThreadResponse)returnObjects.get("swa.ping.thread.response.key");
                        m_listener.onSetUserTyping(ptResponse.getUsertyping());
                    }
                }
            };
            // Posts itself again after each ping as long as m_pingThreadRun is true. Clearing the
            // flag and removing pending callbacks in onPause together end the loop.
            m_pingThreadRunnable = new Runnable() {
                @Override
                public void run() {
                    if (m_pingThreadRun) {
                        m_chatProvider.pingThread(m_currentThread, pingCompleteListener);
                        m_handler.postDelayed(m_pingThreadRunnable, 2000L);
                    }
                }
            };

            // Read once when the fragment is created, so responses added to the thread manager
            // later do not appear until the fragment is created again.
            List<String> cannedResponsesList = m_chatProvider.getThreadManager().getCannedResponses(m_currentThread);
            m_cannedResponses = cannedResponsesList.toArray(new String[cannedResponsesList.size()]);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so the close item and the floating action button
        // follow the current thread state.
        updateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_chat_message, container, false);

        m_messageBox = (EditText) rootView.findViewById(R.id.messageBox);

        m_sendBtn = (ImageButton) rootView.findViewById(R.id.sendButton);
        m_cannedMsgBtn = (ImageButton) rootView.findViewById(R.id.cannedMsgButton);
        m_sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box text is passed as it is; the send button is visible only while the text
                // is non-empty, as TextListener sets.
                sendMessage(m_messageBox.getText().toString());
            }
        });
        // Shows or hides the send button and reports operator typing on every edit.
        m_messageBox.addTextChangedListener(new TextListener());

        m_cannedMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing an item replaces the whole box content with that response and puts the
                // cursor at the end, so the operator can keep typing after it.
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_insert_canned_response)
                        .setNegativeButton(R.string.cancel, null)
                        .setItems(m_cannedResponses, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_dialog, int p_position) {
                                m_messageBox.setText(m_cannedResponses[p_position]);
                                m_messageBox.setSelection(m_messageBox.getText().length());
                            }
                        }).create();
                ListView lv = dlg.getListView();
                lv.setDivider(new ColorDrawable(Color.GRAY));
                lv.setDividerHeight(1);
                lv.setHeaderDividersEnabled(true);

                dlg.show();
            }
        });

        // Both refreshes are posted to the UI thread, so they run after onCreateView returns and
        // the views above are already assigned.
        updateMessageBoxState();
        setActivityTitle();

        // Reset here because the view is not yet on screen; onResume sets it to true.
        m_isDisplayed = false;
        m_listView = (AbsListView)rootView.findViewById(android.R.id.list);
        m_listView.setAdapter(m_listAdapter);
        // Stacking from the bottom keeps the newest messages in view. Normal transcript mode
        // scrolls to new items only when the list is already showing its last item.
        m_listView.setStackFromBottom(true);
        m_listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names the context.
            m_listener = (OnChatMessageInteractionListener) context;
            // The logger must be set before doBindService, because that method and the connection
            // callbacks log through it.
            m_logger = WurrdSLF4AFactoryWrapper.getInstance(getContext()).getLogger(getClass());
            doBindService();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnChatMessageInterationListener");
        }
    }

    @Override
    public void onDetach() {
        // Unbinding comes before the listener is cleared; late completion callbacks then find
        // m_listener null and return without touching the views.
        doUnbindService();
        m_listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_isDisplayed = true;
        // Subscribing on resume and unsubscribing on pause means message events reach this
        // fragment only while it is visible.
        m_chatProvider.getThreadManager().subscribeToThreadMessageEvent(this, m_currentThread);
        // Pings run only for a thread that is still open while the provider is online; the first
        // one goes out two seconds after resuming.
        if (!m_currentThread.isClosedOrLeft() && m_chatProvider.isOnline()) {
            m_pingThreadRun = true;
            m_handler.postDelayed(m_pingThreadRunnable, 2000L);
        }

        // Reloads the messages once on resume, because events that came in while the fragment was
        // paused were not delivered.
        onReceivedNewMessages(null);
        // Covers a service that connected before resume; when the connection comes later,
        // onServiceConnected reports the view instead, through m_isDisplayed.
        if (m_pollingServiceBinder != null) {
            m_pollingServiceBinder.viewingThread();
        }

    }

    @Override
    public void onPause() {
        // A draft is saved only when the box is not empty, so leaving with an empty box keeps
        // whatever draft the thread already had.
        String draftMessage = m_messageBox.getText().toString();
        if (!draftMessage.isEmpty()) {
            // store draft in thread and update
            m_currentThread.setDraftMessage(draftMessage);
            m_currentThread.update();
        }
        m_isDisplayed = false;
        // The flag stops a ping that is already running from posting itself again, and
        // removeCallbacks drops the one still queued.
        m_pingThreadRun = false;
        m_handler.removeCallbacks(m_pingThreadRunnable);
        m_chatProvider.getThreadManager().unsubscribeFromThreadMessageEvent(this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat_message_fragment, menu);
        // Kept so that updateOptionsMenu and the close dialog can change the item's visibility and
        // enabled state later.
        m_closeChatMI = menu.findItem(R.id.action_close_chat);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_initiate_chat:
                // The menu action always asks for a normal start; take-over is only requested
                // after the user confirms it in startChat.
                startChat(false);
                consumed = true;
                break;
            case R.id.action_close_chat:
                // Closing needs confirmation; choosing Cancel leaves the menu item and the thread
                // untouched.
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.prompt_close_chat)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_dialog, int p_which) {
                                // The item is disabled before the request, so it cannot be chosen
                                // twice. It is re-evaluated on success, through updateOptionsMenu,
                                // and enabled again on failure, so the user can retry.
                                m_closeChatMI.setEnabled(false);
                                if (null != m_listener) {
                                    m_listener.onShowProgress(true);
                                    m_listener.onCloseChat(m_currentThread, new OnActionCompleteListener() {
                                        @Override
                                        public void onActionComplete(boolean isSuccessful, Map<String, Object> returnObjects) {
                                            // A detached fragment has no screen left to update.
                                            if (m_listener == null) {
                                                return;
                                            }
                                            m_listener.onShowProgress(false);
                                            if (isSuccessful) {
                                                // A successful close changes the thread state, so
                                                // the close item, the floating action button and the
                                                // message box are all re-evaluated.
                                                updateOptionsMenu();
                                                updateMessageBoxState();
                                            } else {
                                                // The menu item is changed on the UI thread because
                                                // the completion callback may arrive on another
                                                // thread.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        m_closeChatMI.setEnabled(true);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create();
                dlg.show();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void updateOptionsMenu() {
        // All menu changes run on the UI thread, so this method can be called from callbacks on
        // any thread.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing before the menu has been created or when no thread was found, since
                // there is then no item to change.
                if (m_currentThread != null && m_closeChatMI != null) {
                    // Decides whether the activity shows the start-chat button; every state in
                    // which this operator does not own the chat allows it.
                    boolean canTakeOver = false;
                    // With the provider offline, the close item is hidden and canTakeOver stays
                    // false, so the start-chat button is hidden as well.
                    if (m_chatProvider.isOnline()) {
                        switch (m_currentThread.getState()) {
                            case Constants.CHAT_STATE_QUEUE:
                            case Constants.CHAT_STATE_WAITING:
                            case Constants.CHAT_STATE_LOADING:
                                canTakeOver = true;
                                m_closeChatMI.setVisible(false);
                                break;
                            case Constants.CHAT_STATE_CHATTING:
                                // Compares the agent and operator SIDs by reference or with
                                // equals, so the close item shows only when this operator is the
                                // agent in an active chat. For example, equal SID strings show it,
                                // while another agent's SID hides it and offers a take-over.
                                if (m_currentThread.getAgentSID() == m_currentThread.getOperator().getOperatorSID()
                                        || (m_currentThread.getAgentSID() != null
                                            && m_currentThread.getAgentSID().equals(m_currentThread.getOperator().getOperatorSID()))) {
                                    m_closeChatMI.setVisible(true);
                                } else {
                                    canTakeOver = true;
                                    m_closeChatMI.setVisible(false);
                                }
                                break;
                            case Constants.CHAT_STATE_CLOSED:
                            case Constants.CHAT_STATE_LEFT:
                                m_closeChatMI.setVisible(false);
                                break;
                            default:
                                canTakeOver = true;
                                m_closeChatMI.setVisible(false);
                        }
                    } else {
                        m_closeChatMI.setVisible(false);
                    }
                    // The activity applies the result; a hidden button is passed a null listener
                    // and a zero icon.
                    if (null != m_listener) {
                        if (canTakeOver) {
                            m_listener.onSetFloatingActionButton(true, m_initiateFABOnClickListener, R.drawable.ic_start_chat);
                        } else {
                            m_listener.onSetFloatingActionButton(false, null, 0);
                        }
                    }
                }
            }
        });
    }

    private void updateMessageBoxState() {
        // Like updateOptionsMenu, this posts its work to the UI thread so that any callback can
        // call it.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_currentThread != null) {
                    // Every run starts from a locked state, with no focus and the send and canned
                    // buttons hidden; only the case where this operator owns an active chat
                    // unlocks the box.
                    m_messageBox.setFocusable(false);
                    m_messageBox.setFocusableInTouchMode(false);
                    m_sendBtn.setVisibility(View.GONE);
                    m_cannedMsgBtn.setVisibility(View.GONE);
                    // The hint tells the operator why typing is blocked: the chat has not started
                    // yet, another operator has it, the session is closed, or the operator is
                    // offline.
                    if (m_chatProvider.isOnline()) {
                        switch (m_currentThread.getState()) {
                            case Constants.CHAT_STATE_QUEUE:
                            case Constants.CHAT_STATE_WAITING:
                            case Constants.CHAT_STATE_LOADING:
                                m_messageBox.setHint(R.string.hint_start_chat);
                                break;
                            case Constants.CHAT_STATE_CHATTING:
                                // Null-safe, as in updateOptionsMenu: a null agent SID never reaches equals().
                                if (Objects.equals(m_currentThread.getAgentSID(), m_currentThread.getOperator().getOperatorSID())) {
                                    if (showCannedMsgButton()) {
                                        m_cannedMsgBtn.setVisibility(View.VISIBLE);
                                    }

                                    // retrieve any draft message
                                    String draftMessage = m_currentThread.getDraftMessage();
                                    // A saved draft is restored only when this operator owns the
                                    // chat, and the cursor is placed after its last character.
                                    if (draftMessage != null && !draftMessage.isEmpty()) {
                                        m_messageBox.setText(draftMessage);
                                        m_messageBox.setSelection(draftMessage.length());
                                    }
                                    m_messageBox.setFocusable(true);
                                    m_messageBox.setFocusableInTouchMode(true);
                                    m_messageBox.setHint("");
                                    m_messageBox.requestFocus();
                                } else {
                                    m_messageBox.setHint(R.string.hint_other_operator);
                                }
                                break;
                            case Constants.CHAT_STATE_CLOSED:
                            case Constants.CHAT_STATE_LEFT:
                                m_messageBox.setHint(R.string.hint_closed_session);
                                break;
                            default:
                                m_messageBox.setHint(R.string.hint_start_chat);
                                break;
                        }
                    } else {
                        m_messageBox.setHint(R.string.hint_operator_offline);
                    }
                }
            }
        });
    }

    // Sends through the activity; the box is cleared and the list reloaded right away, without
    // waiting for the server's answer.
    private void sendMessage(String message) {
        if (m_listener != null) {
            m_listener.onSendMessage(m_currentThread, message, new OnActionCompleteListener() {
                @Override
                public void onActionComplete(boolean isSuccessful, Map<String,Object> returnObjects) {
                    // The draft is cleared after either result, because the text already left the
                    // box when the message was sent.
                    m_currentThread.setDraftMessage("");
                    onReceivedNewMessages(null);
                    updateMessageBoxState();
                }
            });
            // The reload shows any message the activity has already stored on the thread, before
            // the send completes.
            onReceivedNewMessages(null);
            m_messageBox.setText("");
            m_messageBox.requestFocus();
        }
    }

    // Starts a normal chat, or takes one over when takeOver is true; a normal start that needs
    // confirmation comes back here with takeOver set to true.
    private void startChat(boolean takeOver) {
        if (null != m_listener) {
            // The start-chat button is hidden and progress is shown first, so the request cannot
            // be sent twice while it runs.
            m_listener.onSetFloatingActionButton(false, null, 0);
            m_listener.onShowProgress(true);
            m_listener.onStartChat(m_currentThread, takeOver, new OnActionCompleteListener() {
                @Override
                public void onActionComplete(final boolean isSuccessful, final Map<String, Object> returnObjects) {
                    // A detached fragment has no screen left to update.
                    if (m_listener == null) {
                        return;
                    }
                    // The completion arrives off the UI thread, where the alerts cannot be shown.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (m_listener == null) {
                                return;
                            }
                            m_listener.onShowProgress(false);
                            // When no status is returned, the default is SUCCESS. A failure
                            // without a status is therefore neither CONFIRM_TAKE_OVER nor
                            // CANNOT_TAKE_OVER and ends in the generic failure alert.
                            ServerWebAccess.RequestStatus status = ServerWebAccess.RequestStatus.SUCCESS;
                            if (returnObjects != null && returnObjects.get("swa.request.status.key") != null) {
                                status = (ServerWebAccess.RequestStatus) returnObjects.get("swa.request.status.key");
                            }
                            // Success refreshes the views. CONFIRM_TAKE_OVER asks whether to take
                            // the chat from the named agent, and any other failure shows an alert
                            // and brings the start-chat button back.
                            if (isSuccessful) {
                                updateOptionsMenu();
                                updateMessageBoxState();
                            } else if (status == ServerWebAccess.RequestStatus.CONFIRM_TAKE_OVER) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(String.format(getActivity().getResources().getString(R.string.alert_confirm_takeover), m_currentThread.getAgentName()))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface p_dialog, int p_which) {
                                                // Confirming repeats the request with takeOver set
                                                // to true, which runs this same completion handling
                                                // again.
                                                startChat(true);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining brings the start-chat button back,
                                                // because it was hidden before the request.
                                                m_listener.onSetFloatingActionButton(true, m_initiateFABOnClickListener, R.drawable.ic_start_chat);
                                            }
                                        })
                                        .create().show();
                            } else {
                                // CANNOT_TAKE_OVER gets its own message; every other failure
                                // status uses the generic start failure text.
                                int id = R.string.alert_start_chat_failure;
                                if (status == ServerWebAccess.RequestStatus.CANNOT_TAKE_OVER) {
                                    id = R.string.alert_cannot_takeover;
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(id)
                                        .setPositiveButton(R.string.ok, null)
                                        .create().show();
                                // The button comes back together with the alert, so the user can
                                // try again after dismissing it.
                                m_listener.onSetFloatingActionButton(true, m_initiateFABOnClickListener, R.drawable.ic_start_chat);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnChatMessageInteractionListener {
        void onStartChat(com.rensavo.wurrd.persistence.Thread p_thread, boolean p_takeOver, OnActionCompleteListener p_completeListener);
        void onCloseChat(com.rensavo.wurrd.persistence.Thread p_thread, OnActionCompleteListener p_completeListener);
        void onSendMessage(com.rensavo.wurrd.persistence.Thread p_thread, String p_message, OnActionCompleteListener p_completeListener);
        void onCurrentThreadNotSet();
        void onSetActivityTitle(String p_userName);
        void onSetUserTyping(boolean p_userTyping);
        void onSetFloatingActionButton(boolean p_isVisible, View.OnClickListener p_listener, int p_iconId);
        void onShowProgress(boolean p_inProgress);
    }

    @Override
    public void onReceivedNewMessages(List<MessageBubbleContent> p_messages) {
        // The messages are gathered here, then copied on the UI thread into the list the adapter
        // holds, in place, because replacing that list would leave the adapter showing stale data.
        final List<MessageBubbleContent> messageList = new ArrayList<>();
        // The argument is not read. The list is always rebuilt from the thread's stored messages,
        // which is why the other methods pass null.
        messageList.addAll(m_currentThread.getMessages());

        // add the footprints
        if ( m_chatProvider.getServerFeatures().supportsVisitorFootPrint() )
            messageList.addAll(m_currentThread.getFootprints());

        // Messages and footprints are merged into a single order by time, not kept in separate
        // blocks.
        sortMessages(messageList);

        // Opening the thread counts as reading it: the flag is cleared and saved, and the
        // new-message notification is removed.
        if (m_currentThread.getHasUnreadMessage()) {
            m_currentThread.setHasUnreadMessage(false);
            m_currentThread.update();

            // there is an unread msg on this thread. Delete the new message notification
            WurrdNotificationManager wmgr = WurrdNotificationManager.getInstance(getContext());
            wmgr.deleteNewMessageNotification(m_currentThread);
        }
        // The list is refilled and the adapter notified on the UI thread because this listener may
        // be called from another thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                m_messageList.clear();
                m_messageList.addAll(messageList);
                m_listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPostedMessages() {
        // A posted message is handled like a new one, so the full list is rebuilt from the thread.
        onReceivedNewMessages(null);
    }

    @Override
    public void onThreadUpdated() {
        // A change of thread state can lock or unlock the box and change the menu, so both are
        // refreshed and the box then asks for focus.
        updateOptionsMenu();
        updateMessageBoxState();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_messageBox.requestFocus();
            }
        });
    }

    // Holds the service binder while the connection is up; connecting and resuming can happen in
    // either order.
    private ServiceConnection m_connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName p_className,
                                       IBinder p_service) {
            m_logger.debug("In onServiceConnected()");
            m_pollingServiceBinder = (PollingService.PollingServiceBinder) p_service;
            // When the fragment is already on screen, the service is told at once; otherwise
            // onResume tells it later.
            if (m_isDisplayed) {
                m_pollingServiceBinder.viewingThread();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName p_className) {
            m_logger.debug("In onServiceDisconnected()");
            // m_isBound stays true after a disconnect, so the binding is still undone on detach.
            m_pollingServiceBinder = null;
        }
    };

    private void doBindService() {
        m_logger.debug("In doBindService()");
        // Binds through the application context with BIND_AUTO_CREATE, so the service is created
        // if needed; bindService returns whether the bind was accepted.
        m_isBound = getActivity().getApplicationContext().bindService(new Intent(getActivity().getApplicationContext(), PollingService.class), m_connection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        m_logger.debug("In doUnbindService()");
        // The guard avoids calling unbindService for a binding that was never made; one not yet
        // connected is undone too.
        if (m_isBound) {
            // Detach our existing connection.
            getActivity().getApplicationContext().unbindService(m_connection);
            m_isBound = false;
        }
    }

    private void setActivityTitle() {
        // With no thread the activity is finishing and keeps its title.
        if (m_listener != null && m_currentThread != null) {
            // The title uses the thread's user name, shortened to fit.
            String userName = m_currentThread.getUserName();
            // Names longer than 15 characters are cut to their first 14. A 20-character name shows
            // 14 characters, while a name of exactly 15 characters is shown whole.
            if (userName.length() > 15)
                userName = userName.substring(0, 14);
            m_listener.onSetActivityTitle(userName);
        }
    }

    private boolean showCannedMsgButton() {
        // Based on the array copied in onCreate, so an empty canned response list keeps the button
        // hidden.
        return m_cannedResponses.length > 0;
    }

    private void sortMessages(List<MessageBubbleContent> p_messageList) {
        Collections.sort(p_messageList, new Comparator<MessageBubbleContent>() {
            @Override
            public int compare(MessageBubbleContent lhs, MessageBubbleContent rhs) {

                // Each item is ordered by its posted time, or by its creation time when it has not
                // been posted. Items with equal times keep their order, because Collections.sort
                // is stable.
                Date lhsTimeStamp = lhs.getTimePosted() != null ? lhs.getTimePosted() : lhs.getTimeCreated();
                Date rhsTimeStamp = rhs.getTimePosted() != null ? rhs.getTimePosted() : rhs.getTimeCreated();
                return lhsTimeStamp.compareTo(rhsTimeStamp);
            }
        });
    }

    // Keeps the send button in step with the box contents and reports operator typing for the
    // thread.
    private class TextListener implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                m_sendBtn.setVisibility(View.VISIBLE);
            } else {
                m_sendBtn.setVisibility(View.GONE);
            }

            // Runs on every text change, including the programmatic ones when a draft or a canned
            // response is inserted or the box is cleared after sending.
            m_currentThread.setOperatorTyping();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
