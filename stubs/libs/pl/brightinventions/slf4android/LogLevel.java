/*
 * Replacement for slf4android's LogLevel (slf4android is not served): the levels the app sets,
 * each mapped to its java.util.logging level.
 */
package pl.brightinventions.slf4android;

import java.util.logging.Level;

public enum LogLevel {
    DEBUG(Level.FINE), INFO(Level.INFO), WARNING(Level.WARNING), ERROR(Level.SEVERE);

    private final Level m_level;

    LogLevel(Level level) {
        m_level = level;
    }

    public Level getLevel() {
        return m_level;
    }
}
