package com.rensavo.wurrd.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.rensavo.wurrd.databinding.FootPrintJSON;
import com.rensavo.wurrd.databinding.GetNewMessagesResponse;
import com.rensavo.wurrd.databinding.MessageJSON;
import com.rensavo.wurrd.databinding.PMConfirmation;
import com.rensavo.wurrd.databinding.ThreadJSON;
import com.rensavo.wurrd.databinding.ThreadMessageJSON;
import com.rensavo.wurrd.interfaces.MessageBubbleContent;
import com.rensavo.wurrd.livehelperchat.LHCThreadUtil;
import com.rensavo.wurrd.mibew2.Mibew2ThreadUtil;
import com.rensavo.wurrd.persistence.CannedResponse;
import com.rensavo.wurrd.persistence.FootPrint;
import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.persistence.MessageDao;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DBHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Local thread manager for an individual operator.
 * Keeps the active threads of an operator in memory, keyed by operator and thread id.
 *
 * Threads are normally retrieved using the getThreadFromResponse () method.
 * </pre>
 *
 */

public class ThreadManagerLocal {
    public interface OnThreadMessageListener {
        void onReceivedNewMessages(List<MessageBubbleContent> newMessages);
        void onPostedMessages();
        void onThreadUpdated();
    }

    private Operator m_operator;
    private Context m_context;
    private Map<String, com.rensavo.wurrd.persistence.Thread> m_threadMap;
    private boolean m_issueNewMessageNotification;
    private Map<OnThreadMessageListener, com.rensavo.wurrd.persistence.Thread> m_threadMessageListenerMap;
    private Map<com.rensavo.wurrd.persistence.Thread, com.rensavo.wurrd.persistence.Thread> m_lastRevisionUpdatedThreadMap;
    private PlatformUtil m_platformUtil;

    public interface PlatformUtil{
        public List<String> getThreadCannedResponses(com.rensavo.wurrd.persistence.Thread thread, List<CannedResponse> cannedResponses);
    }

    public ThreadManagerLocal(Operator theOperator, Context context){
        m_operator = theOperator;
        // The application context is kept instead of the caller's context so this long-lived
        // object does not hold on to a shorter-lived one.
        m_context = context.getApplicationContext();
        m_threadMessageListenerMap = new HashMap<>();
        m_threadMap = new HashMap<>();
        m_issueNewMessageNotification = false;
        m_lastRevisionUpdatedThreadMap = new HashMap<>();
        // The platform must be chosen before threads load, and the operator's server must be set
        // by this point because its platform is read here.
        initializePlatformUtil();
        loadThreads();
    }

    /**
     * Returns the thread wrapped by this API call which is either new or the existing open thread object.
     *
     * @param threadJSON - JSON object that represents thread
     * @return the new or updated thread
     */
    public com.rensavo.wurrd.persistence.Thread getThreadFromResponse(ThreadJSON threadJSON) {
        String threadKey = makeThreadKey(threadJSON.getId());

        com.rensavo.wurrd.persistence.Thread thread = m_threadMap.get(threadKey);

        // if there is an existing thread associated with the key, then we will update it.
        if (thread == null){
            thread = threadJSON.createNewThreadDAOFromSelf();
            thread.setKey(threadKey);
            thread.setOperator(m_operator);
            m_threadMap.put(threadKey, thread);
        } else {
            threadJSON.updateThreadDAO(thread);
        }

        return thread;
    }

    private void loadThreads(){
        // Load threads for this operator
        List<com.rensavo.wurrd.persistence.Thread> threadList = DBHelper.getInstance(m_context).getActiveThreadsForOperator(m_operator);
        for (com.rensavo.wurrd.persistence.Thread thread : threadList){
            String threadKey = makeThreadKey(thread.getThreadSID());
            thread.setKey(threadKey);
            thread.setLastMessage(DBHelper.getInstance(m_context).getLastUserMessageForThread(thread));
            m_threadMap.put(threadKey, thread);
        }
    }

    public Collection<com.rensavo.wurrd.persistence.Thread> getActiveThreads(){return m_threadMap.values();}

    public com.rensavo.wurrd.persistence.Thread getThreadByKey(String key){return m_threadMap.get(key);}

