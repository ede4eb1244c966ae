/*
 * Fetches a GCM instance ID token for the sender id stored in resources. When the token differs
 * from the one DeviceUtil stored, it saves the new token and calls
 * CloudMessagingManager.updateGCMTokenForAll. onHandleIntent runs on the IntentService worker
 * thread, so the blocking getToken call is made off the main thread.
 */
package com.rensavo.wurrd.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.CloudMessagingManager;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import org.slf4j.Logger;

/*
 * RegistrationIntentService.java
 * Used to register for GCM notifications.
 */

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private Logger m_logger;

    public RegistrationIntentService() {
        super(TAG);

        m_logger = WurrdSLF4AFactoryWrapper.getInstance(this).getLogger(this.getClass());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // TAG is an interned string constant, so holding its lock keeps two runs of this block
            // from overlapping anywhere in the process.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                m_logger.info("GCM Registration Token received");

                sendRegistrationToServer(token);
            }
        } catch (Exception e) {
            m_logger.debug("Failed to complete token refresh", e);
        }

    }

    /**
     * If no token is stored yet, token.equals(null) is false and the new token counts as changed.
     * An identical token causes no store and no server update.
     */
    private void sendRegistrationToServer(String token) {
        DeviceUtil deviceUtil = DeviceUtil.getInstance(this);

        // Obtain GCM Token previously stored
        String existingToken = deviceUtil.getStoredGCMToken();
        // If token has changed
        if (!token.equals(existingToken)) {
            // Store new token
            deviceUtil.setStoredGCMToken(token);
            // Based on login status update the server and start notification polling.
            CloudMessagingManager.getInstance(this).updateGCMTokenForAll();
        }
    }
}
