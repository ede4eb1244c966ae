/*
 * Sets up process-wide logging through SLF4J from two app preferences: a level string and whether
 * to also write logs to a file. The constructor builds a file handler, pointing it at the app's
 * external files directory when one exists. It then applies both stored preferences and keeps
 * listening for later changes to them. setCaptureLogFile adds or removes the file handler and
 * setLogLevel maps the stored string to a level; both act on the logger configuration under the
 * same name.
 */
package com.rensavo.wurrd.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;
import pl.brightinventions.slf4android.LogLevel;
import pl.brightinventions.slf4android.LoggerConfiguration;

public class WurrdSLF4AFactoryWrapper {
    /**
     * Used when the preference is unset, and the level setLogLevel falls back to.
     */
    private static String DEFAULT_LOG_LEVEL = "WARNING";
    private static String TAG               = WurrdSLF4AFactoryWrapper.class.getSimpleName();

    private static WurrdSLF4AFactoryWrapper s_instance;
    private LogLevel            m_prefLogLevel;
    private boolean             m_prefCaptureLog;
    private Context             m_context;
    private FileLogHandlerConfiguration m_logFileHandler;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without it
     * the listener could be collected and preference changes ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener  m_prefListener;

    /**
     * A null context before first creation returns null; once created, the context argument is
     * ignored.
     */
    public static WurrdSLF4AFactoryWrapper getInstance(Context context) {
        if ((s_instance == null) && (context != null)) {
            s_instance = new WurrdSLF4AFactoryWrapper(context);
        }
        return s_instance;
    }

    private WurrdSLF4AFactoryWrapper(Context context) {
        m_context = context.getApplicationContext();

        m_logFileHandler = LoggerConfiguration.fileLogHandler(m_context);
        try {
            File fileDir = m_context.getExternalFilesDir(null);
            // A null directory leaves the path as fileLogHandler set it.
            if (fileDir != null) {
                m_logFileHandler.setFullFilePathPattern(fileDir + "/wurrd.%g.%u.log");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to properly instantiate log file handler to externalFilesDir", e);
            try {
                m_logFileHandler.setFullFilePathPattern(m_context.getApplicationInfo().dataDir + "/wurrd.%g.%u.log");
            } catch (Exception ex) {
                Log.e(TAG, "Failed to properly instantiate log file handler to dataDir", ex);
                m_logFileHandler = null;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        // Applies the stored values now; the listener below sees only later changes.
        setLogLevel(prefs.getString("general_level_for_log_file", DEFAULT_LOG_LEVEL));
        setCaptureLogFile(prefs.getBoolean("general_capture_log_file", false));

        m_prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Keys other than the two logging preferences are ignored.
                if (key.equals("general_capture_log_file")) {
                    setCaptureLogFile(sharedPreferences.getBoolean(key, false));
                }
                else if (key.equals("general_level_for_log_file")) {
                    setLogLevel(sharedPreferences.getString(key, DEFAULT_LOG_LEVEL));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(m_prefListener);
    }

    /**
     * Loggers are named by simple class name, so same-named classes in different packages share
     * one logger.
     */
    public Logger getLogger(Class c) {
        return LoggerFactory.getLogger(c.getSimpleName());
    }

    public boolean isLogFileHandlerReady() {
        return m_logFileHandler != null;
    }

    /**
     * Adding passes the handler instance, but removal is by the handler's class.
     */
    private void setCaptureLogFile(boolean captureLogFile) {
        m_prefCaptureLog = captureLogFile;

        if (m_logFileHandler == null) {
            Log.i(TAG, "Not logging to file as we couldn't instantiate a log file handler");
        }
        else {
            if (m_prefCaptureLog) {
                LoggerConfiguration.configuration().addHandlerToLogger("", m_logFileHandler);
            } else {
                LoggerConfiguration.configuration().removeHandlerFromLogger("", m_logFileHandler.getClass());
            }
        }
    }

    /**
     * Matching ignores case; any other string, such as "verbose", falls back to WARNING.
     */
    private void setLogLevel(String stringValue) {
        if (stringValue.equalsIgnoreCase("DEBUG")) {
            m_prefLogLevel = LogLevel.DEBUG;
        } else if (stringValue.equalsIgnoreCase("INFO")) {
            m_prefLogLevel = LogLevel.INFO;
        } else if (stringValue.equalsIgnoreCase("WARNING")) {
            m_prefLogLevel = LogLevel.WARNING;
        } else if (stringValue.equalsIgnoreCase("ERROR")) {
            m_prefLogLevel = LogLevel.ERROR;
        } else {
            m_prefLogLevel = LogLevel.WARNING;
        }

        LoggerConfiguration.configuration().setLogLevel("", m_prefLogLevel);
    }
}