    /**
     * Creates get new messages params.
     */
    public String getJSONRequestForNewMessages(){
        JSONArray jsonParams = new JSONArray();

        try {
            for (com.rensavo.wurrd.persistence.Thread thread : m_threadMap.values()) {

                if (!thread.isClosedOrLeft()) {
                    // A thread with no revision yet asks for everything from id 0.
                    long lastMessageRevisionValue = thread.getLastMessageRevision() != null ? thread.getLastMessageRevision() : 0L;

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("threadid", thread.getThreadSID());
                    jsonObject.put("token", thread.getToken());
                    jsonObject.put("lastid", lastMessageRevisionValue);

                    jsonParams.put(jsonObject);
                }
            }
        }catch (JSONException e){

        }

        String jsonString = jsonParams.toString();

        // encode it to being url safe
        String requestParamsAsJSONString = "[]";

        try{
            requestParamsAsJSONString = URLEncoder.encode(jsonString, "UTF-8");
        }catch(UnsupportedEncodingException e){

        }

        return requestParamsAsJSONString;
    }

    public List<Map<String, String>> getRequestForNewMessagesList(boolean supportsFootPrint){
        List<Map<String, String>> params = new ArrayList<>();

        for (com.rensavo.wurrd.persistence.Thread thread : m_threadMap.values()){
            // Closed or left threads are skipped, so no request entry is built for them.
            if (!thread.isClosedOrLeft()){

                Long lastMessageRevision = thread.getLastMessageRevision() != null ? thread.getLastMessageRevision() : 0L;

                Map<String, String> threadDetails = new HashMap<>();
                threadDetails.put("threadid", thread.getThreadSID().toString());
                threadDetails.put("lastid", lastMessageRevision.toString());

                // The lastfootprintid entry is sent only to servers that support footprints;
                // others receive threadid and lastid alone.
                if (supportsFootPrint){
                    Long lastFootPrintId = 0L;

                    if (thread.getLastFootPrintId() != null){
                        lastFootPrintId = thread.getLastFootPrintId();
                    }

                    threadDetails.put("lastfootprintid", lastFootPrintId.toString());
                }

                params.add(threadDetails);
            }
        }

        return params;
    }

    /**
     * Process the list of thread messages stored in the JSON representation of the get new messages response.
     *
     * @param getNewMessagesResponseJSON - returned response from the get new messages call.
     */
    public List<MessageBubbleContent> processGetNewMessagesResponse(GetNewMessagesResponse getNewMessagesResponseJSON){
        List<MessageBubbleContent> newMessages = new ArrayList<>();

        List<ThreadMessageJSON> jsonThreadMessages = getNewMessagesResponseJSON.getThreadmessages();

        if (jsonThreadMessages != null && jsonThreadMessages.size() != 0) {

            // Reset before the loop so the flag reflects only this response; it becomes true only
            // for a thread with no open listener and at least one notifiable item.
            m_issueNewMessageNotification = false;

            // Cleared once per non-empty response so callers reading
            // getLastRevisionUpdatedThreadMap afterwards see only threads changed by this
            // response. An empty or null response leaves both this map and the notification flag
            // as they were.
            m_lastRevisionUpdatedThreadMap.clear();
            boolean containsMessageToNotify = false;
            // Need to process each thread and its messages
            boolean notifyOnAdmin =
                    PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean("notifications_notify_on_admin_messages", false);
            boolean notifyIfOtherOperatorChatting =
                    PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean("notifications_notify_other_operator_chatting", true);

            for (ThreadMessageJSON threadMessageJSON : jsonThreadMessages) {
                // Messages for threads not in memory are dropped without being stored or returned.
                com.rensavo.wurrd.persistence.Thread chatThread = m_threadMap.get(makeThreadKey(threadMessageJSON.getThreadid()));

                if (chatThread != null) {
                    boolean listenerHandled = false;

                    // extract out possible messages and footprints
                    List<MessageBubbleContent> messageContentForThread = new ArrayList<>();

                    // 1. Messages
                    List<Message> messagesForThread = getMessagesForThread(chatThread, threadMessageJSON.getMessages());
                    if (messagesForThread.size() > 0) {
                        messageContentForThread.addAll(messagesForThread);
                        chatThread.getMessages().addAll(messagesForThread);
                    }

                    // 2. FootPrints
                    List<FootPrint> footPrintsForThread = getFootPrintsForThread(chatThread, threadMessageJSON.getFootprints());
                    if (footPrintsForThread != null && footPrintsForThread.size() > 0) {
                        messageContentForThread.addAll(footPrintsForThread);
                        chatThread.getFootprints().addAll(footPrintsForThread);
                    }

                    if (messageContentForThread.size() > 0) {
                        // One per thread but at least one message exists for the thread

                        // Reset for each thread, so only this thread's items decide.
                        containsMessageToNotify = false;
                        for (MessageBubbleContent message: messageContentForThread){
                            // The OR keeps the flag true once any of this thread's items
                            // qualifies.
                            containsMessageToNotify |= processForNotification(chatThread, message.getType(), message.getOperatorSID(),
                                    notifyOnAdmin, notifyIfOtherOperatorChatting);
                        }

                        // find any current view associated with the thread
                        for (OnThreadMessageListener listener : m_threadMessageListenerMap.keySet()) {
                            // Only the first listener subscribed to this thread SID receives the
                            // content; the break stops further listeners for the same thread.
                            if (m_threadMessageListenerMap.get(listener).getThreadSID().equals(chatThread.getThreadSID())) {
                                listener.onReceivedNewMessages(messageContentForThread);
                                listenerHandled = true;
                                break;
                            }
                        }

                        // An open view counts as having read the messages, so neither the unread
                        // mark nor the notification flag is set for that thread.
                        if (!listenerHandled) {
                            chatThread.setHasUnreadMessage(true);
                            if (containsMessageToNotify) {
                                m_issueNewMessageNotification = true;
                            }
                        }

                        newMessages.addAll(messageContentForThread);
                    }
                }
            }
        }

        return newMessages;
    }

