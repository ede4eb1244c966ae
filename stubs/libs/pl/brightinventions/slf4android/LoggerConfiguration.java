/*
 * Replacement for slf4android's LoggerConfiguration (slf4android is not served): sets levels and
 * adds or removes handlers on java.util.logging loggers by name ("" is the root logger), which the
 * slf4j-jdk14 binding logs through.
 */
package pl.brightinventions.slf4android;

import android.content.Context;

import java.util.logging.Handler;
import java.util.logging.Logger;

public class LoggerConfiguration {
    private static final LoggerConfiguration s_configuration = new LoggerConfiguration();

    public static LoggerConfiguration configuration() {
        return s_configuration;
    }

    public static FileLogHandlerConfiguration fileLogHandler(Context context) {
        return new FileLogHandlerConfiguration(context.getApplicationInfo().dataDir + "/%g.%u.log");
    }

    public LoggerConfiguration setLogLevel(String loggerName, LogLevel level) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level.getLevel());
        for (Handler handler : logger.getHandlers()) {
            handler.setLevel(level.getLevel());
        }
        return this;
    }

    public LoggerConfiguration addHandlerToLogger(String loggerName, Handler handler) {
        Logger logger = Logger.getLogger(loggerName);
        logger.removeHandler(handler);
        handler.setLevel(logger.getLevel() != null ? logger.getLevel() : handler.getLevel());
        logger.addHandler(handler);
        return this;
    }

    public LoggerConfiguration removeHandlerFromLogger(String loggerName, Class<? extends Handler> handlerClass) {
        Logger logger = Logger.getLogger(loggerName);
        for (Handler handler : logger.getHandlers()) {
            if (handlerClass.isInstance(handler)) {
                logger.removeHandler(handler);
                handler.close();
            }
        }
        return this;
    }
}
