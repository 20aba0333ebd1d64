/*
 * Static logging helpers built on java.util.logging. prepareLogger attaches a UTF-8, size-limited
 * file handler with a plain text formatter to a named logger. The trace overloads print to
 * standard output while the static tracing flag is on. When the flag is off, the overloads that
 * take a logger send the value to it at SEVERE level. The flag starts off and changes only when
 * setTracingFromProps reads the "tracing" property.
 */
package meltanex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Log {

    /**
     * When false, the single-argument trace overloads print nothing at all.
     */
    private static boolean tracing = false;

    public static Logger prepareLogger(String loggerName) {
        // Uses "logs" as the file name inside the logs folder.
        return prepareLogger(loggerName, "logs");
    }

    public static Logger prepareLogger(String loggerName, String fileName) {
        FileHandler fh = null;
        Logger logger = null;
        try {
            // The folder name is appended directly to MultiServerForm.PATH, so any separator must
            // already end PATH.
            File logsFolder = new File(MultiServerForm.PATH + "logs");
            // The logger is obtained before the handler is built. If the handler then fails, the
            // logger is still returned, just without file output.
            logger = Logger.getLogger(loggerName);
            if (!logsFolder.exists()) {
                logsFolder.mkdirs();
            }
            // The limit is 1 MiB with a count of 1 and append mode. The single file is appended
            // across runs and started over once it reaches the limit.
            fh = new FileHandler(logsFolder.getPath() + File.separator + fileName, 1024 * 1024, 1, true);
            fh.setEncoding("UTF8");
            fh.setFormatter(new LogFormatter());
            // Logger.getLogger returns the same instance for a name, so each call adds one more
            // handler. Preparing one name twice writes every record twice.
            logger.addHandler(fh);

        } catch (IOException ex) {
            System.out.println("ex1 in logger");
            ex.printStackTrace();
        } catch (SecurityException ex) {
            System.out.println("ex2 in logger");
            ex.printStackTrace();
        } catch (Exception ex) {
            System.out.println("ex3 in logger");
            ex.printStackTrace();
        }
        return logger;
    }

    /**
     * Lays each record out as a timestamp line, then the formatted message line, then the stack
     * trace when a throwable is attached.
     */
    static final class LogFormatter extends Formatter {

        private static final String LINE_SEPARATOR = System.getProperty("line.separator");

        @Override
        public String format(final LogRecord r) {
            StringBuilder sb = new StringBuilder();
            sb.append(new java.util.Date(r.getMillis())).append(" ");
            sb.append(LINE_SEPARATOR);
            sb.append(formatMessage(r));
            sb.append(LINE_SEPARATOR);
            if (null != r.getThrown()) {
                // Any failure while rendering the stack trace is swallowed, and the record is kept
                // without it.
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    r.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {
                    // ignore
                }
            }
            return sb.toString();
        }
    }

    /* Printing and Tracing */
    public static void trace() {
        // Prints a newline when tracing is on.
        trace("\n");
    }

    public static void trace(Object s) {
        if (tracing) {
            System.out.println(s);
            // Only Exception subclasses get a stack trace here; other values are printed through
            // println alone.
            if (s instanceof Exception) {
                ((Exception) s).printStackTrace();
            }
        }
    }

    /**
     * With tracing off, a Throwable is logged with its message and stack, and any other value as
     * its toString plus a newline. A null value then throws NullPointerException.
     */
    public static void trace(Object s, Logger logger) {
        if (tracing) {
            System.out.println(s);
            if (s instanceof Throwable) {
                ((Throwable) s).printStackTrace();
            }
        } else {
            if (s instanceof Throwable) {
                Throwable e = (Throwable) s;
                logger.log(Level.SEVERE, e.getMessage(), e);
            } else {
                logger.log(Level.SEVERE, s.toString() + "\n");
            }
        }
    }

    /**
     * The throwable must be non-null while tracing is on, since printStackTrace is called on it
     * directly.
     */
    public static void trace(Object s, Throwable e, Logger logger) {
        if (tracing) {
            System.out.println(s);
            e.printStackTrace();
        } else {
            logger.log(Level.SEVERE, s.toString(), e);
        }
    }

    public static void main(String args[]) {

        // Sets each installed look and feel in turn and logs any failure at SEVERE level. It then
        // walks that look and feel's default keys.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            try {
                UIManager.setLookAndFeel(info.getClassName());
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedLookAndFeelException ex) {
                Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
            }

            for (Enumeration en = UIManager.getDefaults().keys(); en.hasMoreElements();) {
                Object key = en.nextElement();
            }

        }

    }

    public static void setTracingFromProps() {
        // Props.getBoolean treats "1" or "true", in any case, as true, and falls back to false.
        tracing = Props.getBoolean("tracing", false);
    }

}
