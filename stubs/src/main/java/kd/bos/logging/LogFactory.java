package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the Cosmic platform's log factory: writes to java.util.logging. A "{}" in a message takes the next
 * argument, as the platform's log does.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String format, Object... args) {
                log(Level.INFO, format, args);
            }

            @Override
            public void warn(String msg) {
                logger.warning(msg);
            }

            @Override
            public void warn(String format, Object... args) {
                log(Level.WARNING, format, args);
            }

            @Override
            public void error(String msg) {
                logger.severe(msg);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            @Override
            public void error(String format, Object... args) {
                log(Level.SEVERE, format, args);
            }

            @Override
            public void debug(String msg) {
                logger.fine(msg);
            }

            @Override
            public void debug(String format, Object... args) {
                log(Level.FINE, format, args);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            private void log(Level level, String format, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int argIndex = 0;
                int from = 0;
                int at;
                while ((at = format.indexOf("{}", from)) >= 0) {
                    sb.append(format, from, at).append(argIndex < args.length ? args[argIndex++] : "{}");
                    from = at + 2;
                }
                sb.append(format.substring(from));
                Throwable thrown = argIndex < args.length && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(level, sb.toString(), thrown);
            }
        };
    }
}
