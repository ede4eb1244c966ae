/*
 * Robolectric tests of the app's notifications. They cover the online status notification (1003),
 * the per-operator status notification (200000 plus operator id), the per-server plugin
 * notification (300000 plus server id) and the new-message notification (1001). The new-message
 * notification is shown by firing its alarm, and it repeats as the repeat preference says.
 * Dismissing it through its delete intent stops the repetition. The tests also check that its
 * click intent keeps its list after the status notification is posted again, and that a visitor in
 * the operator's own chat still notifies when notifications for other operators' chats are off.
 * Preferences are written before the AppHost is created, so the app reads them from the start.
 */
package com.rensavo.wurrd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.services.WurrdGcmListenerService;
import com.rensavo.wurrd.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class WurrdNotificationManagerTest {
    private AppHost m_host;
    private ChatProvider m_provider;
    private ShadowNotificationManager m_notifications;

    @After
    public void tearDown() {
        m_host.close();
    }

    /**
     * Returns null when no notification with the id is posted, so absence can be asserted
     * directly.
     */
    private String title(int id) {
        Notification notification = m_notifications.getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    // Fires the pending new-message alarm, if any; returns whether there was one.
    private boolean fireNewMessageAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) m_host.context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (WurrdNotificationManager.ACTION_NEW_MESSAGE_NOTIFICATION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                m_host.settle();
                return true;
            }
        }
        return false;
    }

    // A visitor message, as the push server announces it.
    private void visitorMessage(long threadId, String text) {
        // A thread id of 0 opens a new thread with the text as its first message instead of adding
        // to an existing thread.
        if (threadId == 0) {
            m_host.chat.openThread("Vera", text, "http://shop.example/");
        } else {
            m_host.chat.visitorSays(threadId, text);
        }
        for (String flag : new String[] {"threadupdated", "newmessage"}) {
            m_host.context.startService(new Intent(m_host.context, WurrdGcmListenerService.class)
                    .putExtra("oprnotid", m_provider.getOperator().getNotificationID())
                    .putExtra("command", "visitorstatechanged").putExtra(flag, "1"));
            m_host.settle();
        }
        // The helper returns only once a new-message alarm is scheduled, so callers can fire it at
        // once.
        m_host.settle(() -> shadowOf((AlarmManager) m_host.context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().anyMatch(a -> WurrdNotificationManager.ACTION_NEW_MESSAGE_NOTIFICATION
                        .equals(shadowOf(a.operation).getSavedIntent().getAction())), 10000);
    }

    @Test
    public void notificationsFollowMessagesAvailabilityAndServer() throws Exception {
        // Repeat for one minute every 30 seconds: two showings.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("notifications_repeat_new_message_notification", "1030").commit();
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // With this interface version, the app posts the per-server "Server plugin update needed"
        // notification checked below.
        m_host.chat.setInterfaceVersion("0.9.0");
        m_notifications = shadowOf((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE));
        m_provider = m_host.addServer();
        m_host.settle(() -> m_provider.getOperator().getNotificationID() != null, 10000);
        m_host.setOnline(m_provider, true);
        int operatorId = m_provider.getOperator().getId().intValue();
        assertEquals("You are online", title(1003));
        // With an operator id of 1, for example, the operator's status notification is 200001.
        assertEquals(m_provider.getOperator().getServer().getServerName(), title(200000 + operatorId));
        assertEquals("Server plugin update needed", title(300000 + m_provider.getOperator().getServer().getId().intValue()));

        // A new message shows, and shows again once as the setting says.
        visitorMessage(0, "Hello");
        assertEquals(1, DBHelper.getInstance(m_host.context).getThreadsWithUnreadMessages().size());
        fireNewMessageAlarm();
        assertEquals("Vera", title(1001));
        ((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
        fireNewMessageAlarm();
        assertEquals("Vera", title(1001));
        // After two showings no new-message alarm remains, so the repetition has ended.
        assertEquals(false, fireNewMessageAlarm());

        // Dismissing it stops the repetition.
        ((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
        visitorMessage(DBHelper.getInstance(m_host.context).getThreadsWithUnreadMessages().get(0).getThreadSID(), "Anyone?");
        fireNewMessageAlarm();
        Notification shown = m_notifications.getNotification(1001);
        ((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
        // Sending the delete intent acts as the user dismissing the notification, which must
        // cancel the pending repetition.
        shown.deleteIntent.send();
        m_host.settle();
        fireNewMessageAlarm();
        // Firing any remaining alarm posts nothing after the dismissal.
        assertNull(title(1001));
        assertEquals(false, fireNewMessageAlarm());

        // Going offline takes the status notification away and says so.
        m_host.setOnline(m_provider, false);
        assertNull(title(1003));
        assertEquals("Offline: schedule suspended",
                m_notifications.getNotification(200000 + operatorId).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newMessagesIntentKeepsItsListAfterStatusNotification() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        m_notifications = shadowOf((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE));
        m_provider = m_host.addServer();
        m_host.settle(() -> m_provider.getOperator().getNotificationID() != null, 10000);
        m_host.setOnline(m_provider, true);

        // Two threads with unread messages: the notification lists them and opens the visitor list.
        visitorMessage(0, "Hello");
        // Each call with 0 opens its own thread, which gives the two unread threads counted below.
        visitorMessage(0, "Good day");
        fireNewMessageAlarm();
        assertEquals(2, DBHelper.getInstance(m_host.context).getThreadsWithUnreadMessages().size());

        // The online-status notification, which opens the server list, is posted again.
        m_host.setOnline(m_provider, false);
        m_host.setOnline(m_provider, true);
        assertEquals("You are online", title(1003));
        // The new-message notification's click intent must still carry 1 under "show.list.key"
        // after the status notification was posted again.
        Intent click = shadowOf(m_notifications.getNotification(1001).contentIntent).getSavedIntent();
        assertEquals(1, click.getIntExtra("show.list.key", 0));
    }

    @Test
    public void visitorInOwnChatNotifiesWithOtherOperatorsChatsOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notifications_notify_other_operator_chatting", false).commit();
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        // An id above 127, which Java does not keep as one shared Long
        m_host.chat.getOperator("admin").operatorid = 200;
        m_notifications = shadowOf((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE));
        m_provider = m_host.addServer();
        m_host.settle(() -> m_provider.getOperator().getNotificationID() != null, 10000);
        m_host.setOnline(m_provider, true);

        long threadId = m_host.chat.openThread("Vera", null, null);
        // Assigned to the operator under test, so this is the operator's own chat and the disabled
        // setting for other operators' chats must not suppress it.
        m_host.chat.assignThread(threadId, "admin");
        visitorMessage(threadId, "Hello admin");
        fireNewMessageAlarm();
        assertEquals("Vera", title(1001));
    }
}