    private boolean processForNotification(com.rensavo.wurrd.persistence.Thread chatThread, int messageType, Long messageOperatorSID,
                                           boolean notifyOnAdmin, boolean notifyIfOtherOperatorChatting){
        boolean containsMessageToNotify = false;
        // The admin-message preference overrides every other rule and notifies for any message
        // type.
        if (notifyOnAdmin){
            containsMessageToNotify = true;
        }else if (notifyIfOtherOperatorChatting || (chatThread.getState() != Constants.CHAT_STATE_CHATTING || (m_operator.getOperatorSID().equals(chatThread.getAgentSID())))){
            // notify if is user
            // or notify 1) if it is the other operator or 2) if the chat is the operator's or it is in ring or left queue state
            switch (messageType){
                case Constants.CHAT_MESSAGE_TYPE_USER:
                case Constants.CHAT_MESSAGE_TYPE_CONN:
                case Constants.CHAT_MESSAGE_TYPE_EVENTS:
                    containsMessageToNotify = true;
                    break;
                // Type 2 notifies only when the sender's operator SID differs from this operator
                // (or is missing), so the operator is not alerted to their own posts.
                case Constants.CHAT_MESSAGE_TYPE_AGENT:
                    if (!m_operator.getOperatorSID().equals(messageOperatorSID)){
                        containsMessageToNotify = true;
                    }
                    break;
            }
        }else{
            // Skip - is operator but it is not his chat and system doesn't want to notify
        }

        return containsMessageToNotify;
    }

