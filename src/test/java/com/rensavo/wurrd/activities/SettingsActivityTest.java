package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.rensavo.wurrd.core.WurrdNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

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
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsFromTheMenuChangeNotifications() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        MainActivity main = m_host.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // No vibration: the auto logout notification leaves it out.
        tap(settings, "notifications_vibrate");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE));
        WurrdNotificationManager.getInstance(m_host.context).issueAutoLogoutNotification(provider, WurrdNotificationManager.AUTO_LOGOUT_REASON_SESSION_EXPIRED);
        assertEquals(0, notifications.getNotification(1002).defaults & Notification.DEFAULT_VIBRATE);

        // No status notifications: coming online posts none for the operator.
        tap(settings, "notifications_notify_operator_status");
        ((NotificationManager) m_host.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        m_host.setOnline(provider, true);
        assertNotNull(notifications.getNotification(1003));
        assertNull(notifications.getNotification(200000 + provider.getOperator().getId().intValue()));
    }
}
