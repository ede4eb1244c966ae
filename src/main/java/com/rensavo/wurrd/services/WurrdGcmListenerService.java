package com.rensavo.wurrd.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.rensavo.wurrd.core.CloudMessagingManager;
import com.rensavo.wurrd.util.DeviceUtil;

/*
 * WurrdGcmListenerService.java
 *
 * Starts a wake lock to process a notification.
 * Hands over to CloudMessagingManager for further processing.
 */

public class WurrdGcmListenerService extends GcmListenerService {

    private static final String TAG = "WurrdGcmListenerService";

    /**
     * Called when message is received. Hands over
     * to CloudMessagingManager for further processing.
     *
     * @param from Contains the cloud service provider that sent the message.
     * @param data Contains the original data from the message.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The wake lock keeps the device awake while the notification is processed synchronously
        // below.
        DeviceUtil deviceUtil = DeviceUtil.getInstance(this);
        deviceUtil.acquireWakeLock();

        CloudMessagingManager.getInstance(this).processRemoteNotification(data);

        // Skipped if processRemoteNotification throws, leaving the lock held.
        deviceUtil.releaseWakeLock();
    }
}
