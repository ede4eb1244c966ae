package com.rensavo.wurrd.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.activities.ChatMessageActivity;
import com.rensavo.wurrd.activities.MainActivity;
import com.rensavo.wurrd.activities.ServerDetailActivity;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.receivers.WurrdGenericBroadcastReceiver;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

/**
 * The {@link WurrdNotificationManager} class issues notifications to the user.
 * Examples of notifications are new chat notifications and auto-logouts.
 */
public class WurrdNotificationManager {
    // Static notification Ids and actions
    public static final String ACTION_NEW_MESSAGE_NOTIFICATION = "com.rensavo.wurrd.intent.action.NEW_MESSAGE_NOTIFICATION";
    public static final String ACTION_NEW_MESSAGE_NOTIF_DISMMISED = "com.rensavo.wurrd.intent.action.NEW_MESSAGE_NOTIF_DISMMISED";
    private static final int NOTIFICATION_AUTO_LOGOUT_ID = 1002;

    private static final int NOTIFICATION_NEWMESSAGE_ID = 1001;
    private static final int NOTIFICATION_ONLINE_STATUS_ID = 1003;
    private static final int NOTIFICATION_OPERATOR_AVAILABILITY_OFFSET = 200000;
    private static final int NOTIFICATION_PLUGIN_UPDATE_OFFSET = 300000;

    // auto logout reasons
    public static final int AUTO_LOGOUT_REASON_SESSION_EXPIRED = 1;
    public static final int AUTO_LOGOUT_REASON_SERVER_NOT_FOUND = 2;

    private static WurrdNotificationManager s_instance;

    private Context m_context;
    private Logger m_logger;
    private List<Thread> m_threadsWithNewMessages;
    private List<ChatProvider> m_onlineProviders;
    private NotificationManager m_notificationManager;
    private AlarmManager m_alarmMan;
    private boolean m_newMsgNotificationAlarmSet;
    private Notification m_lastNewMessageNotification;
    private int m_newMsgNotifFrequency;
    private int m_newMsgNotifCount;
    private int m_maxNewMsgNotifCount;
    private PendingIntent m_newMsgNotifPendingIntent;
    private boolean m_cancelNewMessageNotification;
    private BroadcastReceiver m_newMsgNotificationBR;
    private final Object m_lastNewMessageNotifSyncObject = new Object();

    // preferences
    private static final String DEFAULT_FREQUENCY = "5015";
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefListener;
    private boolean m_prefVibrateDevice;
    private boolean m_prefNotifyOperatorStatus;


    /**
     * Helper method to get the instance of this singleton
     */
    public static WurrdNotificationManager getInstance(Context ctx) {
        // Not synchronized, so the first call is expected to come from one thread; two racing
        // first calls could build two instances and register two receivers.
        if (s_instance == null) {
            s_instance = new WurrdNotificationManager(ctx);
        }
        return s_instance;
    }

