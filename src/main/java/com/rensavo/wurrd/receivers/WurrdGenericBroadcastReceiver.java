/*
 * Routes broadcasts to one of two actions. The notification-dismissed action cancels the recurring
 * new-message notification. Any other action starts PollingService while holding a wake lock, and
 * PollingService.onStartCommand releases that lock.
 */
package com.rensavo.wurrd.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.rensavo.wurrd.core.WurrdNotificationManager;
import com.rensavo.wurrd.services.PollingService;

public class WurrdGenericBroadcastReceiver extends
        WakefulBroadcastReceiver {

    @Override    public void onReceive(Context context, Intent intent) {
        // Only this exact action string takes the cancel path; every other action, whatever its
        // value, falls through to starting the service.
        if (intent.getAction().equals("com.rensavo.wurrd.intent.action.NEW_MESSAGE_NOTIF_DISMMISED")) {
            WurrdNotificationManager notificationManager =
                    WurrdNotificationManager.getInstance(context);

            notificationManager.cancelRecurringNewMessageNotification();
        } else {
            Intent startServiceIntent = new Intent(context, PollingService.class);
            // A wake lock is held until the service has the intent.
            startWakefulService(context, startServiceIntent);
        }
    }

}
