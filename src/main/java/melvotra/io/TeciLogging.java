package melvotra.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import melvotra.gui.Application;

public class TeciLogging {
    /**
     * Logger-name prefixes whose FINE and lower records StreamHandlerWithAutoFlush drops.
     */
    private static final List<String> DISABLE = Arrays.asList("java.awt","javax.swing","sun");

    private static final Logger LOGGER = Logger.getLogger(TeciLogging.class.getName());
    private static final Logger s_unhandledExceptionLogger = Logger.getLogger("unhandled.exception");
    private static final Logger s_flowLogicExceptionLogger = Logger.getLogger("flowcontrol.exception");
    private static Level s_minLoggingLevel = Level.ALL;

    /**
     * Flushes after every record so stdout and stderr output appear in the order logged.
     */
    private static class StreamHandlerWithAutoFlush extends StreamHandler {
        public StreamHandlerWithAutoFlush(OutputStream out, Formatter formatter) {
            super(out, formatter);
        }

        @Override
        public void publish(LogRecord lr) {
            // suppress FINE and lower logging from java.awt, javax.swing and sun
            if (lr.getLevel().intValue() <= Level.FINE.intValue()) {
                String name = lr.getLoggerName();
                // Falls back to the source class name when the record has no logger name.
                if (name==null)
                    name = lr.getSourceClassName();
                if (name != null)
                    for (String s : DISABLE)
                        if (name.startsWith(s))
                            return;
            }
            super.publish(lr);
            this.flush();
        }
    }

    /**
     * calls {@link #init(boolean)} with true if in verbose mode
     */
    public static void init () {
        init(Application.isVerbose());
    }
    /**
     * initializes java.util.logging with Formatter that suppresses the time/
     * tag preamble, ERROR->stderr, DEBUG->stdout
     * @param fine set level of logging to fine
     */
    public static void init (boolean fine) {
        init ((fine) ? Level.FINE : Level.CONFIG);
    }
    /**
     * initializes java.util.logging with Formatter that suppresses the time/
     * tag preamble, ERROR->stderr, DEBUG->stdout
     * @param lowestLevel lowest level to log, e.g. {@link Level#FINEST},
     * should be {@link Level#CONFIG} unless in verbose mode ...
     */
    public static void init(Level lowestLevel) {
        // Configures the root logger, so every logger that propagates to it uses these handlers;
        // WARNING and above go to stderr.
        initToSplitHandler(Logger.getLogger(""),
                lowestLevel,
                Level.WARNING,
                getDefaultLogFormat(), System.out, System.err);
    }

    /**
     * Initialize the given logger so that levels less-than
     * errLevelB are directed to out, others to err.  Provided formatter
     * will be set to all handlers.  The level of the supplied
     * {@code Logger} object is set to errLevelA.
     * @param logger your message logger
     * @param errLevelA is out handler lowest level
     * @param errLevelB -- err for >= this level
     * @param fmt logging format
     * @param out stream for lower level of logging
     * @param err stream for higher level of logging
     */
    public static void initToSplitHandler(Logger logger, Level errLevelA,
        Level errLevelB, Formatter fmt, PrintStream out, PrintStream err) {
        Handler outHandler = new StreamHandlerWithAutoFlush(out, fmt);
        outHandler.setLevel(errLevelA);
        // The out handler takes levels from errLevelA up to but not including errLevelB; with FINE
        // and WARNING, FINE, CONFIG and INFO go to out and WARNING and SEVERE to err, each exactly
        // once.
        outHandler.setFilter(logRecord -> (logRecord.getLevel().intValue() < errLevelB.intValue()));

        Handler errHandler = new StreamHandlerWithAutoFlush(err, fmt);
        errHandler.setLevel(errLevelB);

        // clear default handlers
        Handler logHandlers[] = logger.getHandlers();
        // Removing existing handlers, such as the root logger's default console handler, keeps
        // records from being printed twice.
        for (Handler logHandler : logHandlers)
            logger.removeHandler(logHandler);

        // on the logger, set our levels & handlers
        logger.setLevel(errLevelA);
        logger.addHandler(outHandler);
        logger.addHandler(errHandler);

        // did we just init default logger?
        if (logger.getName() == null || logger.getName().isEmpty() || logger.getName().equals("global")) {
            // Only the root or global logger sets the level that tryInitNative later passes to the
            // native side.
            s_minLoggingLevel = errLevelA;
        }
    }

    /**
     * sets the native log level from the current minimum logging level;
     * the native library must already be loaded
     * @return false if the native call failed
     */
    public static boolean tryInitNative() {
        // Catches Throwable so an UnsatisfiedLinkError from a native library not yet loaded is
        // logged and reported as false instead of propagating.
        try {
            setNativeLevel(toNative(s_minLoggingLevel).ordinal());
            return true;
        } catch (Throwable t) {
            log (LOGGER, t);
            return false;
        }
    }

