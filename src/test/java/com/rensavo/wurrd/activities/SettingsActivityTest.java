/*
 * Robolectric tests that settings changed by tapping rows in the settings screen, opened from the
 * main menu, change what the app notifies. Each tap flips a preference, so tapping the same key
 * twice restores it. One test turns off operator status notifications and vibration. It then
 * forces the expired-token logout and checks the notification that follows. The other test turns
 * notifications for other operators' chats on and then admin messages on, checking whether a new
 * message shows. The deliver helper feeds push announcements to the app's listener service. It
 * then fires the new-message alarm and returns the text that this posts.
 */
package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.WurrdNotificationManager;
import com.rensavo.wurrd.services.WurrdGcmListenerService;
import com.rensavo.wurrd.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    // Taps the preference's row, as a user does.
    private static void tap(Activity settings, String key) {
        // The preference screen is a framework PreferenceFragment in the activity's content
        // container, found through the framework fragment manager, not the support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object for the key, so the row for
            // that exact preference is clicked.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Runs the queued main-thread work so the preference change is applied before the
                // test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that is not listed fails the test instead of tapping nothing.
        throw new AssertionError("no preference " + key);
    }

    // Opens the settings screen from the main menu.
    private Activity openSettings() {
        MainActivity main = m_host.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Asserts that the menu item really started the settings screen before that screen is
        // built from the same intent.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    // Hands the chat server's new messages to the app as the push server announces them; returns
    // the text of the new-message notification this raises, or null.
    private String deliver(ChatProvider provider, long messages) {
        // Two announcements are sent, one flagged threadupdated and one flagged newmessage, each
        // addressed by the operator's notification id.
        for (String flag : new String[] {"threadupdated", "newmessage"}) {
            m_host.context.startService(new Intent(m_host.context, WurrdGcmListenerService.class)
                    .putExtra("oprnotid", provider.getOperator().getNotificationID())
                    .putExtra("command", "visitorstatechanged").putExtra(flag, "1"));
            m_host.settle();
        }
        // messages is the running total expected in storage, not the count of new ones: the third
        // delivery, for example, waits for 3.
        m_host.settle(() -> DBHelper.getInstance(m_host.context).getDaoSession().getMessageDao().count() == messages, 10000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) m_host.context.getSystemService(Context.ALARM_SERVICE));
        // Only the first alarm with the new-message action is fired. Without one, or without a
        // posted 1001 notification, the result is null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (WurrdNotificationManager.ACTION_NEW_MESSAGE_NOTIFICATION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                m_host.settle();
                Notification shown = shadowOf((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
                return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        }
        return null;
    }

    @Test
    public void settingsFromTheMenuChangeNotifications() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        Activity settings = openSettings();

        // No status notifications: coming online posts none for the operator.
        tap(settings, "notifications_notify_operator_status");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE));
        ((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        m_host.setOnline(provider, true);
        assertNotNull(notifications.getNotification(1003));
        // The per-operator status notification uses 200000 plus the operator's id, so an id of 5,
        // for example, gives 200005.
        assertNull(notifications.getNotification(200000 + provider.getOperator().getId().intValue()));

        // No vibration: the auto logout after token refreshes kept failing for over 15 minutes
        // leaves it out, and the operator is logged out.
        tap(settings, "notifications_vibrate");
        // Backdates the start of failed refreshes by 901 seconds, one second past 15 minutes, so
        // the next failure counts as over the limit.
        ReflectionHelpers.setField(provider, "m_expiredRefreshTokenStartMillis", System.currentTimeMillis() - 901 * 1000);
        provider.incrementExpiredRefreshTokenCount();
        // The bitmask check shows the vibrate default is absent from the notification posted for
        // the logout.
        assertEquals(0, notifications.getNotification(1002).defaults & Notification.DEFAULT_VIBRATE);
        // The logout that follows runs asynchronously, so the test waits until the provider is
        // gone.
        m_host.settle(() -> ChatProviderManager.getInstance(m_host.context).getProviderCount() == 0, 10000);
    }

    @Test
    public void settingsChooseWhichMessagesNotify() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        // deliver addresses pushes by the operator's notification id, so the test waits until the
        // id is set.
        m_host.settle(() -> provider.getOperator().getNotificationID() != null, 10000);
        m_host.setOnline(provider, true);
        Activity settings = openSettings();
        long threadId = m_host.chat.openThread("Vera", null, null);
        // The chat belongs to another operator, which the first setting below governs.
        m_host.chat.assignThread(threadId, "bob");

        // Not notified while another operator chats, nor on admin messages.
        tap(settings, "notifications_notify_other_operator_chatting");
        m_host.chat.visitorSays(threadId, "Hello bob");
        // The message is stored, yet no notification text comes back.
        assertNull(deliver(provider, 1));
        m_host.chat.serverSays(threadId, 4, "Visitor navigated");
        assertNull(deliver(provider, 2));

        // Notified once each is switched on.
        tap(settings, "notifications_notify_other_operator_chatting");
        m_host.chat.visitorSays(threadId, "Still there?");
        assertEquals("Still there?", deliver(provider, 3));
        tap(settings, "notifications_notify_on_admin_messages");
        m_host.chat.serverSays(threadId, 4, "Visitor left");
        assertEquals("Visitor left", deliver(provider, 4));
    }
}
