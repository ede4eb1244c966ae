/*
 * Broadcast receiver that, on any intent it receives, has AlarmProcessingUtil recompute schedule
 * states, passing null.
 */
package com.rensavo.schedulealarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SAMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmProcessingUtil.getInstance(context).updateScheduleStates(null);
    }
}
