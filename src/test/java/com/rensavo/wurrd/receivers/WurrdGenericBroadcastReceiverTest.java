/*
 * Checks that a broadcast sent to WurrdGenericBroadcastReceiver, here boot completed, makes it
 * start PollingService.
 */
package com.rensavo.wurrd.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rensavo.wurrd.services.PollingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WurrdGenericBroadcastReceiverTest {
    @Test
    public void otherActionsStartPolling() {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit component sends the broadcast straight to this receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setComponent(new ComponentName(app, WurrdGenericBroadcastReceiver.class)));
        // Delivery runs on the main looper, so it must be idled before the started service can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
