/*
 * Callback that receives updated schedule states keyed by integer.
 */
package com.rensavo.schedulealarmmanager;

import android.util.SparseArray;

public interface SAMCallback {
    public void onScheduleStateChange(SparseArray<ScheduleState> schedules);
}
