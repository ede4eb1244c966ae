/*
 * Stand-in for Google Play services' instance id: the token is made once per install and kept in
 * the app's own preferences, so the same install always gets the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences m_prefs;

    private InstanceID(Context context) {
        m_prefs = context.getSharedPreferences("gms.instanceid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Ignores extras and never throws IOException, unlike Play services.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = authorizedEntity + "|" + scope;
        String token = m_prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            m_prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