    /**
     * logs message and exception stacktrace
     *
     * @param logger Logger
     * @param msg message
     * @param err Throwable
     */
    public static void log(Logger logger, String msg, Throwable err) {
        // Message and stack trace go out as two separate SEVERE records.
        logger.log(Level.SEVERE, msg);
        log(logger, err);
    }

    /**
     * logs exception stacktrace
     *
     * @param logger Logger
     * @param err Throwable
     */
    public static void log(Logger logger, Throwable err) {
        log(logger, Level.SEVERE, err);
    }

    public static void log(Logger logger, Level level, Throwable err) {
        // The supplier builds the trace only if level is loggable on logger; a null err fails when
        // the supplier runs.
        logger.log(level, () -> {
            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter, false);

            // log the stack trace of the root cause
            Throwable cerr;
            // Only the innermost cause's trace is printed; messages of wrapping exceptions do not
            // appear.
            for (cerr=err;cerr.getCause()!=null;cerr=cerr.getCause())
                ; // fall through

            cerr.printStackTrace(writer);
            writer.flush();

            return strWriter.toString();
        });
    }

    public static Formatter getDefaultLogFormat() {
        return new SimpleFormatter() {
            private static final String format = "%s %n";

            @Override
            public synchronized String format(LogRecord lr) {
                // Only the raw message and a line separator are written, with no time, level or
                // logger name, and {0}-style parameters are not filled in.
                return String.format(format, lr.getMessage());
            }
        };
    }

    public static void main (String args[]) {
        // FINEST and FINER are dropped for both loggers; the rest splits between stdout and stderr
        // as in initToSplitHandler.
        initToSplitHandler(Logger.getLogger(""), Level.FINE, Level.WARNING, TeciLogging.getDefaultLogFormat(), System.out, System.err);

        // partial output expected:
        Logger logger = Logger.getLogger("");
        logger.log(Level.FINEST, "finest");
        logger.log(Level.FINER, "finer");
        logger.log(Level.FINE, "fine");
        logger.log(Level.CONFIG, "config");
        logger.log(Level.INFO, "info");
        logger.log(Level.WARNING, "warning");
        logger.log(Level.SEVERE, "severe");

        // partial output expected
        Logger logger2 = Logger.getLogger("foo.bar.baz");
        logger2.log(Level.FINEST, "finest");
        logger2.log(Level.FINER, "finer");
        logger2.log(Level.FINE, "fine");
        logger2.log(Level.CONFIG, "config");
        logger2.log(Level.INFO, "info");
        logger2.log(Level.WARNING, "warning");
        logger2.log(Level.SEVERE, "severe");
    }

    private static native void setNativeLevel (int nativeLevel);
    private static NativeLevel toNative (Level level) {
        // OFF is tested by identity first because its intValue is Integer.MAX_VALUE and would
        // otherwise map to ERROR. CONFIG and INFO map to INFO, FINE and FINER to DEBUG, FINEST and
        // ALL to TRACE.
        if (level==Level.OFF)
            return NativeLevel.OFF;
        else if (level.intValue() >= Level.SEVERE.intValue())
            return NativeLevel.ERROR;
        else if (level.intValue() >= Level.WARNING.intValue())
            return NativeLevel.WARNING;
        else if (level.intValue() >= Level.CONFIG.intValue())
            return NativeLevel.INFO;
        else if (level.intValue() >= Level.FINER.intValue())
            return NativeLevel.DEBUG;
        else
            return NativeLevel.TRACE;
    }
    /**
     * setNativeLevel receives the ordinal, so reordering these constants changes the values sent;
     * toNative never returns CRITICAL.
     */
    private static enum NativeLevel { TRACE, DEBUG, INFO, WARNING, ERROR, CRITICAL, OFF }


    public static Logger getUnhandledExceptionLogger() {
        return s_unhandledExceptionLogger;
    }

    /**
     * is for unanticipated exceptions that are not necessarily errors
     * @param t
     */
    public static void logUnhandledException (Throwable t) {
        // At FINEST these records are dropped unless the unhandled.exception logger and the
        // handlers it reaches accept FINEST; init sets the root to CONFIG or FINE.
        log(getUnhandledExceptionLogger(), Level.FINEST, t);
    }

    public static Logger getFlowControlExceptionLogger() {
        return s_flowLogicExceptionLogger;
    }

    /**
     * should be used where stacktrace logging should be used in flow control, but
     * logging must be suppressed during a GUI session
     * @param t
     */
    public static void logFlowControlException (Throwable t) {
        // Uses the same FINEST level as logUnhandledException, so it is silent under the levels
        // init sets.
        log(getFlowControlExceptionLogger(), Level.FINEST, t);
    }
}
