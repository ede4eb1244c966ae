/*
 * Checks that WurrdSLF4AFactoryWrapper drives the root java.util.logging logger from the app's
 * preferences. Setting the log level changes the root level, and the capture flag adds or removes
 * the file log handler.
 */
package com.rensavo.wurrd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;

@RunWith(RobolectricTestRunner.class)
public class WurrdSLF4AFactoryWrapperTest {
    @Test
    public void logPreferencesChangeLevelAndFileCapture() {
        Context context = RuntimeEnvironment.getApplication();
        WurrdSLF4AFactoryWrapper.getInstance(context);
        Logger root = Logger.getLogger("");
        // With no log-level preference stored, the root logger starts at WARNING.
        assertEquals(Level.WARNING, root.getLevel());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Constants.PREF_GENERAL_LOG_LEVEL, "debug")
                .putBoolean(Constants.PREF_GENERAL_CAPTURE_LOG_FILE, true).commit();
        // Checked straight after commit, with no looper idling, so the change must be applied as
        // soon as the preferences are committed.
        assertEquals(Level.FINE, root.getLevel());
        assertTrue(Arrays.stream(root.getHandlers()).anyMatch(h -> h instanceof FileLogHandlerConfiguration));

        // An unknown level name falls back to WARNING.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Constants.PREF_GENERAL_LOG_LEVEL, "bogus")
                .putBoolean(Constants.PREF_GENERAL_CAPTURE_LOG_FILE, false).commit();
        assertEquals(Level.WARNING, root.getLevel());
        assertTrue(Arrays.stream(root.getHandlers()).noneMatch(h -> h instanceof FileLogHandlerConfiguration));
    }
}
