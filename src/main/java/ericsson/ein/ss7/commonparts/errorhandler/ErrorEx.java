package ericsson.ein.ss7.commonparts.errorhandler;

import ericsson.ein.ss7.commonparts.LogConst;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Properties;

/**
 * The <code>ErrorEx</code> class is a subclass of <code>Exception</code> and
 * has two mandatory members.
 * <p>
 * The <code>context</code> object should identify where the error or exception
 * occurred (usually the object being instantiated).
 * <p>
 * The <code>error</code> integer should identify exactly what occurred for the
 * context object.
 * <p>
 * When creating an instance of the object of this class, information about the
 * system in which it occured is gathered.
 * <p>
 * <b>A note about stack traceing:</b>
 * <p>
 * It is useful to optionally be able to trace the errors, or exceptions,
 * forward in time. For instance, to know what processes and in what order they
 * occurred and the objects involved in the calls.
 * <p>
 * This chain is recorded in the <code>m_errorStack</code>. This stack consist
 * of 0 (<code>null</code>) or any number of <code>Throwable</code> instances.
 * For details about how to setup the fault trace of exceptions see
 * {@link #printStackTrace(PrintWriter)}.
 * <p>
 * The <code>m_ident</code> field is a unique ID of this object.
 * 
 * @see ErrorHandler#getNextErrorIdent()
 * @see ErrorHandler#getNextEventIdent()
 */
