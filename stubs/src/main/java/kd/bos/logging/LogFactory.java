// Stand-in for the Kingdee Cosmic platform (kd.bos): loggers writing one line per message to stderr (debug only with -Dkd.log.debug=true).
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        /**
         * Fixed at true in this stub, so every info call is written. A logger of the platform
         * answers from its configured level instead.
         */
        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public void debug(String msg) {
            if (Boolean.getBoolean("kd.log.debug")) {
                write("DEBUG", msg, null);
            }
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log("INFO", format, args);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write("WARN", msg, t);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log("ERROR", format, args);
        }

        private void log(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            int at;
            while (format != null && args != null && used < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(format == null ? "null" : format.substring(from));
            Throwable t = null;
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            write(level, sb.toString(), t);
        }

        private void write(String level, String msg, Throwable t) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }
    }
}
