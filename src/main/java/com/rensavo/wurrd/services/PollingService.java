/*
 * Keeps the chat providers up to date while the app runs. Two Runnables on a Handler reschedule
 * themselves: one polls online providers for updates and one posts their pending messages. Two
 * alarms, each with a receiver registered at run time, trigger the cloud-messaging check and the
 * next schedule change. processScheduleEvent is the common entry point from onCreate, from
 * provider state changes and from the schedule alarm, and it always runs
 * processCheckCloudMessagingEvent first. Boolean flags record which loops and receivers are
 * active, so nothing is started twice and teardown only touches what is set.
 */
package com.rensavo.wurrd.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;

import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.CloudMessagingManager;
import com.rensavo.wurrd.core.WurrdNotificationManager;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.Calendar;
import java.util.Collection;

import org.slf4j.Logger;

/*
 * PollingService.java
 *
 * A simple service that polls an operator for updates.
 */
public class PollingService extends Service
        implements ChatProviderManager.ChatProviderManagerListener {

    /**
     * Each action string builds the receiver's IntentFilter, the alarm's PendingIntent and the
     * PendingIntent used later to cancel it; the cancel only matches when the action and request
     * code are the same.
     */
    private static final String ACTION_CHECK_CLOUD_MESSAGING = "com.rensavo.wurrd.intent.action.CHECK_CLOUD_MESSAGING";
    private static final String ACTION_SCHEDULE_ALARM = "com.rensavo.wurrd.intent.action.SCHEDULE_ALARM";

    /**
     * Lets a bound client restart the pending-message loop. Once it is running, the loop keeps
     * rescheduling for as long as any provider reports isOperatorViewingThread.
     */
    public class PollingServiceBinder extends Binder {
        public void viewingThread() {
            // The flag check stops a second chain of posts from starting, which would post
            // messages twice as often.
            if (!m_postPendingMessagesLoop) {
                m_postPendingMessagesLoop = true;
                m_handler.post(m_postPendingMessagesTask);
            }
        }
    }

    // Private members
    private Logger m_logger;
    private final IBinder m_binder = new PollingServiceBinder();
    private ChatProviderManager m_chatProviderManager;
    private Handler m_handler;
    /**
     * Holds the time in milliseconds of the last server and operator details refresh. Starting at
     * 0 makes the first ONLINE check refresh at once.
     */
    private long m_lastServerDetailsUpdateTime;
    private boolean m_checkCloudMessagingBRSet;
    private BroadcastReceiver m_checkCloudMessagingBR;
    /**
     * Holds the alarm time last registered. processScheduleEvent compares it with the manager's
     * next alarm to tell whether the schedule changed.
     */
    private Calendar m_nextScheduleEvent;
    private BroadcastReceiver m_scheduleEventBR;
    private boolean m_scheduleEventBRSet;
    /**
     * The flag is true while the poll chain is scheduled. The runnable clears it when it stops,
     * and starting code checks it first so that only one chain runs.
     */
    private boolean m_pollForUpdatesLoop;
    /**
     * Follows the same rule for the posting chain: every place that posts
     * m_postPendingMessagesTask sets this flag, and the runnable clears it when it stops
     * rescheduling.
     */
    private boolean m_postPendingMessagesLoop;
    private Runnable m_pollForUpdatesTask;
    private Runnable m_postPendingMessagesTask;

    /**
     * 15*60 = 900 seconds. It is compared with a delta already divided down to seconds.
     */
    private static final int SERVER_OPERATOR_DETAILS_UPDATE_INTERVAL = 15*60;	// In seconds
    private static final int CHECK_CLOUD_MESSAGING_INTERVAL = 2*60;    // 2 minutes in seconds
    /**
     * The two loop intervals are in seconds and are multiplied by DateUtils.SECOND_IN_MILLIS when
     * posted, so 5 becomes 5000 ms and 15 becomes 15000 ms.
     */
    private static final int POLL_FOR_UPDATES_INTERVAL = 5;  // 5 seconds
    private static final int POST_MESSAGES_INTERVAL = 15;  // 15 seconds

    public PollingService() {
    }

    /**
     * The handler, both runnables and both receivers must exist before processScheduleEvent runs,
     * because it may post the poll task and register the receivers.
     */
    @Override    public void onCreate() {
        m_logger = WurrdSLF4AFactoryWrapper.getInstance(this).getLogger(this.getClass());

        m_chatProviderManager = ChatProviderManager.getInstance(this);
        m_chatProviderManager.addListener(this);

        m_handler = new Handler();
        m_lastServerDetailsUpdateTime = 0;

        // While the flag is set, this runs every 5 seconds and polls each online provider. The
        // first run that finds no provider online clears the flag and ends the chain. If the flag
        // is cleared elsewhere, the next run does nothing and does not reschedule.
        m_pollForUpdatesTask = new Runnable() {
            @Override            public void run() {
                if (m_pollForUpdatesLoop) {
                    boolean someOperatorIsOnline = false;
                    Collection<ChatProvider> providers = m_chatProviderManager.getProviders();
                    for (ChatProvider provider : providers) {
                        if (provider.isOnline()) {
                            someOperatorIsOnline = true;
                            provider.pollForUpdates();
                        }
                    }
                    if (someOperatorIsOnline) {
                        m_handler.postDelayed(m_pollForUpdatesTask, POLL_FOR_UPDATES_INTERVAL * DateUtils.SECOND_IN_MILLIS);
                    } else {
                        m_logger.debug("Stop client poll for updates");
                        m_pollForUpdatesLoop = false;
                    }
                }
            }
        };

        // Each pass calls postPendingMessages on every online provider that has pending messages.
        // It reschedules in 15 seconds only if some provider is online and, in addition, either
        // one had pending messages or one is viewing a thread; otherwise it clears its flag.
        m_postPendingMessagesTask = new Runnable() {
            @Override            public void run() {
                boolean someOperatorHasPendingMessage = false;
                boolean someOperatorIsViewed = false;
                boolean someOperatorIsOnline = false;
                Collection<ChatProvider> providers = m_chatProviderManager.getProviders();

                for (ChatProvider provider : providers) {
                    if (provider.isOnline()) {
                        someOperatorIsOnline = true;
                        if (provider.hasPendingMessages()) {
                            someOperatorHasPendingMessage = true;
                            provider.postPendingMessages(null);
                        }
                    }
                    // The viewing state is collected from offline providers as well, but the
                    // online condition below still has to hold.
                    someOperatorIsViewed |=  provider.isOperatorViewingThread();
                }
                if (someOperatorIsOnline && (someOperatorHasPendingMessage || someOperatorIsViewed)) {
                    m_handler.postDelayed(m_postPendingMessagesTask, POST_MESSAGES_INTERVAL * DateUtils.SECOND_IN_MILLIS);
                } else {
                    m_postPendingMessagesLoop = false;
                }
            }
        };

        // Both receivers are only created here. Each is registered when its alarm is set and
        // unregistered when the alarm is cancelled.
        m_checkCloudMessagingBR =  new BroadcastReceiver() {
            @Override            public void onReceive(Context context, Intent intent) {
                m_logger.debug("CheckCloudMessagingBR::onReceive()");
                processCheckCloudMessagingEvent();
            }
        };

        // Schedules are refreshed before processScheduleEvent reads getNextScheduleAlarm, so the
        // comparison uses the refreshed schedules.
        m_scheduleEventBR = new BroadcastReceiver() {
            @Override            public void onReceive(Context context, Intent intent) {
                m_logger.debug("ScheduleEventBR::onReceive()");
                m_chatProviderManager.refreshSchedules();
                processScheduleEvent();
            }
        };

        // The posting loop is started once at creation whatever the state; with nothing to post,
        // its first pass clears the flag.
        m_postPendingMessagesLoop = true;
        m_handler.post(m_postPendingMessagesTask);

        processScheduleEvent();
        m_logger.info("onCreate(): Calling updateOnlineStatusNotification()");

        WurrdNotificationManager notificationManager =
                WurrdNotificationManager.getInstance(this);
        notificationManager.updateOnlineStatusNotification();
    }

    @Override    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releases the wake lock of a start from WurrdGenericBroadcastReceiver; a restart has no intent.
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        // START_STICKY has the system recreate the service after it is killed, and that restart
        // delivers a null intent.
        return START_STICKY;
    }

    @Override    public IBinder onBind(Intent intent) {
        m_logger.debug("In onBind()");
        // Every bind gets the same binder instance.
        return m_binder;
    }

    /**
     * Removes the listener, cancels both alarms with their receivers and drops the posted loops.
     */
    @Override    public void onDestroy() {
        m_chatProviderManager.removeListener(this);
        stopCloudMessagingCheck();
        stopScheduleEvent();
        // The null token removes every queued run of both runnables. Their flags are left as they
        // are.
        m_handler.removeCallbacksAndMessages(null);
    }

    /**
     * A state change starts the posting loop only when it is stopped and this provider is online
     * with pending messages. The later processScheduleEvent call also re-runs the cloud-messaging
     * check.
     */
    @Override    public void onOperatorStateChange(ChatProvider provider) {
        if (!m_postPendingMessagesLoop &&
                provider.hasPendingMessages() &&
                provider.isOnline()) {
            m_postPendingMessagesLoop = true;
            m_handler.post(m_postPendingMessagesTask);
        }
        processScheduleEvent();
    }

    /**
     * Only when global availability is ONLINE does this choose between cloud messaging and client
     * polling, refresh provider details every 15 minutes and make sure the repeating check alarm
     * is set. Any other availability cancels that alarm.
     */
    private void processCheckCloudMessagingEvent() {
        m_logger.debug("Process CheckCloudMessaging event");
        if (m_chatProviderManager.getGlobalAvailability() == ChatProvider.ScheduleAvailability.ONLINE) {
            if (CloudMessagingManager.getInstance(this).isCloudMessagingAvailable()) {
                // Clearing the flag is enough to stop polling: the poll runnable sees it on its
                // next run and does not reschedule.
                if (m_pollForUpdatesLoop) {
                    m_logger.debug("Stop client poll for updates");
                    m_pollForUpdatesLoop = false;
                }
            } else {
                if (!m_pollForUpdatesLoop) {
                    m_logger.debug("Start client poll for updates");
                    m_pollForUpdatesLoop = true;
                    // A run still posted from an earlier loop is dropped, so one loop runs.
                    m_handler.removeCallbacks(m_pollForUpdatesTask);
                    m_handler.post(m_pollForUpdatesTask);
                } else {
                    // When polling is already active, each online provider's state is passed to
                    // CloudMessagingManager with false.
                    for (ChatProvider provider : m_chatProviderManager.getProviders()) {
                        CloudMessagingManager manager = CloudMessagingManager.getInstance(this);
                        if (provider.isOnline()) {
                            manager.updateOperatorState(provider, false);
                        }
                    }
                }
            }

            long currTime = Calendar.getInstance().getTimeInMillis();
            // Integer division truncates to whole seconds. With a last update at 0, the delta is
            // huge and a refresh runs. A gap of 901000 ms gives 901 > 900 and refreshes; 900999 ms
            // gives 900 and does not.
            long delta = (currTime - m_lastServerDetailsUpdateTime)/DateUtils.SECOND_IN_MILLIS;
            if (delta > SERVER_OPERATOR_DETAILS_UPDATE_INTERVAL) {
                for (ChatProvider provider : m_chatProviderManager.getProviders()) {
                    if (provider.isOnline()) {
                        provider.updateServerDetails(null);
                        provider.updateOperatorDetails(null);
                        provider.updateCannedResponses(null);
                    }
                }
                // The time is recorded once per round after all online providers were asked, even
                // if none was online.
                m_lastServerDetailsUpdateTime = currTime;
            }


            // The flag keeps registration and alarm setup to one time until
            // stopCloudMessagingCheck clears it.
            if (!m_checkCloudMessagingBRSet) {
                m_logger.info("Register check cloud messaging broadcast receiver");

                registerReceiver(m_checkCloudMessagingBR, new IntentFilter(ACTION_CHECK_CLOUD_MESSAGING));

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CHECK_CLOUD_MESSAGING), 0);
                AlarmManager alarmMan = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                // Set alarm to fire after one check interval and periodically after that.
                alarmMan.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + CHECK_CLOUD_MESSAGING_INTERVAL * DateUtils.SECOND_IN_MILLIS,
                        CHECK_CLOUD_MESSAGING_INTERVAL * DateUtils.SECOND_IN_MILLIS,
                        pendingIntent);

                m_checkCloudMessagingBRSet = true;
            }
        } else {
            // Outside ONLINE only the repeating check stops. m_pollForUpdatesLoop is left alone
            // and ends by itself once no provider is online.
            stopCloudMessagingCheck();
        }

    }

    /**
     * Keeps the single schedule alarm in step with the manager's next alarm. It registers or
     * replaces the alarm when the time changes and cancels it when there is none.
     */
    private void processScheduleEvent() {

        processCheckCloudMessagingEvent();
        Calendar nextEvent = m_chatProviderManager.getNextScheduleAlarm();

        // Both null means no change. Exactly one null, or two times with compareTo != 0, counts as
        // a change. Two equal times, for example both at 09:00 on the same day, count as no change
        // and skip the work.
        if ((m_nextScheduleEvent != null || nextEvent != null) &&
                (m_nextScheduleEvent == null || nextEvent == null ||
                        m_nextScheduleEvent.compareTo(nextEvent) != 0)) {	// Something has changed the schedule

            if (nextEvent != null) {	//Add Next Alarm
                m_logger.info("Register schedule event broadcast receiver");

                registerReceiver(m_scheduleEventBR, new IntentFilter(ACTION_SCHEDULE_ALARM));

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SCHEDULE_ALARM), 0);
                AlarmManager alarmMan = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                // Set alarm to fire at next event.
                alarmMan.set(AlarmManager.RTC_WAKEUP,
                        nextEvent.getTimeInMillis(),
                        pendingIntent);

                m_scheduleEventBRSet = true;

            } else {	// Cancel existing Alarm
                stopScheduleEvent();
            }

            // The value is remembered even when null. After a cancel, a later non-null event
            // therefore counts as a change and registers again.
            m_nextScheduleEvent = nextEvent;
        }
    }

    /**
     * Cancels the schedule alarm and unregisters its receiver, as stopCloudMessagingCheck does for
     * its own; the flag makes repeated calls harmless.
     */
    private void stopScheduleEvent() {
        if (m_scheduleEventBRSet) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SCHEDULE_ALARM), 0);
            AlarmManager alarmMan = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            alarmMan.cancel(pendingIntent);

            unregisterReceiver(m_scheduleEventBR);
            m_logger.info("Unregister schedule event broadcast receiver");

            m_scheduleEventBRSet = false;
        }
    }

    /**
     * Builds a PendingIntent equal to the one used when the alarm was set (same action, request
     * code 0) so that cancel matches it. The flag keeps unregisterReceiver, which throws for a
     * receiver that is not registered, from running twice.
     */
    private void stopCloudMessagingCheck() {

        if (m_checkCloudMessagingBRSet) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CHECK_CLOUD_MESSAGING), 0);
            AlarmManager alarmMan = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            alarmMan.cancel(pendingIntent);

            unregisterReceiver(m_checkCloudMessagingBR);
            m_logger.info("Unregister check cloud messaging broadcast receiver");

            m_checkCloudMessagingBRSet = false;
        }
    }

}
