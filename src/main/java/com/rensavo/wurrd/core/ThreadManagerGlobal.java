/*
 * Keeps an in-memory index of chat threads gathered from every chat provider, keyed by thread key,
 * plus a sorted list of the same threads. The constructor loads the threads from the providers.
 * processUpdateThreads adds unseen threads, newMessagesReceivedForThreads re-sorts, and both
 * notify the subscribed listeners. The map and the sorted list must stay in step: paths that add
 * threads re-sort the list, while removeThread edits both directly. A single instance is created
 * on first request and holds the application context.
 */
package com.rensavo.wurrd.core;

import android.content.Context;

import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.persistence.Thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadManagerGlobal {

    /**
     * Creates the instance on the first call; later calls return it and ignore their context
     * argument.
     */
    public static ThreadManagerGlobal getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new ThreadManagerGlobal(context);
        }

        return s_instance;
    }

    private Context m_context;
    /**
     * Used as a set of listeners; the value is never read, so subscribing the same listener twice
     * still notifies it once.
     */
    private Map<OnThreadStateListener, Integer> m_threadStateListenerMap;
    private Map<String, Thread> m_threadMap;
    private List<Thread> m_sortedThreads;

    public enum ThreadUpdateEvent {
        THREAD_ADDED,
        THREAD_UPDATED,
        UNKNOWN_EVENT
    }

    public interface OnThreadStateListener {
        void onThreadUpdated(ThreadUpdateEvent threadUpdateEvent);
    }

    private static ThreadManagerGlobal s_instance = null;

    private ThreadManagerGlobal(Context context) {
        // Holding the application context rather than the caller's keeps the long-lived instance
        // from keeping the caller's context alive.
        m_context = context.getApplicationContext();
        m_threadStateListenerMap = new HashMap<>();
        m_threadMap = new HashMap<>();
        loadThreads();
    }

    /**
     * Null or empty input returns false without re-sorting or notifying anyone.
     */
    public boolean processUpdateThreads(List<Thread> threads) {
        if (threads == null || threads.size() == 0) return false;

        boolean threadsAdded = false;
        for (Thread thread : threads) {
            Thread existing = m_threadMap.get(thread.getKey());
            // A key already present keeps its existing Thread object, so incoming copies of known
            // threads are dropped.
            if (existing == null) {
                m_threadMap.put(thread.getKey(), thread);
                threadsAdded = true;
            }
        }
        sortThreads();
        // With no new keys, listeners still get notified, with UNKNOWN_EVENT instead of
        // THREAD_ADDED.
        ThreadUpdateEvent updateEvent = ThreadUpdateEvent.UNKNOWN_EVENT;
        if (threadsAdded) {
            updateEvent = ThreadUpdateEvent.THREAD_ADDED;
        }

        for (OnThreadStateListener listener : m_threadStateListenerMap.keySet()) {
            listener.onThreadUpdated(updateEvent);
        }
        return threadsAdded;
    }

    public List<Thread> getActiveThreads() {
        // Returns the field itself, so removeThread changes what callers hold until the next sort
        // assigns a new list.
        return m_sortedThreads;
    }

    public void loadThreads() {
        m_threadMap.clear();
        // For a key returned by several providers, the last provider in the list wins.
        List<ChatProvider> chatProviders = ChatProviderManager.getInstance(m_context).getProviders();
        for (ChatProvider chatProvider : chatProviders) {
            Collection<Thread> chatThreads = chatProvider.getActiveThreads();
            for (Thread thread : chatThreads) {
                m_threadMap.put(thread.getKey(), thread);
            }
        }

        sortThreads();
    }

    private void sortThreads() {
        List<Thread> aList;
        Collection<Thread> aCollection = m_threadMap.values();
        if (aCollection instanceof List) {
            aList = (List<Thread>) aCollection;
        }
        else {
            // Copying keeps the sort from reordering the map's own values view.
            aList = new java.util.ArrayList<Thread>(aCollection);
        }

        // Sort based on the last message sent
        Collections.sort(aList, new Comparator<Thread>() {
            @Override
            public int compare(Thread lhs, Thread rhs) {
                int result;
                // Closed or left threads go last

                if (lhs.isClosedOrLeft() && !rhs.isClosedOrLeft()) {
                    // Any positive value places lhs after rhs, so closed or left threads sink
                    // below open ones.
                    result = 2;
                } else if (!lhs.isClosedOrLeft() && rhs.isClosedOrLeft()) {
                    result = -2;
                } else {
                    // Newest last message first, falling back to the thread's total time
                    Message lhsLastMessage = lhs.getLastMessage();
                    Message rhsLastMessage = rhs.getLastMessage();
                    Date lhsTimeCreated = null;
                    Date rhsTimeCreated = null;

                    if (lhsLastMessage != null) {
                        lhsTimeCreated = lhsLastMessage.getTimeCreated();
                    } else {
                        lhsTimeCreated = lhs.getTotalTime();
                    }

                    if (rhsLastMessage != null) {
                        rhsTimeCreated = rhsLastMessage.getTimeCreated();
                    } else {
                        rhsTimeCreated = rhs.getTotalTime();
                    }

                    // Reversed operands give newest first; for example, lhs at 10:05 and rhs at
                    // 10:00 yields a negative result, so lhs comes first.
                    result = rhsTimeCreated.compareTo(lhsTimeCreated);
                }
                return result;
            }
        });
        m_sortedThreads = aList;
    }

    public void newMessagesReceivedForThreads() {
        sortThreads();
        for (OnThreadStateListener listener : m_threadStateListenerMap.keySet()) {
            listener.onThreadUpdated(ThreadUpdateEvent.UNKNOWN_EVENT);
        }
    }

    public Thread getThreadForKey(String key) {

        return m_threadMap.get(key);
    }

    public void subscribeToThreadStateEvent(OnThreadStateListener listener) {
        m_threadStateListenerMap.put(listener, 1);
    }

    public void unsubscribeFromThreadStateEvent(OnThreadStateListener listener) {
        m_threadStateListenerMap.remove(listener);
    }

    public boolean removeThread(Thread thread) {
        m_threadMap.remove(thread.getKey());
        // Removal from the list relies on Thread equality; the method always reports true, even
        // for an unknown key.
        m_sortedThreads.remove(thread);
        return true;
    }
}
