/*
 * Callback receiving an outcome flag and a map of extra details.
 */
package com.rensavo.wurrd.util;

import java.util.Map;

public interface OnActionCompleteListener {
    public void onActionComplete(boolean   successStatus,
                                       Map<String, Object> extraInfo);
}
