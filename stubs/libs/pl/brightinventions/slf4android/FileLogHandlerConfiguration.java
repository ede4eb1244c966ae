/*
 * Replacement for slf4android's file log handler (slf4android is not served): a java.util.logging
 * handler writing to files named by a path pattern (%g generation, %u unique number), opened when
 * the first record arrives after the pattern is set.
 */
package pl.brightinventions.slf4android;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FileLogHandlerConfiguration extends Handler {
    private String m_pattern;
    private FileHandler m_fileHandler;

    FileLogHandlerConfiguration(String pattern) {
        m_pattern = pattern;
    }

    public synchronized void setFullFilePathPattern(String pattern) {
        close();
        m_pattern = pattern;
    }

    public String getFullFilePathPattern() {
        return m_pattern;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        try {
            if (m_fileHandler == null) {
                m_fileHandler = new FileHandler(m_pattern, 512 * 1024, 5, true);
                m_fileHandler.setFormatter(new SimpleFormatter());
            }
            m_fileHandler.publish(record);
            m_fileHandler.flush();
        } catch (IOException e) {
            reportError("Cannot write the log file " + m_pattern, e, 0);
        }
    }

    @Override
    public synchronized void flush() {
        if (m_fileHandler != null) {
            m_fileHandler.flush();
        }
    }

    @Override
    public synchronized void close() {
        if (m_fileHandler != null) {
            m_fileHandler.close();
            m_fileHandler = null;
        }
    }
}