    /**
     * Process the list of thread messages stored in the JSON representation of the get new messages response.
     *
     * @param getNewMessagesResponseJSON - returned response from the get new messages call.
     */
    public List<Message> getNewMessagesFromResponse(GetNewMessagesResponse getNewMessagesResponseJSON){
        List<Message> newMessages = new ArrayList<>();

        List<ThreadMessageJSON> jsonThreadMessages = getNewMessagesResponseJSON.getThreadmessages();

        if (jsonThreadMessages != null && jsonThreadMessages.size() != 0) {

            m_issueNewMessageNotification = false;

            m_lastRevisionUpdatedThreadMap.clear();
            boolean containsMessageToNotify = false;
            // Need to process each thread and its messages
            boolean notifyOnAdmin =
                    PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean("notifications_notify_on_admin_messages", false);
            boolean notifyIfOtherOperatorChatting =
                    PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean("notifications_notify_other_operator_chatting", true);

            for (ThreadMessageJSON threadMessageJSON : jsonThreadMessages) {
                com.rensavo.wurrd.persistence.Thread chatThread = m_threadMap.get(makeThreadKey(threadMessageJSON.getThreadid()));

                if (chatThread != null) {
                    List<Message> messagesForThread = getMessagesForThread(chatThread, threadMessageJSON.getMessages());

                    if (messagesForThread.size() > 0) {
                        // One per thread but at least one message exists for the thread

                        // Decide whether to notify or not
                        boolean listenerHandled = false;

                        newMessages.addAll(messagesForThread);
                        for (Message message: messagesForThread){
                            // Once one message qualifies, the rest of the batch is not examined;
                            // the flag also carries across threads within this response.
                            if (containsMessageToNotify){
                                break;
                            }

                            if (notifyOnAdmin){
                                containsMessageToNotify = true;
                            }else if (notifyIfOtherOperatorChatting || (chatThread.getState() != Constants.CHAT_STATE_CHATTING || (m_operator.getOperatorSID().equals(chatThread.getAgentSID())))){
                                // notify if is user
                                // or notify 1) if it is the other operator or 2) if the chat is the operator's or it is in ring or left queue state
                                switch (message.getType()){
                                    case Constants.CHAT_MESSAGE_TYPE_USER:
                                    case Constants.CHAT_MESSAGE_TYPE_CONN:
                                    case Constants.CHAT_MESSAGE_TYPE_EVENTS:
                                        containsMessageToNotify = true;
                                        break;
                                    case Constants.CHAT_MESSAGE_TYPE_AGENT:
                                        if (!m_operator.getOperatorSID().equals(message.getOperatorSID())){
                                            containsMessageToNotify = true;
                                        }
                                        break;
                                }
                            }else{
                                // Skip - is operator but it is not his chat and system doesn't want to notify about it
                            }
                        }

                        chatThread.getMessages().addAll(messagesForThread);

                        // find any current view associated with the thread
                        for (OnThreadMessageListener listener : m_threadMessageListenerMap.keySet()) {
                            if (m_threadMessageListenerMap.get(listener).getThreadSID().equals(chatThread.getThreadSID())) {
                                // Listeners here receive null instead of the message list, so
                                // implementations must tolerate a null argument.
                                listener.onReceivedNewMessages(null);
                                listenerHandled = true;
                                break;
                            }
                        }

                        if (!listenerHandled) {
                            chatThread.setHasUnreadMessage(true);
                            if (containsMessageToNotify) {
                                m_issueNewMessageNotification = true;
                            }
                        }
                    }
                }
            }
        }

        return newMessages;
    }


    public void processUpdatedThreads(List<com.rensavo.wurrd.persistence.Thread> updatedThreads) {
        // add threads that are not yet in memory
        for (com.rensavo.wurrd.persistence.Thread updatedThread : updatedThreads){
            com.rensavo.wurrd.persistence.Thread thread = m_threadMap.get(updatedThread.getKey());

            if (thread == null){
                // Threads already held in memory are not replaced by the incoming object; only
                // unknown keys are added. Listeners are still told about every updated thread.
                m_threadMap.put(updatedThread.getKey(), updatedThread);
            }

            // notify the listeners about the change
            for (OnThreadMessageListener listener : m_threadMessageListenerMap.keySet()){
                if (m_threadMessageListenerMap.get(listener).getThreadSID().equals(updatedThread.getThreadSID())){
                    listener.onThreadUpdated();
                    break;
                }
            }
        }
    }

    public boolean removeThread(com.rensavo.wurrd.persistence.Thread thread){
        boolean threadDeleted = false;

        // first try to delete the thread from the local persistent store
        // it if succeeds then continue on to delete it from the thread repository and global manager
        if (DBHelper.getInstance(m_context).deleteThread(thread)){
            m_threadMap.remove(thread.getKey());
            ThreadManagerGlobal.getInstance(m_context).removeThread(thread);
            threadDeleted = true;
        }

        return threadDeleted;
    }

    public boolean isOperatorChattingWithGuest(com.rensavo.wurrd.persistence.Thread thread){
        return false;
    }

