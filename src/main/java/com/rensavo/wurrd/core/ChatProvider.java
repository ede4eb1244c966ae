/*
 * Manages one operator's session with one chat server. The constructor chooses a web-access object
 * from the server platform and its usePost flag, and this class is registered as that object's
 * listener. Each request method places its arguments in a map under string keys and sends it. The
 * matching on...Complete callback reads those keys back, updates the local database and the cached
 * revision and provider state, and calls any completion listener. One in-progress flag per request
 * type keeps that request from running twice at once, and the matching callback clears it. Wake
 * locks are taken before background requests and released in their callbacks, and two failure-time
 * windows can trigger an automatic logout.
 */
package com.rensavo.wurrd.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.rensavo.schedulealarmmanager.SAManager;
import com.rensavo.schedulealarmmanager.ScheduleState;
import com.rensavo.wurrd.databinding.Authorization;
import com.rensavo.wurrd.databinding.CannedResponse;
import com.rensavo.wurrd.databinding.PMThreadConfirmation;
import com.rensavo.wurrd.databinding.PUReqProviderState;
import com.rensavo.wurrd.databinding.PURespActiveThread;
import com.rensavo.wurrd.databinding.PURespNotification;
import com.rensavo.wurrd.databinding.PollUpdatesResponse;
import com.rensavo.wurrd.databinding.PostedMessageJSON;
import com.rensavo.wurrd.databinding.PostedThreadMessageJSON;
import com.rensavo.wurrd.databinding.Server;
import com.rensavo.wurrd.databinding.VRIActiveThread;
import com.rensavo.wurrd.databinding.VisitorRevisionInfo;
import com.rensavo.wurrd.interfaces.MessageBubbleContent;
import com.rensavo.wurrd.livehelperchat.LHCServerWebAccess;
import com.rensavo.wurrd.livehelperchat.LHCwithPostSWA;
import com.rensavo.wurrd.mibew2.Mibew2ServerWebAccess;
import com.rensavo.wurrd.mibew2.Mibew2withPostSWA;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.FootPrint;
import com.rensavo.wurrd.persistence.FootPrintDao;
import com.rensavo.wurrd.persistence.Message;
import com.rensavo.wurrd.persistence.MessageDao;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.OperatorDao;
import com.rensavo.wurrd.persistence.ThreadDao;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.NetworkingUtil;
import com.rensavo.wurrd.util.OnActionCompleteListener;
import com.rensavo.wurrd.util.TimedProgressSynchronizer;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Listener for its own ServerWebAccess. Completion listeners passed to public methods travel
 * through the request map under "swa.on.action.complete.key" and are read back from the result
 * map, so the web-access object must return them there.
 */
public class ChatProvider implements ServerWebAccess.Listener
{
    //------------------------------------------------------------------------------------------------------
    public interface ServerFeatures
    {
        /**
         * Capability queries and hooks that initializeInterfaces fills in. Each one delegates
         * straight to the current web-access object, so the answers depend on which platform
         * variant the constructor chose.
         */
        boolean supportsTypingNotifications();
        boolean supportsServerDetailsUpdate();
        boolean supportsOperatorDetailsUpdate();
        boolean supportsCannedResponses();
        boolean supportsVisitorFootPrint();
        boolean hasMinimumPlugins();
        boolean hasLatestPlugins();
        /**
         * Prompt text returned by getPluginUpdateNotificationMessage, but only while the minimum
         * plugins are missing and the daily throttle allows it.
         */
        String getUpdatePluginsMessage();
        /**
         * Called from onServerDetailsComplete only when the server-details response actually
         * changed the stored server record.
         */
        void onServerDetailsUpdated();
    }
    //------------------------------------------------------------------------------------------------------
    public interface OperatorPermissions
    {
        /**
         * Called from onOperatorDetailsComplete only when the operator-details response changed
         * the stored operator record.
         */
        void onOperatorDetailsUpdated();
    }
    //------------------------------------------------------------------------------------------------------
    public enum ScheduleAvailability
    {
        /**
         * Each value carries an int code that setOnlineNotificationShown stores in shared
         * preferences, so these codes must not change or stored comparisons will stop matching.
         */
        ONLINE(1), OFFLINE(0), UNKNOWN(-1);

        /**
         * Reverse of toInt. Only 0 and 1 map to a known state; any other value, such as -1 or 7,
         * yields UNKNOWN.
         */
        public static ScheduleAvailability fromInt(int val)
        {
            ScheduleAvailability scheduleAvailability;
            switch (val)
            {
                case 0:
                    scheduleAvailability = OFFLINE;
                    break;

                case 1:
                    scheduleAvailability = ONLINE;
                    break;

                default:
                    scheduleAvailability = UNKNOWN;
                    break;
            }
            return scheduleAvailability;
        }

        private ScheduleAvailability(int val)
        {
            m_value = val;
        }

        public int toInt()
        {
            return m_value;
        }

        /**
         * Stable int code returned by toInt and used as the persisted form.
         */
        private int m_value;
    }
    //------------------------------------------------------------------------------------------------------

    private static final String SUNDAY = "SUNDAY";
    private static final String MONDAY = "MONDAY";
    private static final String TUESDAY = "TUESDAY";
    private static final String WEDNESDAY = "WEDNESDAY";
    private static final String THURSDAY = "THURSDAY";
    private static final String FRIDAY = "FRIDAY";
    private static final String SATURDAY = "SATURDAY";
    /**
     * Compared against whole elapsed seconds in incrementExpiredRefreshTokenCount. A logout
     * happens only when the elapsed time is strictly greater, so exactly 900 seconds does not
     * trigger it.
     */
    private static final long SESSION_EXPIRED_THRESHOLD = 900; // 15 minutes in seconds
    /**
     * Page-not-found window in seconds, used the same way as above in incrementPageNotFoundCount:
     * 3601 seconds triggers a logout, 3600 does not.
     */
    private static final long SERVER_NOT_FOUND_THRESHOLD = 3600; // 1 Hour in seconds
    /**
     * Minimum seconds between plugin-update prompts, checked in getPluginUpdateNotificationMessage
     * against the time stored by setPluginUpdateNotificationShown.
     */
    private static final long PLUGIN_UPDATE_NOTIF_THRESHOLD = 86400; // 1 Day in seconds

    private Context m_context;
    private Logger m_logger;
    private SharedPreferences m_sharedPreferences;
    private DeviceUtil m_deviceUtil;
    private NetworkingUtil m_networkingUtil;
    private Operator m_operator;
    /**
     * Cached operator key, filled lazily by getKey. It serves as the schedule group tag and as the
     * suffix of every per-provider preference key.
     */
    private String m_key;
    private AccessTokenCurator m_accessTokenCurator;
    private ThreadManagerLocal m_threadManagerLocal;
    /**
     * Snapshot of the thread revision and of the per-thread last ids, rebuilt by
     * saveVisitorRevisionInfo after thread or message changes.
     */
    private VisitorRevisionInfo m_visitorRevisionInfo;
    private SAManager m_scheduleMgr;
    /**
     * Read and written only under m_lastAvailabilityLock, together with the availability below, so
     * the two always describe the same computation.
     */
    private Calendar m_lastComputedNextScheduleEvent;
    private ScheduleAvailability m_lastComputedScheduleAvailability;
    private ServerWebAccess m_serverWebAccess;
    /**
     * State sent with each poll. It is built from m_visitorRevisionInfo plus the current access
     * token. A token refresh updates its token in place, while revision changes replace the whole
     * object.
     */
    private PUReqProviderState m_providerState;
    /**
     * One synchronizer per request type. The request method tests and sets its flag inside one
     * synchronized block, and only the matching completion callback clears it. A call made while
     * the flag is set returns without sending anything.
     */
    private final TimedProgressSynchronizer m_postingMessagesProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_updatingThreadListProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_gettingNewMessagesProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_pollingForUpdatesProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_pingThreadProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_updatingServerDetailsProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_updatingOperatorDetailsProgressSynchronizer = new TimedProgressSynchronizer();
    private final TimedProgressSynchronizer m_updatingCannedResponsesProgressSynchronizer = new TimedProgressSynchronizer();
    /**
     * Separate monitors for the token counter, the schedule cache and the two failure windows, so
     * these do not block each other.
     */
    private final Object m_notServerInvalidTokenLock = new Object();
    private final Object m_lastAvailabilityLock = new Object();
    private final Object m_expiredRefreshTokenLock = new Object();
    private final Object m_pageNotFoundLock = new Object();
    /**
     * Boxed counter, changed only under m_notServerInvalidTokenLock. The constructor sets it to 0
     * before any increment can run.
     */
    private Integer m_notServerInvalidTokenCount;
    /**
     * Start time of the expired-refresh-token window in epoch millis. The value 0 means no window
     * is open.
     */
    private long m_expiredRefreshTokenStartMillis;
    /**
     * Start time of the page-not-found window in epoch millis. The value 0 means no window is
     * open.
     */
    private long m_pageNotFoundStartMillis;
    /**
     * Preference keys are suffixed with the operator key so that several providers sharing the
     * default preferences do not overwrite each other.
     */
    private String m_lastAvailabilityPrefKey;
    private String m_lastNextEventMillisPrefKey;
    private String m_supportsFullRestAPIPrefKey;
    private String m_lastPluginUpdateNotifMillisPrefKey;

