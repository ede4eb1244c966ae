/*
 * Process-wide singleton that builds a ChatProvider for each logged-in operator in the database,
 * keeps them in a map keyed by provider key, and keeps a copy sorted by server name for iteration.
 * It registers as the schedule manager's callback. When schedules change, it recomputes each
 * affected provider's operator state, sends it through CloudMessagingManager, tells the registered
 * listeners, and refreshes the online-status notification. Callbacks are ignored while the
 * constructor is still running.
 */
package com.rensavo.wurrd.core;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.rensavo.schedulealarmmanager.SAMCallback;
import com.rensavo.schedulealarmmanager.SAManager;
import com.rensavo.schedulealarmmanager.ScheduleState;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ChatProviderManager implements SAMCallback {

    public interface ChatProviderManagerListener {
        public void onOperatorStateChange(ChatProvider provider);
    }

    // This class is responsible for managing all the chat providers, and broadcasting
    // messages to them.
    private static ChatProviderManager s_instance;
    /**
     * Holds the authoritative set of providers; m_sortedProviders is rebuilt from it after every
     * add or remove.
     */
    private Map<String, ChatProvider> m_providerMap;
    private List<ChatProvider> m_sortedProviders;
    /**
     * Used as a set: each listener maps to itself, so adding the same listener twice keeps a
     * single entry.
     */
    private Map<ChatProviderManagerListener, Object> m_listenerMap;
    private Logger m_logger;
    private SAManager m_scheduleMgr;
    /**
     * Stays true for the whole constructor, so schedule callbacks fired during init do nothing.
     */
    private boolean m_initializing = true;
    private Context m_context;

    // Get the singleton instance.
    public static ChatProviderManager getInstance(Context context) {
        // Created on the first call; later calls ignore the context and return the same instance.
        if (s_instance == null) {
            s_instance = new ChatProviderManager(context);
        }
        return s_instance;
    }

    public int getProviderCount() {
        return m_providerMap.size();
    }

    /**
     * Returns the current sorted list itself. An add or remove swaps in a new list, so a caller
     * holding the old one keeps the old order and contents.
     */
    public List<ChatProvider> getProviders() {
        return m_sortedProviders;
    }

    public void addProvider(ChatProvider provider) {
        // A provider whose key is already present replaces the earlier one.
        m_providerMap.put(provider.getKey(), provider);
        sortProviders();
    }

    public void removeProvider(ChatProvider provider) {
        m_providerMap.remove(provider.getKey());
        sortProviders();
    }

    public ChatProvider getProviderByOperatorNotificationId(String oprNotificationId) {
        ChatProvider retProvider = null;
        // Linear scan in server-name order; returns the first provider whose operator has this
        // notification ID, or null if none matches.
        for (Iterator<ChatProvider> iter = m_sortedProviders.iterator(); iter.hasNext(); ) {
            ChatProvider curProvider = iter.next();
            String tmpNotifId = curProvider.getOperator().getNotificationID();
            if (tmpNotifId != null && tmpNotifId.equals(oprNotificationId)) {
                retProvider = curProvider;
                break;
            }
        }
        return retProvider;
    }

    public ChatProvider getProviderByKey(String key) {
        return m_providerMap.get(key);
    }

    public void updateAllProviderThreads() {
        for (ChatProvider provider : m_sortedProviders) {
            provider.updateThreadList(false);
        }
    }

    public void getNewMessagesForAllProviders() {
        for (ChatProvider provider : m_sortedProviders) {
            provider.getNewMessages(false);
        }
    }

    public void addListener(ChatProviderManagerListener listener) {
        m_listenerMap.put(listener, listener);
    }

    public void removeListener(ChatProviderManagerListener listener) {
        m_listenerMap.remove(listener);
    }

    //------------------- Private instance methods --------------------//

    private ChatProviderManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to a single
        // activity.
        m_context = context.getApplicationContext();
        m_logger = WurrdSLF4AFactoryWrapper.getInstance(m_context).getLogger(getClass());
        m_scheduleMgr = SAManager.getInstance(m_context);
        // The callback is registered before init. Any state change reported during init is dropped
        // by the m_initializing check.
        m_scheduleMgr.setCallback(this, true);
        m_scheduleMgr.init();
        m_providerMap = new HashMap<>();
        m_listenerMap = new HashMap<>();
        loadProviders();
        // Operator states are sent for every provider first; device info follows after a
        // one-second pause on the calling thread.
        for (ChatProvider provider: m_sortedProviders)
            CloudMessagingManager.getInstance(m_context).updateOperatorState(provider, false);
        // Wait one second before updating the device info.
        try {
            Thread.sleep(DateUtils.SECOND_IN_MILLIS);
        } catch (InterruptedException e) {
        }
        for (ChatProvider provider: m_sortedProviders)
            CloudMessagingManager.getInstance(m_context).updateDeviceInfo(provider);

        m_initializing = false;
    }

    private void loadProviders() {
        List<Operator> operators = DBHelper.getInstance(m_context).getLoggedInOperators();
        for (Operator theOperator : operators) {
            ChatProvider provider = new ChatProvider(theOperator, m_context, m_scheduleMgr);
            m_providerMap.put(provider.getKey(), provider);
            // A null or empty notification ID means the provider has not yet registered for
            // notifications; otherwise its visitor revision info is sent instead.
            if (theOperator.getNotificationID() == null ||
                    theOperator.getNotificationID().isEmpty())
                provider.registerToNotificationServer();
            else {
                CloudMessagingManager.getInstance(m_context)
                        .updateVisitorRevisionInfo(provider);
            }
        }
        sortProviders();
    }


    private void sortProviders() {
        Collection<ChatProvider> providers = m_providerMap.values();
        List<ChatProvider> sortedProviders;
        // A HashMap's values view is not a List, so in practice a new ArrayList is made; the map
        // itself is never reordered.
        if (providers instanceof List) {
            sortedProviders = (List<ChatProvider>) providers;
        } else {
            sortedProviders = new ArrayList<ChatProvider>(providers);
        }

        // Sort the providers.
        Collections.sort(sortedProviders, new Comparator<ChatProvider>() {
            @Override
            public int compare(ChatProvider lhs, ChatProvider rhs) {
                String lhsName = lhs.getOperator().getServer().getServerName();
                String rhsName = rhs.getOperator().getServer().getServerName();
                // String.compareTo is case-sensitive and compares character codes, so "Zeta" sorts
                // before "alpha".
                return lhsName.compareTo(rhsName);
            }
        });
        m_sortedProviders = sortedProviders;
    }

    /******************** SAMCallback Interface Methods ***********************/
    @Override
    public void onScheduleStateChange(SparseArray<ScheduleState> changedSchedules) {
        // Get a unique set of the providers whose schedules changed.
        m_logger.debug("onScheduleStateChange(), " +
                        "changedSchedules size = " +
                        ((changedSchedules != null)? changedSchedules.size():"null"));

        // While initializing, ignore callbacks from SAManager. Update of the
        // operator state will happen as part of the following steps.
        if (!m_initializing) {

            Map<String, ChatProvider> providersToNotify = new HashMap<>();
            if (changedSchedules != null) {
                for (int ii=0; ii<changedSchedules.size(); ++ii) {
                    ScheduleState scheduleState = changedSchedules.valueAt(ii);
                    // Providers are gathered by group tag so each appears once: three changed
                    // schedules tagged A, A, B give two providers to update.
                    ChatProvider provider = providersToNotify.get(scheduleState.getGroupTag());
                    if (provider == null) {
                        provider = m_providerMap.get(scheduleState.getGroupTag());
                        // The group tag is taken to be a provider key; an unknown tag (a removed
                        // provider) is skipped.
                        if (provider != null) {
                            providersToNotify.put(provider.getKey(), provider);
                        }
                    }
                }
            }

            // Each affected provider is recomputed, posted and announced once per callback,
            // however many of its schedules changed.
            for (ChatProvider provider : providersToNotify.values()) {
                // re-compute the schedule state and post to server.
                provider.computeOperatorScheduleState(false);
                CloudMessagingManager.getInstance(m_context).updateOperatorState(provider, false);
                // Callback to listeners.
                for (ChatProviderManagerListener listener : m_listenerMap.keySet()) {
                    listener.onOperatorStateChange(provider);
                }
            }

            // Call out to the chat notification to reflect the current online/offline
            // status for all the operators.
            m_logger.info("onScheduleStateChange(): Calling updateOnlineStatusNotification()");
            // Runs once per callback after all providers are handled, even when no known provider
            // was affected.
            WurrdNotificationManager.getInstance(m_context).updateOnlineStatusNotification();
        }

    }

    public ChatProvider.ScheduleAvailability getGlobalAvailability() {
        ChatProvider.ScheduleAvailability availability =
                ChatProvider.ScheduleAvailability.OFFLINE;

        // ONLINE if any provider is online, stopping at the first one found; with no providers the
        // result stays OFFLINE.
        for (ChatProvider provider : m_sortedProviders) {
            if (provider.isOnline()) {
                availability = ChatProvider.ScheduleAvailability.ONLINE;
                break;
            }
        }

        return availability;
    }

    public Calendar getNextScheduleAlarm() {
        return m_scheduleMgr.getTimeForNextAlarm(null);
    }

    // Trigger a re-evaluation of the states of all schedules.
    public void refreshSchedules() {
        m_scheduleMgr.refreshScheduleStates();
    }

    public SAManager getSAManager() { return m_scheduleMgr; }
}