    public Message createMessageForThread(com.rensavo.wurrd.persistence.Thread thread, String message){
        // Add message to the database
        Calendar currTime = Calendar.getInstance();

        // The id is left null so the insert assigns one; that row id then becomes the sent-message
        // id, which is why an update follows the insert.
        Message messageEntity = new Message(null, null, Constants.CHAT_MESSAGE_TYPE_AGENT, currTime.getTime(),
                null, thread.getOperator().getCommonName(), message, Constants.MESSAGE_STATE_PENDING,
                thread.getOperator().getOperatorSID(), null, thread.getId());

        MessageDao messageDao = DBHelper.getInstance(m_context).getDaoSession().getMessageDao();

        // The row id only exists after insert, so the second write is needed to store it as the
        // sent-message id.
        long messageid = messageDao.insert(messageEntity);

        messageEntity.setSentMessageID(messageid);

        messageDao.update(messageEntity);

        return messageEntity;
    }

    public List<com.rensavo.wurrd.persistence.Thread> getPendingMessageThreads(){
        List<com.rensavo.wurrd.persistence.Thread> threadList = new ArrayList<>();

        for (com.rensavo.wurrd.persistence.Thread thread : m_threadMap.values()){
            if (getPendingMessagesForThread(thread).size() > 0){
                threadList.add(thread);
            }
        }

        return threadList;
    }

    public List<Message> getPendingMessagesForThread(com.rensavo.wurrd.persistence.Thread thread){
        return DBHelper.getInstance(m_context).getPendingMessagesForThread(thread);
    }

    public void processPostedMessageAcksForThread(Long threadSID, List<PMConfirmation> messageAcks){
        // find the thread and setup to tell the current view adapter that a message has been posted
        com.rensavo.wurrd.persistence.Thread thread = m_threadMap.get(makeThreadKey(threadSID));

        if (thread != null){
            // update sent messages
            DBHelper dbHelper = DBHelper.getInstance(m_context);

            // Starts at 0, so an empty ack list never exceeds the stored revision and no listener
            // is notified.
            long lastMessageSID = 0L;

            for (PMConfirmation messageAck : messageAcks){
                dbHelper.updateSentMessage(messageAck.getClientmessageid(), messageAck.getServermessageid(), thread);

                // Keeps the highest server message id among the acknowledgements.
                if (messageAck.getServermessageid() > lastMessageSID){
                    lastMessageSID = messageAck.getServermessageid();
                }
            }

            // check if a posted message is newer than the last known revision
            long lastMessageRevision = thread.getLastMessageRevision() != null ? thread.getLastMessageRevision() : 0L;
            // Listeners hear about posted messages only when an acknowledged server id is newer
            // than the revision already known for the thread.
            if (lastMessageSID > lastMessageRevision){

                // tell the view adapter that we have posted the message
                for (OnThreadMessageListener listener : m_threadMessageListenerMap.keySet()){
                    // This compares object identity, unlike the SID comparison used elsewhere, so
                    // a listener holding a different Thread instance with the same SID is not
                    // notified.
                    if (m_threadMessageListenerMap.get(listener) == thread){
                        listener.onPostedMessages();
                        break;
                    }
                }
            }
        }
    }

    public boolean issueNewMessageNotification(){
        return m_issueNewMessageNotification;
    }

    public void setIssueNewMessageNotification(boolean issueNewMessageNotification){
        m_issueNewMessageNotification = issueNewMessageNotification;
    }

    public Map<com.rensavo.wurrd.persistence.Thread, com.rensavo.wurrd.persistence.Thread> getLastRevisionUpdatedThreadMap(){
        return m_lastRevisionUpdatedThreadMap;
    }

    public void subscribeToThreadMessageEvent(OnThreadMessageListener listener, com.rensavo.wurrd.persistence.Thread thread) {
        m_threadMessageListenerMap.put(listener, thread);
    }

    public void unsubscribeFromThreadMessageEvent(OnThreadMessageListener listener){
        m_threadMessageListenerMap.remove(listener);
    }

    /**
     * True while any listener is subscribed, whichever thread it watches.
     */
    public boolean isOperatorViewingThread(){
        return m_threadMessageListenerMap.size() > 0;
    }

    public List<String> getCannedResponses(com.rensavo.wurrd.persistence.Thread thread){
        return m_platformUtil.getThreadCannedResponses(thread, m_operator.getCannedResponses());
    }