public class ErrorEx extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Flag indicating whether or not exceptions chaining is priformed as in JDK
     * R4. That is no chaining is applied. R4 only stores one exception object
     * and the stack printing is limited to only that exception object.
     */
    public static final boolean IS_R4_STACK_TRACE = System.getProperty("com.ericsson.jcp_isR4StackTrace") != null;

    /**
     * setSeverity accepts every value from CLEARED through MAX inclusive, so MAX itself (7) is
     * kept as given and is not replaced.
     */
    public static final int CLEARED = 0;

    /**
     * A fault severity indicating the operational state of the resource has not
     * been determined.
     */
    public static final int INDETERMINATE = 1;

    /**
     * A fault severity indicating that the service affecting condition has
     * occurred and immediate corrective action is required. (Such as, a
     * complete loss of service or functionality, a critical failure of an
     * essential resource, etc.)
     */
    public static final int CRITICAL = 2;

    /**
     * A fault severity indicating that a service affecting condition has
     * developed, but an urgent corrective action is required. (Such as, a severe
     * degradation in the capability of a resource, etc.)
     */
    public static final int MAJOR = 3;

    /**
     * A fault severity indicating the existence of a non service affecting
     * condition, corrective action should be taken in order to prevent a more
     * serious fault.
     */
    public static final int MINOR = 4;

    /**
     * A fault severity indicating that a potential service affecting condition
     * exist before any significant effects are felt. (Such as, a degradation of
     * the secondary resource (backup power, etc. for a primary resource)).
     */
    public static final int WARNING = 5;

    /**
     * A fault severity indicating no operational or non operational conditions
     * of the resource exist. This is an information only severity.
     */
    public static final int INFORMATIONAL = 6;

    /**
     * The maximum severity
     */
    public static final int MAX = 7;
    
    /**
     * Stays false unless LogConst.LOG_ON is found and read at class load. If that lookup fails,
     * the stack trace is printed and chaining through initCause remains disabled.
     */
    private static boolean LOG_ON = false;

    static {
    	try {
			Field logOnField = LogConst.class.getDeclaredField("LOG_ON");
			logOnField.setAccessible(true);
			LOG_ON = logOnField.getBoolean(LogConst.class);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    }
    /**
     * Holds the chained throwable only when it was not handed to Throwable.initCause.
     * getErrorStack falls back to getCause, so it works in both modes.
     */
    protected Throwable m_errorStack;
    /** The <code>reason</code> field describes what error occurred */
    protected int m_error;
    /** The <code>arg</code> field is an optional argument */
    protected long m_arg;
    /**
     * The <code>context</code> object should identify where the error or
     * exception occurred (usually the object being instantiated).
     */
    protected Object m_context;
    /** The <code>properties</code> field is a snapshot of the system properties */
    protected Properties m_properties;
    /** The <code>calendar</code> field contains a snapshot of the calendar */
    protected Calendar m_calendar;
    /** The Java runtime environment free memory snapshot */
    protected long m_freeMem;
    /** The Java runtime environment total memory snapshot */
    protected long m_jreTotMem;
    /** The unique ID of the error */
    protected long m_ident;
    /** The severity */
    protected int m_severity;

    /**
     * Construct an exception.
     * 
     * @param message
     *      some textual info, should describe in what context the exception
     *      is thrown
     * @param severity
     *      the severity
     */
    public ErrorEx(final String message, final int severity) {
        // Every convenience constructor passes report=true, so each new instance fires a CONSTRUCT
        // event to the ErrorHandler listeners.
        this(message, severity, null, 0, 0, null, true);
    }

    /**
     * Construct an exception.
     * 
     * @param message
     *      some textual info, should describe in what context the exception
     *      is thrown
     * @param severity
     *      the severity
     * @param error
     *      an error number
     * @param arg
     *      an argument
     */
    public ErrorEx(final String message, final int severity, final int error, final long arg) {
        this(message, severity, null, error, arg, null, true);
    }

    /**
     * Construct an exception. This method allows to chain thrown exceptions.
     * 
     * @param message
     *      some textual info, should describe in what context the exception
     *      is thrown
     * @param severity
     *      the severity
     * @param errorStack
     *      a stack trace, or <code>null</code> if no chaining exists
     */
    public ErrorEx(final String message, final int severity, final Throwable errorStack) {
        this(message, severity, null, 0, 0, errorStack, true);
    }

    /**
     * Copy constructor. Creates a copy of <p>anotherErrorEx</p>.
     * 
     * @param anotherErrorEx
     *      the exception to copy
     */
    public ErrorEx(final ErrorEx anotherErrorEx) {
        // The original is passed as errorStack, so the copy chains to it rather than replacing it.
        // The copy gets its own ID and fresh property, calendar and memory values.
        this(anotherErrorEx.getMessage(), anotherErrorEx.getSeverity(), anotherErrorEx.getContext(), anotherErrorEx
                .getError(), anotherErrorEx.getArg(), anotherErrorEx, true);
    }
    
    /**
     * Same as the full constructor with report=true.
     */
    public ErrorEx(final String message, final int severity, final Object context, final int error, final long arg, final Throwable errorStack) {
        this(message, severity, context, error, arg, errorStack, true);
    }

    /**
     * The constructor that does all the work.
     * 
     * @param message
     *      some textual info, should describe in what context the exception
     *      is thrown
     * @param severity
     *      the severity
     * @param context
     *      an object describing in what context the exception is constructed,
     *      if <code>null</code> a string indicating that the context is
     *      not available will be set
     * @param error
     *      an error number
     * @param arg
     *      an argument
     * @param errorStack
     *      a stack trace, or <code>null</code> if no chaining exists
     * @param report
     *      <code>true</code> if reporting of construction should take place
     */
    public ErrorEx(final String message, final int severity, Object context, final int error, final long arg, final Throwable errorStack,
            final boolean report) {
        super(message);
        // When chaining is off, the cause lives only in m_errorStack. When it is on, initCause is
        // invoked reflectively, and any exception from that call falls back to the field, so the
        // cause is stored exactly once either way.
        if (isChainExEnabled() == false) {
            m_errorStack = errorStack;
        } else {
            // Set the throwable in JDK 1.4+ superclass if available.
            try {
                final Method m = getClass().getMethod("initCause", new Class[] { Throwable.class });
                m.invoke(this, new Object[] { errorStack });
            } catch (final Exception e) {
                // If the target runtime is JDK 1.3 provide the same service using
                // an own field.
                m_errorStack = errorStack;
            }
        }
        // If no context specified and previous error exists take context in that error.
        if (context == null && errorStack instanceof ErrorEx) {
            // With no explicit context, the context of a chained ErrorEx is inherited. For
            // example, wrapping an ErrorEx whose context is a parser object yields the same parser
            // as context.
            context = ((ErrorEx) errorStack).getContext();
        }
        if (context == null) {
            // After construction the context is never null; only setContext can make it null
            // later.
            m_context = "Context not available.";
        } else {
            m_context = context;
        }
        m_error = error;
        m_arg = arg;

        // Get system properties, calendar and JRE info
        m_properties = System.getProperties();
        // System.getProperties returns the live properties object rather than a copy, so later
        // property changes are visible through getProperties. The calendar, by contrast, is fixed
        // at construction time.
        m_calendar = Calendar.getInstance();
        // Both values are in bytes and are taken at construction time, not when the exception is
        // thrown.
        m_freeMem = Runtime.getRuntime().freeMemory();
        m_jreTotMem = Runtime.getRuntime().totalMemory();

        // Set severity info
        m_severity = severity;

        // calculate the unique ID of this instance
        m_ident = ErrorHandler.getNextEventIdent();

        // report construction
        if (report) {
            // Reporting runs last, so every field of this class is set before listeners see the
            // instance. Subclass constructors have not run yet at this point, so subclass fields
            // still hold their defaults.
            ErrorHandler.getInstance().reportConstruct(this);
        }
    }

    /**
     * Some stupid super classes need a super, so you can easily put this method
     * as a safe reference to
     * <code>super.printStackTrace(PrintStream ps)</code>.
     * 
     * @param ps
     *      the <code>PrintStream</code> object.
     */
    public void printStackTraceSuper(final PrintStream ps) {
        // Goes straight to Throwable's printing and bypasses the override below. The chain walk
        // uses it so it does not re-enter this class's own loop.
        super.printStackTrace(ps);
    }

    /**
     * Some stupid super classes need a super, so you can easily put this method
     * as a safe reference to
     * <code>super.printStackTrace(PrintWriter pw</code>.
     * 
     * @param pw
     *      the <code>PrintWriter</code> object.
     */
    public void printStackTraceSuper(final PrintWriter pw) {
        super.printStackTrace(pw);
    }

    /**
     * Prints the exception to the standard error stream
     * {@link System#err System.err} and <code>this</code> exception.
     * 
     * @see #printStackTrace(PrintWriter)
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints the exception to the given print stream along with the stacked
     * exceptions found in <code>this</code> exception.
     * 
     * @param s
     *      <code>PrintStream</code> to use for output
     * 
     * @see #printStackTrace(PrintWriter)
     */
    @Override
    public void printStackTrace(final PrintStream s) {
        // The wrapper is flushed at the end of printStackTrace(PrintWriter) but never closed, so
        // the caller's stream stays open.
        printStackTrace(new PrintWriter(s));
    }

    /**
     * Prints the exception to the given print stream along with the stacked
     * exceptions found in <code>this</code> exception.
     * <p>
     * Print the stacked exception to the supplied <code>PrintWriter</code>.
     * It is assumed that the
     * <code>PrintWriter</code> instance supplied to this method is created on
     * top of an <code>OutputStream</code> instance. If the following code is
     * being executed: <pre> try
     * {
     * ...
     * }
     * catch(final ErrorEx e)
     * {
     * ...
     * e.printStackTrace(pstream);
     * }
     * </pre> the chaining is implemented because the exception <code>e</code>
     * holds a reference to the stacked exceptions that e.g. arrived from threads
     * that threw the exception <code>e</code> (if there are no ancester
     * threads <code>e</code> doesn't have any stacked exceptions). When
     * <code>e</code> is thrown this method only prints the stacked exceptions
     * of <code>e</code>.
     * 
     * @param w
     *      <code>PrintWriter</code> to use for output
     */
    @Override
    public void printStackTrace(final PrintWriter w) {
        // There are three modes. With the R4 property, only Throwable's own output is printed.
        // With chaining off, the loop below walks m_errorStack. With chaining on, Throwable prints
        // its cause chain, which was set through initCause.
        if (IS_R4_STACK_TRACE) {
            super.printStackTrace(w);
        } else if (isChainExEnabled() == false) {

            // Recursively output all the stacked Exceptions.
            Throwable t = this;
            // Each ErrorEx prints its own frames plus error code, severity and free memory, then
            // moves to its m_errorStack. The first throwable that is not an ErrorEx prints itself
            // in full and ends the walk.
            while (t != null) {
                if (t instanceof ErrorEx) {
                    ((ErrorEx) t).printStackTraceSuper(w);
                } else {
                    t.printStackTrace(w);
                }
                if (t instanceof ErrorEx) {
                    final StringBuilder b = new StringBuilder();
                    b.append(" Error code: ");
                    b.append(((ErrorEx) t).m_error);
                    b.append('\n');
                    b.append(" Severity:   ");
                    b.append(((ErrorEx) t).m_severity);
                    b.append('\n');
                    b.append(" Free mem:   ");
                    b.append(((ErrorEx) t).m_freeMem);
                    b.append('\n');
                    b.append(" JCP ver:   ");
                    final String jcpVersion = "R7F";
                    b.append(jcpVersion);
                    b.append('\n');
                    w.print(b.toString());
                    t = ((ErrorEx) t).m_errorStack;
                } else {
                    t = null;
                }
                // This marker is printed after every element, including the last one.
                w.println("EXCEPTION CONTAINS (possible stacked exception will follow)...");
            }
            w.println("...NO STACKED EXCEPTION FOUND (recursive search stopped)");
        } else {
            super.printStackTrace(w);
        }

        // make sure all the stuff is flushed
        w.flush();
    }

    /**
     * Returns the context of the error.
     * 
     * @return the context object
     */
    public Object getContext() {
        return m_context;
    }

    /**
     * Sets a new context for the error.
     * 
     * @param newContext
     *            the new context object.
     */
    public void setContext(final Object newContext) {
        // No placeholder is applied here, so null is stored as given.
        m_context = newContext;
    }

    /**
     * Returns the error.
     * 
     * @return the error type
     */
    public int getError() {
        return m_error;
    }

    /**
     * Returns an argument this error may carry.
     * 
     * @return the argument if any argument
     */
    public long getArg() {
        return m_arg;
    }

    /**
     * Returns a snapshot of the system properties when the error occurred.
     * 
     * @return a <code>Properties</code> object
     */
    public Properties getProperties() {
        return m_properties;
    }

    /**
     * Returns a calendar describing when the error occurred.
     * 
     * @return a <code>Calendar</code> object
     */
    public Calendar getCalendar() {
        return m_calendar;
    }

    /**
     * Returns the free memory in the Java Runtime Environment when the error
     * occurred.
     * 
     * @return the number of free bytes
     */
    public long getFreeMem() {
        return m_freeMem;
    }

    /**
     * Returns the total memory in the Java Runtime Environment when the error
     * occurred.
     * 
     * @return the number of total memory bytes
     */
    public long getJreTotMem() {
        return m_jreTotMem;
    }

    /**
     * Returns the cause of this error or <code>null</code> if unknown.
     * 
     * @return the <code>Throwable</code> object if available
     */
    public Throwable getErrorStack() {
        // Prefers the own field and otherwise falls back to Throwable's cause, matching where the
        // constructor put the chained throwable.
        return m_errorStack != null ? m_errorStack : getCause();
    }

    /**
     * Returns unique id for the error - useful for tracing.
     * 
     * @return long with a unique id.
     */
    public long getIdent() {
        return m_ident;
    }

    /**
     * Returns the severity level
     * 
     * @return an <code>int</code> describing the severity of the <code>ErrorEx</code>.
     * Values for severity are constants defined in this class (e.g. {@link #MAJOR}
     * and {@link #MINOR}).
     */
    public int getSeverity() {
        return m_severity;
    }

    /**
     * Set setverity level to the one specified. If the level is not supported a
     * default will be set instead.
     * 
     * @param s
     *      the new severity level
     */
    public void setSeverity(final int s) {
        // Out-of-range values fall back to INDETERMINATE; for example, -1 or 8 both become 1.
        if (s < CLEARED || s > MAX) {
            m_severity = INDETERMINATE;
        } else {
            m_severity = s;
        }
    }

    private boolean isChainExEnabled() {
        // Both LOG_ON and Tools.isJVM14Compatible() must hold before initCause-based chaining is
        // used.
        return LOG_ON && Tools.isJVM14Compatible();
    }
}
