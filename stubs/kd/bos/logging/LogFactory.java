// Stand-in for the Cosmic platform's LogFactory: a Log that writes to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable e) {
                // Prints only the throwable's text, not the stack trace the platform's log writes.
                write("ERROR", message + " " + e, new Object[0]);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[0]);
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder line = new StringBuilder();
                int from = 0;
                int arg = 0;
                String text = String.valueOf(message);
                int at;
                while ((at = text.indexOf("{}", from)) >= 0) {
                    line.append(text, from, at).append(args != null && arg < args.length ? args[arg++] : "{}");
                    from = at + 2;
                }
                line.append(text.substring(from));
                if (args != null && arg < args.length && args[args.length - 1] instanceof Throwable) {
                    line.append(' ').append(args[args.length - 1]);
                }
                System.err.println(level + " " + name + " - " + line);
            }
        };
    }
}