    /**
     * Private constructor of this singleton class
     */
    private WurrdNotificationManager(Context ctx) {
        // The application context is kept so the singleton does not hold an Activity alive.
        m_context = ctx.getApplicationContext();
        m_logger =
            WurrdSLF4AFactoryWrapper.getInstance(m_context).getLogger(getClass());
        m_threadsWithNewMessages = new ArrayList<>();
        m_onlineProviders = new ArrayList<>();
        m_notificationManager =
            (NotificationManager) m_context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        m_alarmMan =
            (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        m_newMsgNotificationAlarmSet = false;
        // The same PendingIntent is used both to set and to cancel the alarm; AlarmManager.cancel
        // matches on it, so it must not be rebuilt with a different action or request code.
        m_newMsgNotifPendingIntent =
            PendingIntent.getBroadcast(m_context, 0, new Intent(
                ACTION_NEW_MESSAGE_NOTIFICATION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Each alarm lands here. It re-posts the last built notification and re-arms itself until
        // m_newMsgNotifCount reaches m_maxNewMsgNotifCount, which makes the sound, light and
        // vibrate defaults repeat as a reminder.
        m_newMsgNotificationBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (m_lastNewMessageNotifSyncObject) {
                    // A pending cancel request, or no notification built yet, ends the cycle: the
                    // cancel flag is consumed (reset to false) and the alarm counts as no longer
                    // set.
                    if (!m_cancelNewMessageNotification &&
                        m_lastNewMessageNotification != null) {
                        // if there are no notifications to issue, cancel
                        // the notification
                        if (m_threadsWithNewMessages.isEmpty()) {
                            m_logger.debug(
                                "BroadcastReceiver canceling notification");
                            m_notificationManager
                                .cancel(NOTIFICATION_NEWMESSAGE_ID);
                            m_lastNewMessageNotification = null;
                            m_newMsgNotificationAlarmSet = false;
                        } else {
                            // re-issue notification
                            m_notificationManager
                                .notify(NOTIFICATION_NEWMESSAGE_ID,
                                    m_lastNewMessageNotification);
                            // increase counter
                            m_newMsgNotifCount++;
                            // The counter is only reset when issueNewMessageNotification is called
                            // with resetCounter true, so refreshes with false continue the same
                            // repetition budget rather than starting a new one.
                            if (m_newMsgNotifCount < m_maxNewMsgNotifCount) {
                                // re-arm alarm
                                m_logger.debug(
                                    "Set next new message notification alarm");
                                m_alarmMan.set(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis()
                                        + m_newMsgNotifFrequency,
                                    m_newMsgNotifPendingIntent);
                            } else {
                                m_logger.debug("New message notification " +
                                    "interval expired");
                                // alarm is not re-armed
                                m_newMsgNotificationAlarmSet = false;
                            }
                        }
                    } else {
                        m_logger.debug("New message notification canceled");
                        m_cancelNewMessageNotification = false;
                        m_newMsgNotificationAlarmSet = false;
                    }
                }
            }
        };
        // Registered on the application context and never unregistered, so the receiver lives as
        // long as this singleton.
        m_context.registerReceiver(m_newMsgNotificationBR, new IntentFilter
            (ACTION_NEW_MESSAGE_NOTIFICATION));

        // register as a preference change listener
        SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(m_context);
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // weakly; a local would be collected and changes would stop arriving.
        m_prefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences
                                                          sharedPreferences,
                                                      String key) {
                    if (key.equals(
                        "notifications_repeat_new_message_notification")){
                        String frequency =
                            sharedPreferences.getString(key, DEFAULT_FREQUENCY);
                            setNewMessageNotificationParams(frequency);
                    } else if (key.equals(
                        "notifications_vibrate")){
                        m_prefVibrateDevice =
                            sharedPreferences.getBoolean(key, true);
                    } else if (key.equals(
                        "notifications_notify_operator_status")){
                        m_prefNotifyOperatorStatus =
                            sharedPreferences.getBoolean(key, true);
                    }
                }
            };
        sharedPreferences.registerOnSharedPreferenceChangeListener(
            m_prefListener);
        setNewMessageNotificationParams(sharedPreferences.getString(
            "notifications_repeat_new_message_notification",
            DEFAULT_FREQUENCY));
        m_prefVibrateDevice = sharedPreferences.getBoolean(
            "notifications_vibrate", true);
        m_prefNotifyOperatorStatus = sharedPreferences.getBoolean(
            "notifications_notify_operator_status", true);
    }

    /**
     * Method to issue a system notification for the newly arrived messages.
     * The notification is re-issued at the configured frequency until the
     * configured number of repetitions is reached or the messages have been
     * read.
     */
    public void issueNewMessageNotification(boolean newMessage,
                                            boolean resetCounter) {
        // Any pending alarm is stopped and the cancel flag raised first, so an alarm already
        // firing while the database is queried below drops the stale notification instead of
        // re-posting it.
        synchronized (m_lastNewMessageNotifSyncObject) {
            if (m_newMsgNotificationAlarmSet) {
                m_alarmMan.cancel(m_newMsgNotifPendingIntent);
                m_newMsgNotificationAlarmSet = false;
            }
            m_cancelNewMessageNotification = true;
            // The thread list is emptied here and refilled only after the query, so in between the
            // receiver treats the state as "nothing to show".
            m_threadsWithNewMessages.clear();

            // reset counter if needed
            if (resetCounter) {
               m_newMsgNotifCount = 0;
            }
        }

        // The database query runs outside the lock so the alarm receiver is not blocked while it
        // reads.
        List<Thread> threadsWithNewMessages =
            DBHelper.getInstance(m_context).getThreadsWithUnreadMessages();
        int size = threadsWithNewMessages.size();
        m_logger.debug("threadsWithNewMessages size = " + size);

        // build the "new message" notification if messages are there to meet
        // the criteria
        int defaults = 0;
        // Sound, light and vibrate are added only for a genuinely new message; re-issues after a
        // read or delete stay silent.
        if (newMessage) {
            defaults = (Notification.DEFAULT_LIGHTS |
                Notification.DEFAULT_SOUND);
            if (m_prefVibrateDevice) {
                m_logger.debug("Issue new message notif: Adding vibrate");
                defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        NotificationCompat.Builder notifBuilder =
            new NotificationCompat.Builder(m_context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setDefaults(defaults);

        // add the "on dismiss" code
        Intent dismissIntent =
            new Intent(m_context, WurrdGenericBroadcastReceiver.class);
        dismissIntent.setAction(ACTION_NEW_MESSAGE_NOTIF_DISMMISED);
        notifBuilder.setDeleteIntent(PendingIntent.getBroadcast(m_context, 0,
            dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // With no unread threads nothing is built; the alarm set at the end still fires and,
        // finding the list empty, cancels the posted notification.
        if (size == 0) {
            // do nothing
        } else if (size == 1) {
            Thread requestedThread = threadsWithNewMessages.get(0);
            notifBuilder
                .setContentTitle(requestedThread.getUserName())
                .setContentText(requestedThread.getLastMessage().getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(requestedThread
                    .getLastMessage().getMessage()));
            // the activity to start in response to a click
            Intent notificationClickIntent =
                new Intent(m_context, ChatMessageActivity.class);
            notificationClickIntent.putExtra(
                "chat.thread.key",
                requestedThread.getKey());
            TaskStackBuilder taskStackBuilder =
                TaskStackBuilder.create(m_context);
            taskStackBuilder.addParentStack(ChatMessageActivity.class);
            taskStackBuilder.addNextIntent(notificationClickIntent);
            notifBuilder.setContentIntent(
                taskStackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
            String contentText = "";
            for (int i = 0; i < size; i++) {
                Thread requestedThread = threadsWithNewMessages.get(i);
                String name;
                // Names of 12 or more characters are cut to their first 11 characters so several
                // fit on one inbox line.
                if (requestedThread.getUserName().length() < 12) {
                    name = requestedThread.getUserName();
                } else {
                    name = requestedThread.getUserName().substring(0, 11);
                }
                inboxStyle.addLine(name + ": " +
                    requestedThread.getLastMessage().getMessage());
                // Only the first three names go into the collapsed text; the loop stops after the
                // fifth line (i == 4) and marks the rest with an ellipsis.
                if (i < 3) {
                    if (i != 0) {
                        contentText += ", ";
                    }
                    contentText += name;
                }
                if (i >= 4) {
                    inboxStyle.setSummaryText("\u2026");
                    break;
                }
            }
            String contentTitle = String
                .format(m_context.getResources()
                    .getString(R.string.notification_new_messages), size);
            notifBuilder
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(inboxStyle);
            // the activity to start in response to a click
            Intent notificationClickIntent =
                new Intent(m_context, MainActivity.class);
            notificationClickIntent.putExtra(
                "show.list.key",
                MainActivity.VISITOR_LIST);
            TaskStackBuilder taskStackBuilder =
                TaskStackBuilder.create(m_context);
            taskStackBuilder.addParentStack(MainActivity.class);
            taskStackBuilder.addNextIntent(notificationClickIntent);
            // Its own request code, so the server-list intents of the other notifications to
            // MainActivity don't overwrite this one's extras.
            notifBuilder.setContentIntent(
                taskStackBuilder.getPendingIntent(NOTIFICATION_NEWMESSAGE_ID,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // issue the notification
        synchronized (m_lastNewMessageNotifSyncObject) {
            // The new notification and thread list are published together under the lock, and the
            // alarm is set for now, so the receiver posts the first copy right away rather than
            // this method posting it directly.
            if (size > 0) {
                m_lastNewMessageNotification = notifBuilder.build();
                m_threadsWithNewMessages.addAll(threadsWithNewMessages);
            }
            m_logger.debug("Set next new message notification alarm");
            // Clears the cancel request raised at the start so the alarm just set is honoured.
            m_cancelNewMessageNotification = false;
            m_alarmMan.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                m_newMsgNotifPendingIntent);
            m_newMsgNotificationAlarmSet = true;
        }
    }

    public void deleteNewMessageNotification(Thread thread) {
        synchronized (m_lastNewMessageNotifSyncObject) {
            // Only a thread that is part of the current notification triggers a rebuild; other
            // threads leave it untouched.
            if (!m_threadsWithNewMessages.contains(thread)) {
                m_logger.debug("deleteNewMessageNotification() " +
                    "doesn't contain thread");
                return;
            }
        }
        // re-issue the notification
        m_logger.debug("Issuing new message in deleteNewMessage");
        // Rebuilt silently and without resetting the repetition counter.
        issueNewMessageNotification(false, false);
    }

    /**
     * Method to issue a system notification for auto logout.
     *
     * @param chatProvider
     */
    public void issueAutoLogoutNotification(ChatProvider chatProvider, int reason) {
        int defaults =
            Notification.DEFAULT_LIGHTS |
                Notification.DEFAULT_SOUND;
        if (m_prefVibrateDevice) {
            m_logger.debug("Issue auto logout notif: Adding vibrate");
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(m_context)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setDefaults(defaults);

        // determine the type of message to show...
        int titleId = R.string.notification_auto_logout_title;
        int contentId = R.string.notification_auto_logout_content;
        int bigTextId = R.string.notification_auto_logout_big_text;

        // Any reason other than server-not-found falls back to the session-expired texts.
        if (reason == AUTO_LOGOUT_REASON_SERVER_NOT_FOUND) {
            titleId = R.string.notification_logout_notfound_title;
            contentId = R.string.notification_logout_notfound_content;
            bigTextId = R.string.notification_logout_notfound_bigtext;
        }

        String serverURL =
            chatProvider.getOperator().getServer().getServerURL();
        String operatorName = chatProvider.getOperator().getCommonName();

        // The title string takes no arguments; passing it through String.format means a literal
        // percent sign in it must be escaped.
        String title =
                String.format(
                        m_context.getResources().getString(titleId));

        String shortContent =
                String.format(m_context.getResources().getString(contentId),
                        operatorName);


        String longContent =
                String.format(m_context.getResources().getString(bigTextId),
                        operatorName, serverURL);

        // issue the notification
        notifBuilder
            .setContentTitle(title)
            .setContentText(shortContent)
            .setStyle(
                new NotificationCompat.BigTextStyle().bigText(longContent));
        // the activity to start in response to a click
        Intent notificationClickIntent =
                new Intent(m_context, MainActivity.class);
        notificationClickIntent.putExtra(
                "show.list.key",
                MainActivity.SERVER_LIST);
        TaskStackBuilder taskStackBuilder =
                TaskStackBuilder.create(m_context);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(notificationClickIntent);
        notifBuilder.setContentIntent(
                taskStackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
            (NotificationManager)m_context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_AUTO_LOGOUT_ID,
            notifBuilder.build());
    }


    /**
     * Method to issue a system notification about a server's availability.
     *
     * @param chatProvider
     */
    public void issueOperatorAvailabilityNotification(ChatProvider
                                                          chatProvider) {
        NotificationCompat.Builder notifBuilder =
            new NotificationCompat.Builder(m_context)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification);

        DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance();
        String daysOfWeek[] = dateFormatSymbols.getShortWeekdays();
        Resources res = m_context.getResources();
        boolean online = chatProvider.isOnline();
        Calendar lastComputedNextScheduleEvent =
            chatProvider.getLastComputedNextScheduleEvent();

        String on = res.getString(R.string.online);
        String off = res.getString(R.string.offline);

        String serverName = chatProvider.getOperator().getServer().getServerName();
        String text;
        // A null next schedule event means no upcoming change is known, so a fixed "suspended"
        // text replaces the schedule sentence.
        if (lastComputedNextScheduleEvent == null) {
            text = res.getString(R.string.offline_suspended);
        } else {
            // Arguments are the current state, the opposite state the provider switches to next,
            // then that event's weekday and local time.
            text =
                String.format(res.getString(R
                        .string.current_availability_text),
                    (online ? on : off),
                    (!online ? on : off),
                    daysOfWeek[lastComputedNextScheduleEvent.get
                        (Calendar.DAY_OF_WEEK)],
                    android.text.format.DateFormat
                        .getTimeFormat(m_context)
                        .format(lastComputedNextScheduleEvent.getTime())
                );
        }

        // issue the notification
        notifBuilder
            .setContentTitle(serverName)
            .setContentText(text)
            .setStyle(
                new NotificationCompat.BigTextStyle().bigText(text));
        // Only coming online sounds and lights up; going offline is posted quietly.
        if (online) {
            int defaults =
                Notification.DEFAULT_LIGHTS |
                    Notification.DEFAULT_SOUND;
            notifBuilder.setDefaults(defaults);
        }
        // the activity to start in response to a click
        Intent notificationClickIntent =
            new Intent(m_context, ServerDetailActivity.class);
        notificationClickIntent.putExtra(
            "chat.provider.key", chatProvider.getKey());
        // The per-provider data URI makes each click intent distinct, so PendingIntents for
        // different providers are not merged by FLAG_UPDATE_CURRENT.
        Uri data = new Uri.Builder()
            .scheme("content")
            .authority("com.rensavo.wurrd.chatprovider")
            .path(chatProvider.getKey())
            .build();
        notificationClickIntent.setData(data);
        TaskStackBuilder taskStackBuilder =
            TaskStackBuilder.create(m_context);
        taskStackBuilder.addParentStack(ServerDetailActivity.class);
        taskStackBuilder.addNextIntent(notificationClickIntent);
        notifBuilder.setContentIntent(
            taskStackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
            (NotificationManager)m_context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The operator id is added to an offset so each operator keeps its own notification slot
        // that later updates replace.
        notificationManager
            .notify(NOTIFICATION_OPERATOR_AVAILABILITY_OFFSET +
                    chatProvider.getOperator().getId().intValue(),
                notifBuilder.build());
        // Marks the provider so updateOnlineStatusNotification does not post it again.
        chatProvider.setOnlineNotificationShown();
    }


    /**
     * Updates the ongoing notification that lists the online servers
     */
    public synchronized void updateOnlineStatusNotification() {
        List<ChatProvider> onlineProviders = new ArrayList<>();
        List<ChatProvider> allProviders =
            ChatProviderManager.getInstance(m_context).getProviders();
        boolean notificationNeedsDisplay = false;
        for (ChatProvider curProvider : allProviders) {
            if (curProvider.isOnline()) {
                m_logger.info("updateOnlineStatusNotification(): Online server = {}",
                    curProvider.getOperator().getServer()
                        .getServerName());
                onlineProviders.add(curProvider);
                // issue notification if it hasn't been displayed yet
                issuePluginUpdateNotificationIfNeeded(curProvider);
            }
            // Checked for every provider, online or not, so going offline is also reported once.
            if (!curProvider.isOnlineNotificationShown()) {
                notificationNeedsDisplay = true;
                // send notification if preferences enable it
                if (m_prefNotifyOperatorStatus) {
                    issueOperatorAvailabilityNotification(curProvider);
                }
            }
        }
        // The ongoing notification is rebuilt only when some provider reported a change or the set
        // of online providers differs from the last one shown.
        if (notificationNeedsDisplay == false &&
            onlineProviders.size() == m_onlineProviders.size() &&
                m_onlineProviders.containsAll(onlineProviders)) {
            m_logger.info("Update for online status not needed!");
        } else {
            m_onlineProviders.clear();
            m_onlineProviders.addAll(onlineProviders);
            NotificationManager notificationManager =
                (NotificationManager)m_context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(m_context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOngoing(true);
            // iterate through all online chat providers and display the
            // names and online times in this notification
            DateFormatSymbols dateFormatSymbols =
                DateFormatSymbols.getInstance();
            String[] daysOfWeek = dateFormatSymbols.getShortWeekdays();
            int size = m_onlineProviders.size();
            if (size == 0) {
                // cancel existing notification
                notificationManager.cancel(NOTIFICATION_ONLINE_STATUS_ID);
            } else {
                if (size == 1) {
                    ChatProvider requestedProvider = m_onlineProviders.get(0);
                    // trim the server name
                    String serverName =
                        requestedProvider.getOperator().getServer()
                            .getServerName();
                    String serverMax20;
                    // Names over 20 characters are cut to their first 19.
                    if (serverName.length() <= 20) {
                        serverMax20 = serverName;
                    } else {
                        serverMax20 = serverName.substring(0, 19);
                    }
                    String contentTitle =
                        m_context.getResources().getString(R.string.notification_one_online);
                    // An online provider is assumed to have a next schedule event here; a null one
                    // would throw when formatting.
                    Calendar lastComputedNextScheduleEvent =
                        requestedProvider.getLastComputedNextScheduleEvent();

                    String offlineTime =
                        String.format(m_context.getResources()
                            .getString(R.string.notification_offline),
                            daysOfWeek[lastComputedNextScheduleEvent.get
                                (Calendar.DAY_OF_WEEK)],
                            android.text.format.DateFormat
                                .getTimeFormat(m_context)
                                .format(lastComputedNextScheduleEvent
                                    .getTime()));
                    notifBuilder
                        .setContentTitle(contentTitle)
                        .setContentText(serverMax20 + ": " + offlineTime)
                        .setStyle(
                            new NotificationCompat.BigTextStyle().bigText
                                (serverName + ": " + offlineTime));
                } else {
                    NotificationCompat.InboxStyle inboxStyle =
                        new NotificationCompat.InboxStyle();
                    String contentText = "";
                    for (int i = 0; i < size; i++) {
                        ChatProvider requestedProvider =
                            m_onlineProviders.get(i);
                        String serverName =
                            requestedProvider.getOperator().getServer()
                                .getServerName();
                        String serverMax20;
                        if (serverName.length() <= 20) {
                            serverMax20 = serverName;
                        } else {
                            serverMax20 = serverName.substring(0, 19);
                        }
                        String serverMax12;
                        // Names over 12 characters are cut to their first 11 for the collapsed
                        // summary.
                        if (serverName.length() <= 12) {
                            serverMax12 = serverName;
                        } else {
                            serverMax12 = serverName.substring(0, 11);
                        }
                        Calendar lastComputedNextScheduleEvent =
                            requestedProvider
                                .getLastComputedNextScheduleEvent();
                        String offlineTime =
                            String.format(m_context.getResources()
                                .getString(R.string.notification_offline),
                                daysOfWeek[lastComputedNextScheduleEvent.get
                                    (Calendar
                                        .DAY_OF_WEEK)],
                                android.text.format.DateFormat
                                    .getTimeFormat(m_context).format(
                                        lastComputedNextScheduleEvent
                                            .getTime()));
                        inboxStyle.addLine(serverMax20 + ": " +
                            offlineTime);
                        if (i < 3) {
                            if (i != 0) {
                                contentText += ", ";
                            }
                            contentText += serverMax12;
                        }
                        // After the fifth line the loop stops and the summary shows how many were
                        // left out; with 8 online it shows "+ 3".
                        if (i >= 4) {
                            inboxStyle.setSummaryText("+ " + (size - i - 1));
                            break;
                        }
                    }
                    String contentTitle =
                        String.format(m_context.getResources()
                            .getString(R.string.notification_multiple_online), size);
                    notifBuilder
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setStyle(inboxStyle);
                }
                // the activity to start in response to a click
                Intent notificationClickIntent =
                    new Intent(m_context, MainActivity.class);
                notificationClickIntent.putExtra(
                    "show.list.key",
                    MainActivity.SERVER_LIST);
                TaskStackBuilder taskStackBuilder =
                    TaskStackBuilder.create(m_context);
                taskStackBuilder.addParentStack(MainActivity.class);
                taskStackBuilder.addNextIntent(notificationClickIntent);
                notifBuilder.setContentIntent(
                    taskStackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                // issue the notification
                notificationManager.notify(NOTIFICATION_ONLINE_STATUS_ID,
                    notifBuilder.build());
            }
        }
    }

    /**
     * Stops the recurring new message notification.
     */
    public void cancelRecurringNewMessageNotification() {
        synchronized (m_lastNewMessageNotifSyncObject) {
            // Only raises the flag; the alarm already queued fires once more, sees the flag and
            // stops the cycle.
            m_cancelNewMessageNotification = true;
        }
    }

    public void issuePluginUpdateNotificationIfNeeded(ChatProvider provider) {
        String message = provider.getPluginUpdateNotificationMessage();
        // Null or empty messages mean no plugin update needs reporting.
        if (message != null && !message.isEmpty()) {
            int defaults =
                Notification.DEFAULT_SOUND;
            if (m_prefVibrateDevice) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            NotificationManager notificationManager =
                (NotificationManager)m_context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(m_context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setDefaults(defaults);

            String contentTitle =
                m_context.getResources().getString(R.string
                    .notification_plugin_update_title);
            String contentText =
                String.format(m_context.getResources().getString
                    (R.string.notification_minimum_plugin_update_content),
                    provider.getOperator().getServer().getServerName(),
                    message);

            notifBuilder
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(
                    new NotificationCompat.BigTextStyle()
                        .bigText(contentText));
            // Keyed by server id, unlike the availability notification, which is keyed by operator
            // id.
            notificationManager.notify(NOTIFICATION_PLUGIN_UPDATE_OFFSET +
                    provider.getOperator().getServer().getId().intValue(),
                notifBuilder.build());
            provider.setPluginUpdateNotificationShown();
        }
    }

    // private helper methods
    private void setNewMessageNotificationParams(String value) {
        // The preference string packs two numbers: thousands are the repeat window in minutes, the
        // last two digits the repeat interval in seconds. The default "5015" gives val 5015,
        // window 5015 / 1000 = 5 minutes and interval 5015 % 100 = 15 seconds.
        int val = Integer.parseInt(DEFAULT_FREQUENCY);
        int window = val / 1000; // window in minutes
        int interval = val % 100; // interval in seconds

        // A value that fails to parse keeps the window and interval already computed from
        // DEFAULT_FREQUENCY, so a bad preference never leaves these fields unset.
        try {
            val = Integer.parseInt(value);
            window = val / 1000;
            interval = val % 100;
        } catch (NumberFormatException nfe) {
            // do nothing, use defaults
        }

        // Frequency and count are read by the alarm receiver under the same lock, so both are
        // swapped together and the receiver never sees one old and one new value.
        synchronized (m_lastNewMessageNotifSyncObject) {
            // Only 10, 15 and 30 second intervals are accepted; any other interval, including 0,
            // falls through to a single notification, which also keeps the division below from
            // ever dividing by zero.
            if (interval == 10 || interval == 15 || interval == 30) {
                // convert values to milliseconds
                m_newMsgNotifFrequency = interval * 1000;
                // With the default 5 minutes and 15 seconds this gives 5 * 60 / 15 = 20
                // repetitions, one every 15000 ms.
                m_maxNewMsgNotifCount = window * 60 / interval;
                // handle the case when window is less than interval...
                if (m_maxNewMsgNotifCount == 0) {
                    m_maxNewMsgNotifCount = 1;
                }
            } else {
                m_maxNewMsgNotifCount = 1; // 1 event only
                m_newMsgNotifFrequency = 10000; // set frequency to 10 seconds
            }
        }
        m_logger.debug("Frequency = " +
            m_newMsgNotifFrequency + ", max count = " +
            m_maxNewMsgNotifCount);
    }

}