    // Private methods
    // ----------------
    private List<Message> getMessagesForThread(com.rensavo.wurrd.persistence.Thread thread, List<MessageJSON> messagesFromResponse){
        List<Message> newMessages = new ArrayList<>();
        Message lastMessage = null;

        // The messages list from the response must be non-null here; unlike the footprint path
        // there is no null check.
        for (MessageJSON jMessage : messagesFromResponse) {
            // create new message reference and use the provided id to lookup to see if we already have this message. Otherwise, if
            // we don't then we will add this  new message to the collection.
            Message messageData = DBHelper.getInstance(m_context).getMessageWithSID(jMessage.getId(), thread);

            if (messageData == null) {
                messageData = jMessage.createNewMessageDAOFromSelf();
                messageData.setThread(thread);
                newMessages.add(messageData);
            }

            // reset last message if it exists and that it is higher than the last one. This should work nicely, even if messages but lower revisions
            // come in asynchronously
            if (lastMessage == null || messageData.getMessageSID() > lastMessage.getMessageSID()) {
                lastMessage = messageData;
            }
        }

        // If there has been a new message sent by the server, then we will need to update the threads last message and revision values. This also implies that a record
        // also gets added to the thread maps collection.
        if (lastMessage != null) {
            Long currentLastMessageRevision = thread.getLastMessageRevision();

            // The revision only moves forward: a batch whose highest message SID is at or below
            // the stored revision leaves the thread untouched and does not enter the
            // updated-thread map.
            if (currentLastMessageRevision == null || lastMessage.getMessageSID() > currentLastMessageRevision ){
                thread.setLastMessage(lastMessage);
                thread.setLastMessageRevision(lastMessage.getMessageSID());
                // The thread is both key and value, so the map works as an identity set of threads
                // whose revision or footprint id changed during the current response.
                m_lastRevisionUpdatedThreadMap.put(thread, thread);
            }
        }

        return newMessages;
    }

    private List<FootPrint> getFootPrintsForThread(com.rensavo.wurrd.persistence.Thread thread, List<FootPrintJSON> footprintsFromResponse){
        List<FootPrint> newFootPrints = new ArrayList<>();
        FootPrint lastFootPrint = null;

        // A null footprint list is treated as empty and yields an empty result, leaving the
        // thread's footprint id unchanged.
        if (footprintsFromResponse != null) {
            for (FootPrintJSON jFootPrint : footprintsFromResponse) {
                FootPrint footPrintData = DBHelper.getInstance(m_context).getFootPrintWithSID(jFootPrint.getFootprintid(), thread);

                // create new footprint reference and use the provided id to lookup to see if we already have this message. Otherwise, if
                // we don't then we will add this  new message to the collection.
                if (footPrintData == null) {
                    footPrintData = jFootPrint.createNewFootPrintDAOFromSelf();
                    footPrintData.setThread(thread);
                    newFootPrints.add(footPrintData);
                }

                // reset last footprint if it exists and that it is higher than the last one. This should work nicely, even if messages but lower revisions
                // come in asynchronously
                if (lastFootPrint == null || footPrintData.getFootPrintSID() > lastFootPrint.getFootPrintSID()) {
                    lastFootPrint = footPrintData;
                }
            }

            // If there has been a new footprint sent by the server, then we will need to update the threads last footprint id. This also implies that a record
            // also gets added to the thread maps collection.
            if (lastFootPrint != null) {
                Long currentLastFootPrintId = thread.getLastFootPrintId();

                // The footprint id only ever increases; a lower or equal id from a late response
                // is ignored.
                if (currentLastFootPrintId == null || lastFootPrint.getFootPrintSID() > currentLastFootPrintId ){
                    thread.setLastFootPrintId(lastFootPrint.getFootPrintSID());
                    m_lastRevisionUpdatedThreadMap.put(thread, thread);
                }
            }
        }

        return newFootPrints;
    }

    private String makeThreadKey(Long threadId){
        // Keys combine the operator key with the server thread id, e.g. operator key "op1" and
        // thread 42 give "op1.tid.42", so the same thread id seen by two operators never collides
        // in any map keyed this way.
        return m_operator.getKey() + ".tid." + threadId;
    }

    private void initializePlatformUtil(){
        String chatPlatform = m_operator.getServer().getServerPlatform();

        // Any platform other than "livehelperchat", including null, falls back to the Mibew2
        // implementation.
        if (chatPlatform != null && chatPlatform.equals("livehelperchat")){
            m_platformUtil = new LHCThreadUtil();
        }else{
            m_platformUtil = new Mibew2ThreadUtil();
        }
    }


}
