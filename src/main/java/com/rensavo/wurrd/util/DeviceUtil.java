/*
 * Gathers per-device facts once, when the process-wide instance is first created: a random UUID
 * kept in default shared preferences so it survives restarts, model and OS strings, a phone or
 * tablet flag, the app version name and the screen density. It also keeps the last saved GCM token
 * in memory and in preferences. A single partial wake lock is shared, and its acquire and release
 * calls are counted for logging. A registration service can be started to fetch a fresh token.
 * Only the application context is held, not the caller's.
 */
package com.rensavo.wurrd.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rensavo.wurrd.services.RegistrationIntentService;

import java.util.UUID;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    private static final String DEVICE_UUID_KEY = "device.uuid.key";
    private static final String STORED_GCM_TOKEN_KEY = "stored.gcm.token.key";

    private String m_deviceuuid;
    private String m_deviceName;
    private String m_os;
    private String m_osVersion;
    private String m_type;
    private String m_storedGCMToken;
    private String m_clientVersion;

    private int m_wakelockCount;

    private float m_screenDensity;

    private Context m_context;
    private static DeviceUtil s_instance;

    private PowerManager.WakeLock m_wakeLock;  // Needed to keep the device awake during important processing

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static DeviceUtil getInstance(Context context) {

        if (s_instance == null) {

            s_instance = new DeviceUtil(context);

        }

        return s_instance;

    }

    private DeviceUtil(Context context) {

        m_context = context.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);

        // Set UUID, retrieving it from the preferences, creating it if not present
        m_deviceuuid = prefs.getString(DEVICE_UUID_KEY, null);
        // Null means no UUID has been saved yet; once written, later launches read the same value
        // back, so the ID stays stable until app data is cleared.
        if (m_deviceuuid == null) {

            m_deviceuuid = UUID.randomUUID().toString();  // Generate it if not present

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DEVICE_UUID_KEY, m_deviceuuid);
            editor.commit();     // ...and save it.

        }

        m_deviceName = android.os.Build.MODEL;
        // The OS field carries the API level as text, e.g. "SDK: 23", while the release string
        // such as "6.0" goes to the version field.
        m_os = "SDK: " + android.os.Build.VERSION.SDK_INT;
        m_osVersion = android.os.Build.VERSION.RELEASE;

        // Check layout configuration for tablet flag
        calculateTabletFlag();

        // Get the last stored GCM token, if there is one.
        m_storedGCMToken = prefs.getString(STORED_GCM_TOKEN_KEY, null);

        // Set up the wakelock that will be needed to keep the device awake during important processing
        PowerManager powerManager = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off; Android wake
        // locks are reference counted by default, so each acquire needs a matching release.
        m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rensavo.wurrd");
        m_wakelockCount = 0;

        // Set the app version
        try {
            PackageInfo packageInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            m_clientVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name leaves an empty version string rather than null.
            m_clientVersion = "";
        }

        // Get the screen density
        m_screenDensity = m_context.getResources().getDisplayMetrics().density;

    }

    public String getDeviceuuid() {
        return m_deviceuuid;
    }

    public String getDeviceName() {
        return m_deviceName;
    }

    public String getOs() {
        return m_os;
    }

    public String getOsVersion() {
        return m_osVersion;
    }

    public String getType() {
        return m_type;
    }

    public String getStoredGCMToken() {
        return m_storedGCMToken;
    }

    /**
     * The token is committed to preferences before the cached field changes, so a later process
     * start reads back the same token.
     */
    public void setStoredGCMToken(String updatedGCMToken) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(STORED_GCM_TOKEN_KEY, updatedGCMToken);
        editor.commit();
        m_storedGCMToken = updatedGCMToken;

    }

    public void acquireWakeLock() {
        m_wakeLock.acquire();
        m_wakelockCount++;
        Log.d(TAG, "Acquire WakeLock: Count = " + m_wakelockCount);
    }

    /**
     * Pair each call with one earlier acquire; the counter only feeds the log message.
     */
    public void releaseWakeLock() {
        m_wakeLock.release();
        m_wakelockCount--;
        Log.d(TAG, "Release WakeLock: Count = " + m_wakelockCount);
    }

    public void forceGCMTokenRefresh() {

        Intent intent = new Intent(m_context, RegistrationIntentService.class);
        m_context.startService(intent);

    }

    private void calculateTabletFlag() {
        // Check layout configuration for tablet flag
        int mask = Configuration.SCREENLAYOUT_SIZE_MASK;
        // screenLayout is masked to its size bits and compared with LARGE, so large and xlarge
        // screens count as tablet; e.g. a normal screen (2) is below large (3) and gives phone.
        if ((m_context.getResources().getConfiguration().screenLayout & mask) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            m_type = "tablet";
        } else {
            m_type = "phone";
        }
    }

    public String getClientVersion() {
        return m_clientVersion;
    }

    /**
     * Divides by the display density, e.g. 300 px at density 2.0 gives 150 dp; pxFromDp below is
     * the inverse.
     */
    public float dpFromPx(final float px) {
        return px / m_screenDensity;
    }

    public float pxFromDp(final float dp) {
        return dp * m_screenDensity;
    }

}