    private ServerFeatures m_serverFeatures;
    private OperatorPermissions m_operatorPermissions;

    //------------------------------------------------------------------------------------------------------
    public ChatProvider(Operator operator, Context context, SAManager scheduleMgr)
    {
        // Keeps the application context rather than the caller's, since this object lives across
        // screens and callbacks.
        m_context = context.getApplicationContext();
        m_logger = WurrdSLF4AFactoryWrapper.getInstance(m_context).getLogger(getClass());
        m_operator = operator;
        m_scheduleMgr = scheduleMgr;

        m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        // The keys must exist before processUpgrade runs, because it reads and removes
        // m_supportsFullRestAPIPrefKey.
        m_lastAvailabilityPrefKey = "last.availability.key.for."+getKey();
        m_lastNextEventMillisPrefKey = "last.next.event.millis.key.for."+getKey();
        m_lastPluginUpdateNotifMillisPrefKey = "last.plugin.update.notif.time.for."+getKey();
        m_supportsFullRestAPIPrefKey = "supports.full.rest.api.key.for."+getKey();

        m_logger.info("Initializing ChatProvider for server {}", m_operator.getServer().getServerName());

        // The curator and the thread manager are created first because the web-access object
        // receives both right after it is built.
        m_accessTokenCurator = new AccessTokenCurator(m_operator);
        m_threadManagerLocal = new ThreadManagerLocal(m_operator, m_context);

        // Must run before getUsePost is read below. It fills a null usePost from the old
        // preference, and negating a null Boolean would fail to unbox.
        processUpgrade();
        String chatPlatform = m_operator.getServer().getServerPlatform();
        boolean supportsFullRestAPI = !m_operator.getServer().getUsePost();
        // Only the exact string "livehelperchat" selects the Live Helper Chat classes. Null or any
        // other platform falls to Mibew2. In both cases usePost true picks the POST-only variant.
        if (chatPlatform != null && chatPlatform.equals("livehelperchat"))
        {
            if (supportsFullRestAPI)
            {
                m_serverWebAccess = new LHCServerWebAccess(m_context, m_operator.getServer().getServerURL(), this);
            } else
            {
                m_serverWebAccess = new LHCwithPostSWA(m_context, m_operator.getServer().getServerURL(), this);
            }
        } else
        {
            if (supportsFullRestAPI)
            {
                m_serverWebAccess = new Mibew2ServerWebAccess(m_context, m_operator.getServer().getServerURL(), this);
            } else
            {
                m_serverWebAccess = new Mibew2withPostSWA(m_context, m_operator.getServer().getServerURL(), this);
            }
        }
        m_serverWebAccess.setAccessTokenCurator(m_accessTokenCurator);
        m_serverWebAccess.setThreadManagerLocal(m_threadManagerLocal);

        m_deviceUtil = DeviceUtil.getInstance(m_context);
        m_networkingUtil = NetworkingUtil.getInstance(m_context);

        // Runs after m_serverWebAccess is assigned, because every wrapper method delegates to it.
        initializeInterfaces();

        // Zero start times mean no failure window is open, so the first failure will start one.
        m_notServerInvalidTokenCount = 0;
        m_expiredRefreshTokenStartMillis = 0;
        m_pageNotFoundStartMillis = 0;

        // Builds the initial provider state, so pollForUpdates has a state to send even before any
        // thread update arrives.
        saveVisitorRevisionInfo();
        // Keeps the field non-null before the first computation. computeOperatorScheduleState then
        // replaces it with OFFLINE or ONLINE.
        m_lastComputedScheduleAvailability = ScheduleAvailability.UNKNOWN;
        // Passes true so the schedule manager refreshes its states before they are read.
        computeOperatorScheduleState(true);
    }

    //------------------------------------------------------------------------------------------------------
    public void updateNotificationID(String notificationID)
    {
        // Persists the new notification ID at once through the operator's own update.
        m_operator.setNotificationID(notificationID);
        m_operator.update();
    }
    //------------------------------------------------------------------------------------------------------
    public void updateServerDetails(OnActionCompleteListener onActionCompleteListener)
    {
        // The test and the set happen in one synchronized block, so two callers cannot both pass.
        // The flag stays set until onServerDetailsComplete clears it. An ignored call never
        // invokes its listener.
        m_logger.info("Updating server details for provider {}", m_operator.getServer().getServerName());

        synchronized (m_updatingServerDetailsProgressSynchronizer)
        {
            if ( m_updatingServerDetailsProgressSynchronizer.isInProgress() )
            {
                m_logger.debug("Another server details update in progress. Ignoring this");
                return;
            }
            m_updatingServerDetailsProgressSynchronizer.inProgress(true);
        }
        // The listener is carried in the request map and read back from the result map in
        // onServerDetailsComplete.
        Map<String,Object> args = new HashMap<>();
        args.put("swa.on.action.complete.key", onActionCompleteListener);
        m_serverWebAccess.updateServerDetails(args);
    }
    //------------------------------------------------------------------------------------------------------
    public void updateOperatorDetails(OnActionCompleteListener onActionCompleteListener)
    {
        // Same guard pattern as updateServerDetails, with the flag cleared in
        // onOperatorDetailsComplete.
        m_logger.info("Updating operator details for provider {}", m_operator.getCommonName());

        synchronized (m_updatingOperatorDetailsProgressSynchronizer)
        {
            if ( m_updatingOperatorDetailsProgressSynchronizer.isInProgress() )
            {
                m_logger.debug("Another operator details update in progress. Ignoring this");
                return;
            }
            m_updatingOperatorDetailsProgressSynchronizer.inProgress(true);
        }
        Map<String,Object> args = new HashMap<>();
        args.put("swa.on.action.complete.key", onActionCompleteListener);
        m_serverWebAccess.updateOperatorDetails(args);
    }
    //------------------------------------------------------------------------------------------------------
    public void updateCannedResponses(OnActionCompleteListener onActionCompleteListener)
    {
        // Same guard pattern again, with the flag cleared in onCannedResponsesComplete.
        m_logger.info("Updating canned responses for provider {}", m_operator.getCommonName());

        synchronized (m_updatingCannedResponsesProgressSynchronizer)
        {
            if ( m_updatingCannedResponsesProgressSynchronizer.isInProgress() )
            {
                m_logger.debug("Another canned responses update in progress. Ignoring this");
                return;
            }
            m_updatingCannedResponsesProgressSynchronizer.inProgress(true);
        }
        Map<String,Object> args = new HashMap<>();
        args.put("swa.on.action.complete.key", onActionCompleteListener);
        m_serverWebAccess.updateCannedResponses(args);
    }
    //------------------------------------------------------------------------------------------------------
    public AccessTokenCurator getAccessTokenCurator() { return m_accessTokenCurator; }
    //------------------------------------------------------------------------------------------------------
    public Operator getOperator() { return m_operator; }
    //------------------------------------------------------------------------------------------------------
    public ServerFeatures getServerFeatures() { return m_serverFeatures; }
    //------------------------------------------------------------------------------------------------------
    public OperatorPermissions getOperatorPermissions() { return m_operatorPermissions; }
    //------------------------------------------------------------------------------------------------------
    public ThreadManagerLocal getThreadManager() { return m_threadManagerLocal; }
    //------------------------------------------------------------------------------------------------------
    public Calendar getLastComputedNextScheduleEvent()
    {
        // Read under the same lock that computeOperatorScheduleState writes under. The result may
        // be null when the schedule manager reports no next alarm.
        synchronized (m_lastAvailabilityLock)
        {
            return m_lastComputedNextScheduleEvent;
        }
    }
    //------------------------------------------------------------------------------------------------------
    public ScheduleAvailability getLastComputedScheduleAvailability()
    {
        synchronized (m_lastAvailabilityLock)
        {
            return m_lastComputedScheduleAvailability;
        }
    }
    //------------------------------------------------------------------------------------------------------
    public boolean isOnline() { return getLastComputedScheduleAvailability().equals(ScheduleAvailability.ONLINE); }
    //------------------------------------------------------------------------------------------------------
    public boolean isOperatorViewingThread() { return m_threadManagerLocal.isOperatorViewingThread(); }
    //------------------------------------------------------------------------------------------------------
    public Integer getNotServerInvalidTokenCount()
    {
        // Returns the boxed count as read under the lock. Later increments create new Integer
        // values and do not change the returned one.
        synchronized (m_notServerInvalidTokenLock)
        {
            return m_notServerInvalidTokenCount;
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void incrementNotServerInvalidTokenCount()
    {
        // The count only grows until resetNotServerInvalidTokenCount sets it back to 0, which
        // happens after a successful token refresh.
        synchronized (m_notServerInvalidTokenLock)
        {
            m_notServerInvalidTokenCount++;
            m_logger.info("incrementNotServerInvalidTokenCount():  count = "+m_notServerInvalidTokenCount);
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void resetNotServerInvalidTokenCount()
    {
        synchronized (m_notServerInvalidTokenLock)
        {
            m_notServerInvalidTokenCount = 0;
            m_logger.info("resetNotServerInvalidTokenCount():  count = "+m_notServerInvalidTokenCount);
        }
    }
    //------------------------------------------------------------------------------------------------------
    public long getExpiredRefreshTokenElapsedMillis()
    {
        // Returns 0 while no window is open, otherwise now minus the start. For example, a start
        // at 10:00:00 read at 10:16:40 gives 1,000,000 ms.
        synchronized (m_expiredRefreshTokenLock)
        {
            long timeElapsed = 0;
            if ( m_expiredRefreshTokenStartMillis != 0 )
            {
                timeElapsed = (Calendar.getInstance().getTimeInMillis() - m_expiredRefreshTokenStartMillis);
            }
            return(timeElapsed);
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void incrementExpiredRefreshTokenCount()
    {
        // The first failure opens the window. Later failures compare the elapsed time with
        // SESSION_EXPIRED_THRESHOLD and start an auto logout once it is exceeded. The window is
        // not cleared here, so each further failure past the threshold calls initiateAutoLogout
        // again until resetExpiredRefreshTokenCount runs.
        synchronized (m_expiredRefreshTokenLock)
        {
            if ( m_expiredRefreshTokenStartMillis == 0 )
            {
                m_logger.debug("incrementExpiredRefreshTokenCount(): Starting the count");
                m_expiredRefreshTokenStartMillis = Calendar.getInstance().getTimeInMillis();
            } else
            {
                // Calling the getter here re-enters the same monitor, which Java allows. Integer
                // division truncates, so 900,999 ms becomes 900 s and does not exceed the
                // threshold.
                long elapsedTimeInSec = getExpiredRefreshTokenElapsedMillis() / DateUtils.SECOND_IN_MILLIS;
                m_logger.debug("incrementExpiredRefreshTokenCount():  time interval = " + elapsedTimeInSec + " seconds");
                if (elapsedTimeInSec > SESSION_EXPIRED_THRESHOLD)
                {
                    // We are still not able to refresh access token. We can not let the operator
                    // employ a dead session. Log him off

                    initiateAutoLogout( WurrdNotificationManager.AUTO_LOGOUT_REASON_SESSION_EXPIRED );
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void resetExpiredRefreshTokenCount()
    {
        // Closes the window. onRefeshAccessComplete calls this after a refresh that returned new
        // tokens.
        synchronized (m_expiredRefreshTokenLock)
        {
            m_expiredRefreshTokenStartMillis = 0;
            m_logger.info("resetExpiredRefreshTokenCount()");
        }
    }
    //------------------------------------------------------------------------------------------------------
    public long getPageNotFoundElapsedMillis()
    {
        // Same calculation as getExpiredRefreshTokenElapsedMillis, but for the page-not-found
        // window.
        synchronized (m_pageNotFoundLock)
        {
            long timeElapsed = 0;
            if ( m_pageNotFoundStartMillis != 0 )
            {
                timeElapsed = (Calendar.getInstance().getTimeInMillis() - m_pageNotFoundStartMillis);
            }
            return(timeElapsed);
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void incrementPageNotFoundCount()
    {
        // Reached only through checkPageNotFound after a working internet connection is confirmed.
        // The first confirmed failure opens the window; a later one more than 3600 s after it
        // starts an auto logout.
        synchronized (m_pageNotFoundLock)
        {
            if ( m_pageNotFoundStartMillis == 0 )
            {
                m_logger.debug("incrementPageNotFoundCount(): Starting the count");
                m_pageNotFoundStartMillis = Calendar.getInstance().getTimeInMillis();
            } else
            {
                long elapsedTimeInSec = getPageNotFoundElapsedMillis() / DateUtils.SECOND_IN_MILLIS;
                m_logger.debug("incrementPageNotFoundCount():  time interval = " + elapsedTimeInSec + " seconds");

                if (elapsedTimeInSec > SERVER_NOT_FOUND_THRESHOLD)
                {
                    initiateAutoLogout( WurrdNotificationManager.AUTO_LOGOUT_REASON_SERVER_NOT_FOUND );
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void resetPageNotFoundCount()
    {
        // Every successful request callback calls this, so any single success closes the window.
        synchronized (m_pageNotFoundLock)
        {
            m_pageNotFoundStartMillis = 0;
            m_logger.debug("resetPageNotFoundCount()");
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void loadDefaultSchedule()
    {
        // Creates seven daily schedules starting today, each from 9:00 AM for 480 minutes, which
        // ends at 5:00 PM. Each is tagged with its day name and grouped under the provider key.
        // Saturday and Sunday are added but disabled. Calendar.HOUR is the 12-hour field, so AM_PM
        // is set as well.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR, 9);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.AM_PM, Calendar.AM);
        int durationMinutes = 8*60;

        // Callbacks stay suspended while the batch is added, and are resumed only after the
        // availability has been recomputed below.
        m_scheduleMgr.suspendCallbacks();
        for (int count = 0; count < 7; count++)
        {
            int calendarDayOfWeek = time.get(Calendar.DAY_OF_WEEK);
            long newSchedID = m_scheduleMgr.addSchedule(time, durationMinutes, 3,
                    getDayTag(calendarDayOfWeek), getKey());
            // For example, if today is Friday, the loop creates Fri and Mon–Thu enabled, and Sat
            // and Sun disabled.
            boolean bLeaveEnabled = !(calendarDayOfWeek == Calendar.SATURDAY || calendarDayOfWeek == Calendar.SUNDAY);
            if (!bLeaveEnabled)
            {
                m_scheduleMgr.disableSchedule(newSchedID);
            }
            // Advancing one day per pass for seven passes covers each weekday exactly once,
            // whatever day the loop starts on.
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Reads the schedule states without requesting a refresh before callbacks resume.
        computeOperatorScheduleState(false);
        m_scheduleMgr.resumeCallbacks();
    }
    //------------------------------------------------------------------------------------------------------
    public void logout(OnActionCompleteListener onActionCompleteListener)
    {
        // The result goes to onLogoutComplete, which tears down local state and reports success
        // whatever status the server returned.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("swa.on.action.complete.key", onActionCompleteListener);
        m_serverWebAccess.logoutOperator(args);
    }
    //------------------------------------------------------------------------------------------------------
    public boolean hasPendingMessages()
    {
        return( m_threadManagerLocal.getPendingMessageThreads().size() > 0 );
    }
    //------------------------------------------------------------------------------------------------------
    public void postPendingMessages(OnActionCompleteListener onActionCompleteListener)
    {
        // Returns at once if a post is already running. A message created during that time stays
        // pending until the next call to this method.
        synchronized (m_postingMessagesProgressSynchronizer)
        {
            if ( m_postingMessagesProgressSynchronizer.isInProgress() )
            {
                return;
            }
            m_postingMessagesProgressSynchronizer.inProgress(true);
        }
        List<com.rensavo.wurrd.persistence.Thread> threadsWithMessages = m_threadManagerLocal.getPendingMessageThreads();
        // With nothing to send, no completion callback will come, so the flag must be cleared here
        // or later posts would be blocked.
        if (threadsWithMessages.size() == 0)
        {
            synchronized (m_postingMessagesProgressSynchronizer)
            {
                m_postingMessagesProgressSynchronizer.inProgress(false);
            }
        }
        else
        {
            // Builds one entry per thread with pending messages, carrying the thread SID, the
            // thread token, and each message's text with its sent-message ID as the client message
            // id.
            List<PostedThreadMessageJSON> threadMessagesToPost= new ArrayList<PostedThreadMessageJSON>();
            for(com.rensavo.wurrd.persistence.Thread thread : threadsWithMessages)
            {
                List<PostedMessageJSON> postedMessageJSONList = new ArrayList<PostedMessageJSON>();
                List<Message> pendingMessages = m_threadManagerLocal.getPendingMessagesForThread(thread);
                for (Message message: pendingMessages)
                {
                    PostedMessageJSON postedMessageJSON = new PostedMessageJSON();
                    postedMessageJSON.setMessage(message.getMessage());
                    postedMessageJSON.setClientmessageid(message.getSentMessageID());
                    postedMessageJSONList.add(postedMessageJSON);
                }
                PostedThreadMessageJSON postedThreadMessageJSON = new PostedThreadMessageJSON();
                postedThreadMessageJSON.setThreadid(thread.getThreadSID());
                postedThreadMessageJSON.setToken(thread.getToken());
                postedThreadMessageJSON.setMessages(postedMessageJSONList);
                threadMessagesToPost.add(postedThreadMessageJSON);
            }
            // The wake lock is taken only when a request is actually sent. It is released in
            // onPostMessagesComplete.
            m_deviceUtil.acquireWakeLock();
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("swa.thread.messages.to.post.key", threadMessagesToPost);
            args.put("swa.on.action.complete.key", onActionCompleteListener);
            m_serverWebAccess.postMessages(args);
        }
    }
    //------------------------------------------------------------------------------------------------------
    public Collection<com.rensavo.wurrd.persistence.Thread> getActiveThreads()
    {
        return(m_threadManagerLocal.getActiveThreads());
    }
    //------------------------------------------------------------------------------------------------------
    public void updateThreadList(boolean timerInitiated)
    {
        // The flag is cleared and the wake lock released in onUpdateThreadsComplete on every path.
        synchronized (m_updatingThreadListProgressSynchronizer)
        {
            if ( m_updatingThreadListProgressSynchronizer.isInProgress() )
            {
                return;
            }
            m_updatingThreadListProgressSynchronizer.inProgress(true);
        }
        m_deviceUtil.acquireWakeLock();
        Map<String, Object> args = new HashMap<String, Object>();
        m_serverWebAccess.updateThreads(args);
    }
    //------------------------------------------------------------------------------------------------------
    public void getNewMessages(boolean timerInitiated)
    {
        // The flag is cleared and the wake lock released in onGetNewMessagesComplete on every
        // path.
        synchronized (m_gettingNewMessagesProgressSynchronizer)
        {
            if ( m_gettingNewMessagesProgressSynchronizer.isInProgress() )
            {
                return;
            }
            m_gettingNewMessagesProgressSynchronizer.inProgress(true);
        }
        m_deviceUtil.acquireWakeLock();
        Map<String, Object> args = new HashMap<String, Object>();
        m_serverWebAccess.getNewMessages(args);
    }
    //------------------------------------------------------------------------------------------------------
    public void refreshAccessToken(boolean timerInitiated)
    {
        // Unlike the other background requests, this one has no in-progress guard and no wake
        // lock. Its result arrives in onRefeshAccessComplete.
        Map<String, Object> args = new HashMap<String, Object>();
        m_serverWebAccess.refreshOperatorAccessToken(args);
    }

    //------------------------------------------------------------------------------------------------------
    public VisitorRevisionInfo getVisitorRevisionInfo()
    {
        return(m_visitorRevisionInfo);
    }
    //------------------------------------------------------------------------------------------------------
    public boolean accessTokenRefeshNeeded()
    {
        return(m_accessTokenCurator.accessTokenRefeshNeeded());
    }
    //------------------------------------------------------------------------------------------------------
    public void registerToNotificationServer()
    {
        // Passes a null listener, so no completion is reported back to this provider.
        CloudMessagingManager.getInstance(m_context).registerOperator(this, null);
    }
    //------------------------------------------------------------------------------------------------------
    public void startChat(com.rensavo.wurrd.persistence.Thread thread, boolean forcedTakeOver,
                          OnActionCompleteListener onActionCompleteListener)
    {
        // Looks up the stored thread by key so the web-access object works on the managed
        // instance. If the key is unknown, the method returns and the listener is never called.
        com.rensavo.wurrd.persistence.Thread realthread = m_threadManagerLocal.getThreadByKey(thread.getKey());
        if ( realthread ==null ) return;

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("swa.chat.thread.key", realthread);
        args.put("swa.on.action.complete.key", onActionCompleteListener);
        // The force flag is put in the map only when true. Its absence means a normal start.
        if (forcedTakeOver)
        {
            args.put("swa.force.take.over.key", true);
        }
        m_serverWebAccess.startChat(args);
    }
    //------------------------------------------------------------------------------------------------------
    public void closeChat(com.rensavo.wurrd.persistence.Thread thread,
                          OnActionCompleteListener onActionCompleteListener)
    {
        // Same lookup rule as startChat: an unknown thread key returns silently without calling
        // the listener.
        com.rensavo.wurrd.persistence.Thread realthread = m_threadManagerLocal.getThreadByKey(thread.getKey());
        if ( realthread ==null ) return;

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("swa.chat.thread.key", realthread);
        args.put("swa.on.action.complete.key", onActionCompleteListener);
        m_serverWebAccess.closeChat(args);
    }
    //------------------------------------------------------------------------------------------------------
    public boolean deleteThread(com.rensavo.wurrd.persistence.Thread thread)
    {
        // Removes the thread locally only; no server request is made.
        return( m_threadManagerLocal.removeThread(thread) );
    }
    //------------------------------------------------------------------------------------------------------
    public void postMessage(com.rensavo.wurrd.persistence.Thread thread, String message,
                            OnActionCompleteListener onActionCompleteListener)
    {
        // Stores the text as a pending message on the managed thread, then sends every pending
        // message of every thread through postPendingMessages. If a post is already running, that
        // call returns and this listener is not invoked.
        com.rensavo.wurrd.persistence.Thread realthread = m_threadManagerLocal.getThreadByKey(thread.getKey());
        if ( realthread ==null ) return;

        Message newMessage = m_threadManagerLocal.createMessageForThread(realthread, message);
        if (newMessage != null)
        {
            // Appends to the caller's thread object, which may be a different instance from
            // realthread, so that the caller's message list shows the new message.
            thread.getMessages().add(newMessage);
        }
        postPendingMessages(onActionCompleteListener);
    }
    //------------------------------------------------------------------------------------------------------
    public String getKey()
    {
        // Lazily cached. The constructor's first call fills it before any preference key is built.
        if ( m_key == null )
        {
            m_key = m_operator.getKey();
        }
        return( m_key );
    }
    //------------------------------------------------------------------------------------------------------
    public void pollForUpdates()
    {
        // Sends the current provider state. The web-access object returns that same object under
        // "swa.provider.state.key", and onPollForUpdatesComplete compares the response against it.
        synchronized (m_pollingForUpdatesProgressSynchronizer)
        {
            if ( m_pollingForUpdatesProgressSynchronizer.isInProgress() )
            {
                return;
            }
            m_pollingForUpdatesProgressSynchronizer.inProgress(true);
        }
        m_deviceUtil.acquireWakeLock();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("swa.provider.state.key", getProviderState());
        m_serverWebAccess.pollForUpdates(args);
    }
    //------------------------------------------------------------------------------------------------------
    public void pingThread(com.rensavo.wurrd.persistence.Thread thread,
                           OnActionCompleteListener onActionCompleteListener)
    {
        // When the server lacks typing notifications nothing is sent and the listener is never
        // called. The thread is passed as given, without the key lookup that startChat uses.
        if ( m_serverFeatures.supportsTypingNotifications() )
        {
            synchronized (m_pingThreadProgressSynchronizer)
            {
                if (m_pingThreadProgressSynchronizer.isInProgress())
                {
                    return;
                }
                m_pingThreadProgressSynchronizer.inProgress(true);
            }
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("swa.chat.thread.key", thread);
            args.put("swa.on.action.complete.key", onActionCompleteListener);
            m_serverWebAccess.pingThread(args);
        }
    }
    //------------------------------------------------------------------------------------------------------
    public boolean isOnlineNotificationShown()
    {
        // True only when both the stored availability and the stored next-event millis equal the
        // last computed ones. With defaults of -1 and 0, nothing stored yields false, since the
        // computed availability is never UNKNOWN after construction.
        boolean retVal = false;

        synchronized (m_lastAvailabilityLock)
        {
            int prefAvailability = m_sharedPreferences.getInt(m_lastAvailabilityPrefKey, ScheduleAvailability.UNKNOWN.toInt() );
            long prefNextEventMillis = m_sharedPreferences.getLong(m_lastNextEventMillisPrefKey, 0 );

            long computedNextEventMillis = 0;
            // A null next event is treated as 0 here and in setOnlineNotificationShown, so the two
            // sides compare alike.
            if ( m_lastComputedNextScheduleEvent != null )
            {
                computedNextEventMillis = m_lastComputedNextScheduleEvent.getTimeInMillis();
            }

            // For example, if ONLINE (1) with a next event at 17:00 was stored, then after the
            // schedule turns off the computed availability is 0 and the method returns false.
            if ( (m_lastComputedScheduleAvailability.toInt() == prefAvailability) && (computedNextEventMillis == prefNextEventMillis) )
            {
                retVal = true;
            }
            m_logger.info("isOnlineNotificationShown() for {} = {}: prefAvailability = {}, prefNextEvent = {}, lastComputedAvailability = {}, lastComputedNextEvent = {}",
                    m_operator.getServer().getServerName(), retVal, prefAvailability, prefNextEventMillis, m_lastComputedScheduleAvailability.toInt(), computedNextEventMillis );
        }

        return( retVal );
    }
    //------------------------------------------------------------------------------------------------------
    public void setOnlineNotificationShown()
    {
        // Stores the current pair that isOnlineNotificationShown compares against. commit writes
        // synchronously before the lock is released.
        synchronized (m_lastAvailabilityLock)
        {
            int prefAvailability = m_lastComputedScheduleAvailability.toInt();
            long prefNextEventMillis = 0;
            if ( m_lastComputedNextScheduleEvent != null )
            {
                prefNextEventMillis = m_lastComputedNextScheduleEvent.getTimeInMillis();
            }
            m_logger.info("setOnlineNotificationShown() for {}, prefAvailability = {}, prefNextEvent = {}", 
                m_operator.getServer().getServerName(), prefAvailability, prefNextEventMillis );
            m_sharedPreferences.edit()
                .putInt(m_lastAvailabilityPrefKey, prefAvailability)
                .putLong(m_lastNextEventMillisPrefKey, prefNextEventMillis)
                .commit();
        }
    }
    //------------------------------------------------------------------------------------------------------
    public void computeOperatorScheduleState(boolean sendSchedulerRequest)
    {
        // The state list is fetched outside the lock, and only the assignments are made under it.
        if ( sendSchedulerRequest )
        {
            m_scheduleMgr.refreshScheduleStates();
        }
        List<ScheduleState> scheduleStateList = m_scheduleMgr.getScheduleStatesByGroupTag(getKey());

        synchronized (m_lastAvailabilityLock)
        {
            // Defaults to OFFLINE. The result becomes ONLINE only when the first state in the
            // group reports its group enabled and its group state equal to "ON"; an empty or null
            // list stays OFFLINE.
            m_lastComputedScheduleAvailability = ScheduleAvailability.OFFLINE;
            if (scheduleStateList != null && scheduleStateList.size() > 0)
            {
                if (scheduleStateList.get(0).isGroupEnabled() && scheduleStateList.get(0).getGroupState().equals("ON"))
                {
                    m_lastComputedScheduleAvailability = ScheduleAvailability.ONLINE;
                }
            }
            // May be null when no alarm is pending. Readers then use 0 in its place.
            m_lastComputedNextScheduleEvent = m_scheduleMgr.getTimeForNextAlarm(getKey());

            m_logger.info("Computing the operator schedule state for {}: Availability = {}",
                    getOperator().getServer().getServerName(), m_lastComputedScheduleAvailability);
        }
    }
    //------------------------------------------------------------------------------------------------------
    private void removeSchedule()
    {
        // Deletes every schedule carrying this provider's group tag, including those made by
        // loadDefaultSchedule.
        m_scheduleMgr.deleteSchedulesByGroupTag(getKey());
    }
    //------------------------------------------------------------------------------------------------------
    private String getDayTag(int calendarDayOfWeek)
    {
        // Maps Calendar day constants to the tag strings above. Any other value returns null.
        String retVal = null;
        switch(calendarDayOfWeek)
        {
            case Calendar.SUNDAY:
                retVal = SUNDAY;
                break;

            case Calendar.MONDAY:
                retVal = MONDAY;
                break;

            case Calendar.TUESDAY:
                retVal = TUESDAY;
                break;

            case Calendar.WEDNESDAY:
                retVal = WEDNESDAY;
                break;

            case Calendar.THURSDAY:
                retVal = THURSDAY;
                break;

            case Calendar.FRIDAY:
                retVal = FRIDAY;
                break;

            case Calendar.SATURDAY:
                retVal = SATURDAY;
                break;
        }
        return(retVal);
    }
    //------------------------------------------------------------------------------------------------------
    private void deleteProviderPreferences()
    {
        // Removes all four per-provider keys during logout, so a later login for the same operator
        // starts with fresh values.
        m_sharedPreferences.edit()
            .remove(m_lastAvailabilityPrefKey)
            .remove(m_lastNextEventMillisPrefKey)
            .remove(m_supportsFullRestAPIPrefKey)
            .remove(m_lastPluginUpdateNotifMillisPrefKey).commit();
    }
    //------------------------------------------------------------------------------------------------------
    private VisitorRevisionInfo computeVisitorRevisionInfo()
    {
        // Collects the operator's thread revision plus one entry per active thread that is not
        // closed or left. Each entry holds the SID, token, last message revision and last
        // footprint id that processPollForUpdatesResponse compares against.
        VisitorRevisionInfo tmpVisitorRevisionInfo = new VisitorRevisionInfo();
        tmpVisitorRevisionInfo.setThreadrevision(m_operator.getThreadRevision());
        for(com.rensavo.wurrd.persistence.Thread thread : m_threadManagerLocal.getActiveThreads())
        {
            if ( !thread.isClosedOrLeft() )
            {
                tmpVisitorRevisionInfo.getActivethreads().add(new VRIActiveThread(thread.getThreadSID(), thread.getToken(), thread.getLastMessageRevision(), thread.getLastFootPrintId()));
            }
        }
        return(tmpVisitorRevisionInfo);
    }
    //------------------------------------------------------------------------------------------------------
    private void saveVisitorRevisionInfo()
    {
        // Replaces both objects. A poll already in flight keeps the state object it was sent with,
        // and its response is compared with that object.
        m_visitorRevisionInfo = computeVisitorRevisionInfo();
        m_providerState = new PUReqProviderState(m_visitorRevisionInfo);
        m_providerState.setAccesstoken(m_operator.getAccessToken());
    }
    //------------------------------------------------------------------------------------------------------
    private PUReqProviderState getProviderState()
    {
        return(m_providerState);
    }
    //------------------------------------------------------------------------------------------------------
    private void processUpgrade()
    {
        // When the server has no usePost value yet, derive it from the stored preference and drop the preference

        if ( m_operator.getServer().getUsePost() == null )
        {
            // A missing preference defaults to full REST support, giving usePost false. A stored
            // false gives usePost true and later selects a POST variant. The preference is then
            // removed and usePost is no longer null, so this runs once.
            boolean usePost = !m_sharedPreferences.getBoolean(m_supportsFullRestAPIPrefKey, true);
            m_operator.getServer().setUsePost(usePost);
            m_operator.getServer().update();
            m_sharedPreferences.edit().remove(m_supportsFullRestAPIPrefKey).commit();
        }
    }
    //------------------------------------------------------------------------------------------------------
    private void processPollForUpdatesResponse(PollUpdatesResponse pollUpdatesResponse, PUReqProviderState providerState)
    {
        // Reacts to poll notifications by starting at most one thread-list update and at most one
        // new-message fetch. It stops early once both have been started.
        m_logger.debug("In processPollForUpdatesResponse()");
        boolean threadUpdateAvailable = false;
        boolean newMessagesAvailable = false;
        // A null response, an empty or null notification list, or a null provider state is only
        // logged.
        if ( (pollUpdatesResponse != null) && (pollUpdatesResponse.getNotificationlist() != null) && (pollUpdatesResponse.getNotificationlist().size() != 0) && (providerState != null) )
        {
            for (PURespNotification notification : pollUpdatesResponse.getNotificationlist())
            {
                // Only notifications carrying this operator's current access token are considered;
                // the others belong to another session.
                if (notification.getAccesstoken().equals(m_operator.getAccessToken()) )
                {
                    ServerWebAccess.RequestStatus requestStatus = ServerWebAccess.RequestStatus.mapServerStatus(notification.getMessage());
                    if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
                    {
                        // Example: the poll was sent with revision 40 and the response reports 42,
                        // so updateThreadList runs once. A later notification does not start
                        // another.
                        if ((!threadUpdateAvailable) && (notification.getThreadrevision() > providerState.getThreadrevision()))
                        {
                            threadUpdateAvailable = true;
                            m_logger.debug("Thread update available. Updating thread list");
                            updateThreadList(true);
                        }
                        if (!newMessagesAvailable)
                        {
                            if (notification.getActivethreads() != null)
                            {
                                for (PURespActiveThread threadPU : notification.getActivethreads())
                                {
                                    // Matches each reported thread to the sent entry with the same
                                    // thread id. Reported threads that were not in the sent state
                                    // are skipped.
                                    for (VRIActiveThread threadMP : providerState.getActivethreads())
                                    {
                                        if (threadPU.getThreadid().equals(threadMP.getThreadid()))
                                        {
                                            // Example: the sent lastid is 120 and the sent
                                            // footprint id is 118, and the response reports 119.
                                            // With footprint support, 119 > 118 triggers a fetch;
                                            // without it, 119 does not exceed 120, so nothing is
                                            // fetched.
                                            if ((threadPU.getLastid() > threadMP.getLastid()) || ( m_serverFeatures.supportsVisitorFootPrint() && (threadPU.getLastid() > threadMP.getLastfootprintid())) )
                                            {
                                                newMessagesAvailable = true;
                                                m_logger.debug("New messages available. Getting new messages");
                                                getNewMessages(true);
                                                break;
                                            }
                                        }
                                    }
                                    if (newMessagesAvailable) break;
                                }
                            }
                        }
                    }
                    else if( (requestStatus == ServerWebAccess.RequestStatus.NEW_TOKEN_GENERATED) || (requestStatus == ServerWebAccess.RequestStatus.EXPIRED_ACCESS_TOKEN) )
                    {
                        // A new or expired token on the server side marks the curator to force a
                        // token refresh.
                        m_accessTokenCurator.setForceRefresh(true);
                    }
                }
                if (threadUpdateAvailable && newMessagesAvailable) break;
            }
        }
        else
        {
            m_logger.info("processPollForUpdatesResponse(): An invalid parameter supplied");
        }
    }
    //------------------------------------------------------------------------------------------------------
    private void initiateAutoLogout(int reason)
    {
        // Shows the auto-logout notification first, then logs out with a listener that does
        // nothing. The local teardown itself happens in onLogoutComplete.
        WurrdNotificationManager.getInstance(m_context).issueAutoLogoutNotification(this, reason);

        if ( reason == WurrdNotificationManager.AUTO_LOGOUT_REASON_SESSION_EXPIRED )
        {
            m_logger.debug("Initiating logout after session expired");
        }
        else
        if ( reason == WurrdNotificationManager.AUTO_LOGOUT_REASON_SERVER_NOT_FOUND )
        {
            m_logger.debug("Initiating logout on server not found");
        }
        else
        {
            m_logger.debug("Initiating logout. Reason = {}", reason);
        }
        logout(new OnActionCompleteListener()
        {
            @Override
            public void onActionComplete(boolean wasSuccessful, Map<String, Object> resultDetails) {
                // Nothing specific.
            }
        });
    }
    //------------------------------------------------------------------------------------------------------
    private void checkPageNotFound(ServerWebAccess.RequestStatus requestStatus, Map<String, Object> result)
    {
        // A failure counts toward the server-not-found window only if a working internet
        // connection is confirmed, so losing connectivity on the device does not lead to a logout.
        m_networkingUtil.checkWorkingInternetConnection(false, new OnActionCompleteListener() {
            @Override
            public void onActionComplete(boolean wasSuccessful, Map<String, Object> resultDetails)
            {
                if (wasSuccessful)
                {
                    incrementPageNotFoundCount();
                }
            }
        });
    }
    //------------------------------------------------------------------------------------------------------
    private void initializeInterfaces()
    {
        // Each method delegates to m_serverWebAccess at call time rather than caching the answer.
        m_serverFeatures = new ServerFeatures()
        {
            @Override
            public boolean supportsTypingNotifications() { return( m_serverWebAccess.supportsTypingNotifications() ); }
            @Override
            public boolean supportsServerDetailsUpdate() { return( m_serverWebAccess.supportsServerDetailsUpdate() ); };
            @Override
            public boolean supportsOperatorDetailsUpdate() { return( m_serverWebAccess.supportsOperatorDetailsUpdate() ); };
            @Override
            public boolean supportsCannedResponses() { return( m_serverWebAccess.supportsCannedResponses() ); };
            @Override
            public boolean supportsVisitorFootPrint() { return( m_serverWebAccess.supportsVisitorFootPrint() ); };
            @Override
            public boolean hasMinimumPlugins() { return( m_serverWebAccess.hasMinimumPlugins() ); };
            @Override
            public boolean hasLatestPlugins() { return( m_serverWebAccess.hasLatestPlugins() ); };
            @Override
            public String getUpdatePluginsMessage() { return( m_serverWebAccess.getUpdatePluginsMessage() ); };
            @Override
            public void onServerDetailsUpdated() { m_serverWebAccess.onServerDetailsUpdated(); };
        };

        m_operatorPermissions = new OperatorPermissions()
        {
            @Override
            public void onOperatorDetailsUpdated() { m_serverWebAccess.onOperatorDetailsUpdated(); }
        };
    }
    //------------------------------------------------------------------------------------------------------
    public String getPluginUpdateNotificationMessage()
    {
        // Returns the prompt only while the minimum plugins are missing and more than 86400 s have
        // passed since the stored time. With no stored time the default 0 makes the interval huge,
        // so the first check passes. Otherwise it returns null.
        if ( !m_serverFeatures.hasMinimumPlugins() )
        {
            long lastTimeStampMillis = m_sharedPreferences.getLong(m_lastPluginUpdateNotifMillisPrefKey, 0 );
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

            long timeInterval = (currentTimeMillis - lastTimeStampMillis)/DateUtils.SECOND_IN_MILLIS;
            if (  timeInterval > PLUGIN_UPDATE_NOTIF_THRESHOLD )
            {
                return( m_serverFeatures.getUpdatePluginsMessage() );
            }
        }
        return( null );
    }
    //------------------------------------------------------------------------------------------------------
    public void setPluginUpdateNotificationShown()
    {
        // Stamps the current time, which holds back the next prompt for at least a day.
        m_sharedPreferences.edit()
                .putLong(m_lastPluginUpdateNotifMillisPrefKey, Calendar.getInstance().getTimeInMillis() ).commit();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onServerSummaryComplete(ServerWebAccess.RequestStatus requestStatus, Object result)
    {

    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onLoginComplete(ServerWebAccess.RequestStatus requestStatus, Object result)
    {

    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onServerDetailsComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // The listener is read regardless of status. The "updated" entry is added only on a real
        // change, and the flag is cleared only after the listener runs, so a new request started
        // from inside the listener is ignored.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        Map<String, Object> completeListenerMap = new HashMap<>();

        if ( requestStatus == ServerWebAccess.RequestStatus.SUCCESS )
        {
            Server serverInfo = (Server) resultMap.get("swa.server.key");
            // Copies the response into the stored server. Its boolean result decides whether the
            // server is persisted and the features hook fires.
            boolean updated = serverInfo.updateServerDAO(m_operator.getServer());
            if ( updated )
            {
                m_operator.getServer().update();
                completeListenerMap.put("updated", true);
                m_serverFeatures.onServerDetailsUpdated();
                m_logger.info("Server details updated for {}", m_operator.getServer().getServerName());
            }
            // Any successful response closes the page-not-found window.
            resetPageNotFoundCount();
        } else if ( requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED )
        {
            // Nothing to do for a failed token refresh
        }

        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, completeListenerMap);
        }
        synchronized (m_updatingServerDetailsProgressSynchronizer)
        {
            m_updatingServerDetailsProgressSynchronizer.inProgress(false);
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onOperatorDetailsComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Same flow as onServerDetailsComplete, but for the operator record, the permissions hook
        // and the operator-details flag.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        Map<String, Object> completeListenerMap = new HashMap<>();

        if ( requestStatus == ServerWebAccess.RequestStatus.SUCCESS )
        {
            com.rensavo.wurrd.databinding.Operator operatorInfo = (com.rensavo.wurrd.databinding.Operator) resultMap.get("swa.operator.key");
            boolean updated = operatorInfo.updateOperatorDAO(m_operator, false);
            if ( updated )
            {
                m_operator.update();
                completeListenerMap.put("updated", true);
                m_operatorPermissions.onOperatorDetailsUpdated();
                m_logger.info("Operator details updated for {}", m_operator.getCommonName());
            }
            resetPageNotFoundCount();
        } else if ( requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED )
        {
            // Nothing to do for a failed token refresh
        }

        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, completeListenerMap);
        }
        synchronized (m_updatingOperatorDetailsProgressSynchronizer)
        {
            m_updatingOperatorDetailsProgressSynchronizer.inProgress(false);
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onUpdateThreadsComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // On success, stores a changed thread revision, saves each returned thread, rebuilds the
        // revision info, and passes the threads to the local and global managers. The flag is
        // cleared and the wake lock released on every path.
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            Map<String, Object> resultMap = (Map<String, Object>) object;
            List<com.rensavo.wurrd.persistence.Thread> updatedThreadList = (List<com.rensavo.wurrd.persistence.Thread>) resultMap.get("swa.updated.threads.key");

            boolean saveVisitorRevisionInformation = false;
            Long newRevision = (Long) resultMap.get("swa.last.revision.key");
            // Also stores the revision when none was stored before. Example: 41 becomes 42 with an
            // empty list, so the revision is saved and the info is rebuilt once at the later
            // check.
            if ( (m_operator.getThreadRevision() == null) || (!m_operator.getThreadRevision().equals(newRevision)) ) {
                m_operator.setThreadRevision(newRevision);
                m_operator.update();
                saveVisitorRevisionInformation = true;
            }

            if ( (updatedThreadList != null) && (updatedThreadList.size() > 0) )
            {
                DBHelper helper = DBHelper.getInstance(m_context);
                DaoSession session = helper.getDaoSession();
                ThreadDao threadDao = session.getThreadDao();
                for (com.rensavo.wurrd.persistence.Thread updatedThread : updatedThreadList)
                {
                    // A thread with a null id has never been stored, so it is inserted; otherwise
                    // the existing row is updated.
                    if ( updatedThread.getId() == null )
                    {
                        threadDao.insert(updatedThread);
                    }
                    else
                    {
                        threadDao.update(updatedThread);
                    }
                }
                // The info is rebuilt here, so the flag is cleared to avoid a second rebuild
                // below. The database is written before the managers process the list.
                saveVisitorRevisionInformation = false;
                saveVisitorRevisionInfo();
                CloudMessagingManager.getInstance(m_context).updateVisitorRevisionInfo(this);

                m_threadManagerLocal.processUpdatedThreads(updatedThreadList);
                ThreadManagerGlobal.getInstance(m_context).processUpdateThreads(updatedThreadList);

                // Even if updatedThreadList.size() == 0, we need to save the New Revision info
            }
            if ( saveVisitorRevisionInformation )
            {
                saveVisitorRevisionInfo();
            }
            resetPageNotFoundCount();
        }
        else
        {
            // A failed token refresh is not counted toward the server-not-found window. Other
            // failures are counted only after the connection check.
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                Map<String, Object> resultMap = (Map<String, Object>) object;
                checkPageNotFound(requestStatus, resultMap);
            }
        }
        synchronized (m_updatingThreadListProgressSynchronizer)
        {
            m_updatingThreadListProgressSynchronizer.inProgress(false);
        }
        m_deviceUtil.releaseWakeLock();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onRefeshAccessComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Success with new tokens updates the curator and persists the operator. It copies the
        // token into the provider state so the next poll carries it, informs cloud messaging, and
        // resets both token counters. Success without tokens only closes the page-not-found
        // window.
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            Map<String, Object> resultMap = (Map<String, Object>) object;
            Authorization newAuthorization = (Authorization) resultMap.get("swa.authorization.key");
            if ( newAuthorization != null )
            {
                m_accessTokenCurator.updateTokens(newAuthorization);

                DBHelper helper = DBHelper.getInstance(m_context);
                DaoSession session = helper.getDaoSession();
                OperatorDao operatorDao = session.getOperatorDao();
                operatorDao.update(m_operator);

                m_providerState.setAccesstoken( m_operator.getAccessToken() );
                CloudMessagingManager.getInstance(m_context).updateOperatorAccessToken(this);

                resetNotServerInvalidTokenCount();
                resetExpiredRefreshTokenCount();
            }
            resetPageNotFoundCount();
        }
        else
        {
            // An expired access token opens or advances the session-expired window, which can end
            // in an auto logout. Any other failure goes through the page-not-found check.
            if (requestStatus == ServerWebAccess.RequestStatus.EXPIRED_ACCESS_TOKEN)
            {
                m_logger.info("OnRefreshAccess: status = EXPIRED_ACCESS_TOKEN. IncrementingRefreshTokenCount", requestStatus);
                incrementExpiredRefreshTokenCount();
            }
            else
            {
                m_logger.info("OnRefreshAccess: status = other ({}). Checking page not found", requestStatus);
                Map<String, Object> resultMap = (Map<String, Object>) object;
                checkPageNotFound(requestStatus, resultMap);
            }
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onStartChatComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // On success the thread is marked as chatting and persisted, and the listener gets null
        // details. On failure the listener gets a copy of the result map plus the status under
        // "swa.request.status.key".
        Map<String, Object> resultMap = (Map<String, Object>) object;
        Map<String, Object> completeListenerMap = null;
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            com.rensavo.wurrd.persistence.Thread chatThread = (com.rensavo.wurrd.persistence.Thread) resultMap.get("swa.chat.thread.key");
            if ( chatThread != null )
            {
                chatThread.setState(Constants.CHAT_STATE_CHATTING);
                DBHelper helper = DBHelper.getInstance(m_context);
                DaoSession session = helper.getDaoSession();
                ThreadDao threadDao = session.getThreadDao();
                threadDao.update(chatThread);
            }
            resetPageNotFoundCount();
        }
        else
        {
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                checkPageNotFound(requestStatus, resultMap);
            }
            completeListenerMap = new HashMap<>();
            completeListenerMap.putAll(resultMap);
            completeListenerMap.put("swa.request.status.key", requestStatus);
        }

        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, completeListenerMap);
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onCloseChatComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // On success the thread is marked closed and persisted. The listener receives null details
        // in every case.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            com.rensavo.wurrd.persistence.Thread chatThread = (com.rensavo.wurrd.persistence.Thread) resultMap.get("swa.chat.thread.key");
            if ( chatThread != null )
            {
                chatThread.setState(Constants.CHAT_STATE_CLOSED);
                DBHelper helper = DBHelper.getInstance(m_context);
                DaoSession session = helper.getDaoSession();
                ThreadDao threadDao = session.getThreadDao();
                threadDao.update(chatThread);
            }
            resetPageNotFoundCount();
        }
        else
        {
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                checkPageNotFound(requestStatus, resultMap);
            }
        }
        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, null);
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onPostMessagesComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Each acknowledgement list is handed to the thread manager by thread id, and then the
        // revision info is rebuilt. The flag is cleared and the wake lock released after the
        // listener runs.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            List<PMThreadConfirmation> messageAckList = (List<PMThreadConfirmation>) resultMap.get("swa.posted.messages.ack.key");
            if ( messageAckList != null )
            {
                for (PMThreadConfirmation messageAcks : messageAckList)
                {
                    m_threadManagerLocal.processPostedMessageAcksForThread(messageAcks.getThreadid(), messageAcks.getConfirmations());
                }
                saveVisitorRevisionInfo();
            }
            resetPageNotFoundCount();
        } else
        {
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                checkPageNotFound(requestStatus, resultMap);
            }
        }
        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, null);
        }
        synchronized (m_postingMessagesProgressSynchronizer)
        {
            m_postingMessagesProgressSynchronizer.inProgress(false);
        }
        m_deviceUtil.releaseWakeLock();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onGetNewMessagesComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Inserts new messages and footprints, updates each affected thread once, and notifies the
        // global thread manager. Threads whose last revision changed are then saved and the
        // revision info is rebuilt, even when no new content arrived.
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            Map<String, Object> resultMap = (Map<String, Object>) object;
            List<MessageBubbleContent> newMessagesList = (List<MessageBubbleContent>) resultMap.get("swa.new.messages.key");
            Map<com.rensavo.wurrd.persistence.Thread, com.rensavo.wurrd.persistence.Thread> lastRevisionUpdatedThreadMap =
                    (Map<com.rensavo.wurrd.persistence.Thread, com.rensavo.wurrd.persistence.Thread>)resultMap.get("swa.revision.updated.map.key");

            if ( (newMessagesList != null) && (newMessagesList.size() > 0) )
            {
                DBHelper helper = DBHelper.getInstance(m_context);
                DaoSession session = helper.getDaoSession();
                MessageDao messageDao = session.getMessageDao();
                ThreadDao threadDao = session.getThreadDao();
                FootPrintDao footPrintDao = session.getFootPrintDao();

                // The map works as a set keyed by thread, so a thread with five new messages is
                // updated only once.
                Map<com.rensavo.wurrd.persistence.Thread, com.rensavo.wurrd.persistence.Thread> threadMap = new HashMap<>();
                for (MessageBubbleContent newContent : newMessagesList)
                {
                    if ( newContent instanceof Message)
                    {
                        Message newMessage = (Message)newContent;
                        messageDao.insert(newMessage);
                        threadMap.put(newMessage.getThread(), newMessage.getThread());
                    } else if ( newContent instanceof FootPrint)
                    {
                        FootPrint newFootPrint = (FootPrint)newContent;
                        footPrintDao.insert(newFootPrint);
                        threadMap.put(newFootPrint.getThread(), newFootPrint.getThread());
                    }
                }
                for (com.rensavo.wurrd.persistence.Thread thread : threadMap.keySet())
                {
                    threadDao.update(thread);
                }
                ThreadManagerGlobal.getInstance(m_context).newMessagesReceivedForThreads();

                // Issues the new-message notification when the web-access object set this flag.
                Boolean issueNewMessageNotification = (Boolean) resultMap.get("swa.issue.new.message.notification.key");
                if ( issueNewMessageNotification )
                {
                    WurrdNotificationManager.getInstance(m_context).issueNewMessageNotification(true, true);
                }
            }
            if ( !lastRevisionUpdatedThreadMap.isEmpty() )
            {
                for (com.rensavo.wurrd.persistence.Thread thread : lastRevisionUpdatedThreadMap.keySet())
                {
                    thread.update();
                }
                saveVisitorRevisionInfo();
                CloudMessagingManager.getInstance(m_context).updateVisitorRevisionInfo(this);
            }
            resetPageNotFoundCount();
        } else
        {
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                Map<String, Object> resultMap = (Map<String, Object>) object;
                checkPageNotFound(requestStatus, resultMap);
            }
        }
        synchronized (m_gettingNewMessagesProgressSynchronizer)
        {
            m_gettingNewMessagesProgressSynchronizer.inProgress(false);
        }
        m_deviceUtil.releaseWakeLock();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onLogoutComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Runs the full local teardown whatever status arrives. removeProvider runs before
        // loadThreads and updateOnlineStatusNotification, so both run after this provider has left
        // the manager.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        CloudMessagingManager.getInstance(m_context).unregisterOperator(this, false);
        DBHelper.getInstance(m_context).logoutOperator(m_operator);
        removeSchedule();
        deleteProviderPreferences();
        ChatProviderManager.getInstance(m_context).removeProvider(this);
        ThreadManagerGlobal.getInstance(m_context).loadThreads();
        m_logger.info("onLogoutComplete(): Calling updateOnlineStatusNotification()");
        WurrdNotificationManager.getInstance(m_context).updateOnlineStatusNotification();

        // The logout is always reported as successful
        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(true, null);
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onPollForUpdatesComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Compares against the provider state returned in the result, which is the one the request
        // carried, rather than the current m_providerState.
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            Map<String, Object> resultMap = (Map<String, Object>) object;
            PollUpdatesResponse pollUpdatesResponse = (PollUpdatesResponse) resultMap.get("swa.poll.updates.response.key");
            PUReqProviderState providerState = (PUReqProviderState) resultMap.get("swa.provider.state.key");
            processPollForUpdatesResponse(pollUpdatesResponse, providerState);

            resetPageNotFoundCount();
        } else
        {
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                Map<String, Object> serverResultMap = (Map<String, Object>) object;
                checkPageNotFound(requestStatus, serverResultMap);
            }
        }
        synchronized (m_pollingForUpdatesProgressSynchronizer)
        {
            m_pollingForUpdatesProgressSynchronizer.inProgress(false);
        }
        m_deviceUtil.releaseWakeLock();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onPingThreadComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // In both success and failure, the listener gets a copy of the result plus the status. The
        // flag is cleared last, and no wake lock is involved.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS)
        {
            resetPageNotFoundCount();
        } else
        {
            if (requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED)
            {
                // Nothing to do for a failed token refresh
            } else
            {
                checkPageNotFound(requestStatus, resultMap);
            }
        }

        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            Map<String, Object> completeListenerMap = new HashMap<>();
            completeListenerMap.putAll(resultMap);
            completeListenerMap.put("swa.request.status.key", requestStatus);
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, completeListenerMap);
        }

        synchronized (m_pingThreadProgressSynchronizer)
        {
            m_pingThreadProgressSynchronizer.inProgress(false);
        }
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onCannedResponsesComplete(ServerWebAccess.RequestStatus requestStatus, Object object)
    {
        // Syncs the returned list into the canned-response table for this operator. The "updated"
        // entry is added only when the sync reports a change, and the flag is cleared after the
        // listener runs.
        Map<String, Object> resultMap = (Map<String, Object>) object;
        Map<String, Object> completeListenerMap = new HashMap<>();

        if ( requestStatus == ServerWebAccess.RequestStatus.SUCCESS )
        {
            List<CannedResponse> cannedResponseList = (List<CannedResponse>) resultMap.get("swa.canned.responses.key");
            DBHelper helper = DBHelper.getInstance(m_context);
            DaoSession daoSession = helper.getDaoSession();

            boolean updated = CannedResponse.syncUpdatedResponses(cannedResponseList, m_operator, daoSession.getCannedResponseDao());
            if ( updated )
            {
                completeListenerMap.put("updated", true);
                m_logger.info("Canned responses updated for {}", m_operator.getCommonName());
            }
            resetPageNotFoundCount();
        } else if ( requestStatus == ServerWebAccess.RequestStatus.REFRESH_TOKEN_FAILED )
        {
            // Nothing to do for a failed token refresh
        }

        OnActionCompleteListener onActionCompleteListener = (OnActionCompleteListener) resultMap.get("swa.on.action.complete.key");
        if ( onActionCompleteListener != null )
        {
            onActionCompleteListener.onActionComplete(requestStatus == ServerWebAccess.RequestStatus.SUCCESS, completeListenerMap);
        }
        synchronized (m_updatingCannedResponsesProgressSynchronizer)
        {
            m_updatingCannedResponsesProgressSynchronizer.inProgress(false);
        }
    }
    //------------------------------------------------------------------------------------------------------
}
