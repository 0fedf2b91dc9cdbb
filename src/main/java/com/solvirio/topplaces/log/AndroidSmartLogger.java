/*
 * Sends log calls to Crashlytics and to the application's exception tracker. log() first resolves
 * the exception: the explicit one, then classId, then the first format argument. It may wrap that
 * exception in a new one whose trace is trimmed of logger frames, and it reports the result. It
 * then builds the message text, appends the stack trace, picks a label and writes the line to the
 * Crashlytics log. PlatformDependent.isAndroid() is read once into IS_ANDROID; off Android nothing
 * is sent anywhere.
 */
package com.solvirio.topplaces.log;

import android.text.TextUtils;
import android.util.Log;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Util.PlatformDependent;
import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AndroidSmartLogger passes log messages and errors to Crashlytics.
 * On Android, warnings with an exception and errors are also passed to the application's exception tracker.
 */

public final class AndroidSmartLogger implements SmartLogger {
    private static final String TAG = "AndroidSmartLogger";
    private static final boolean IS_ANDROID = PlatformDependent.isAndroid();
    /**
     * A frame is skipped only when its class name equals one of these entries exactly, so nested
     * or anonymous classes inside them (names with $) do not match.
     */
    private static final String[] LOGGER_CLASS_NAMES =
            new String[]{SmartLog.class.getName(), AndroidSmartLogger.class.getName()};
    /**
     * Matches one or more trailing $digits groups, such as the $1$2 in Foo$1$2, so an anonymous
     * class is labelled by its enclosing class.
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    @Override
    public void logErrorOrThrow(Object classId, Throwable exception, String format, Object... formatArgs) {
        // Follows the normal log path at ERROR priority; nothing is thrown from here.
        log(classId, Log.ERROR, format, exception, formatArgs);
    }

    @Override
    public void log(Object classId, int priority, String logMessage, Throwable exception, Object... formatArgs) {
        // VERBOSE (2) is dropped before any work is done; DEBUG (3) and higher continue.
        if (priority > Log.VERBOSE) {
            // This is resolved before the reporting decision, because a throwable passed as
            // classId or as the first format argument also counts as carrying an exception.
            final Throwable e = prepareException(classId, exception, formatArgs);
            // Errors are always reported, warnings only when they carry an exception
            if (IS_ANDROID && priority >= (e == null ? Log.ERROR : Log.WARN)) {
                Throwable crashLogException;
                if (e != null && TextUtils.isEmpty(logMessage)) {
                    // An exception itself is the message
                    crashLogException = e;
                } else {
                    // The report gets the message text here. ASSERT gives an IllegalStateException
                    // prefixed "WTF: ", and lower levels give a RuntimeException prefixed by the
                    // level letter, e.g. "W: disk full" for WARN. e may be null, which gives a
                    // report with no cause.
                    if (priority >= Log.ASSERT) {
                        crashLogException = new IllegalStateException("WTF: " + logMessage, e);
                    } else {
                        crashLogException = new RuntimeException(priorityChar(priority) + ": " + logMessage, e);
                    }
                    // The wrapper is created inside log(), so its trace starts with frames of this
                    // class and SmartLog; trimming them makes the report start at the caller. An
                    // exception reported as it is keeps its own trace.
                    sanitizeStackTrace(crashLogException, LOGGER_CLASS_NAMES);
                }
                //Report exceptions to Crashlytics
                try {
                    // Failures of both reporting calls are swallowed, so reporting never breaks
                    // the caller.
                    Crashlytics.logException(crashLogException);
                } catch (Exception ignore) {
                }
                // Pass the error to the application's exception tracker
                try {
                    // When getInstance() returns null, only Crashlytics gets the report.
                    final Application app = Application.getInstance();
                    if (app != null) {
                        app.trackException(crashLogException);
                    }
                } catch (Exception ignore) {
                }
            }

            // Reporting has already happened, so an exception with no message text and no
            // getMessage() is still reported even though nothing is logged below.
            String finalMessage = prepareMessage(e, logMessage, formatArgs);
            if (finalMessage == null) {
                // Nothing to log
                return;
            }

            if (e != null) {
                String es = getStackTraceString(e);
                // If the printed trace comes out empty, the cause's trace is appended instead.
                if (es.isEmpty()) {
                    final Throwable c = e.getCause();
                    if (c != null) {
                        es = getStackTraceString(c);
                    }
                }
                finalMessage += "\n" + es;
            }

            String label;
            // A string tag is used as given. Any other object, including a Throwable passed as
            // classId, is labelled by its simple class name.
            if (classId instanceof CharSequence) {
                label = classId.toString();
            } else if (classId != null) {
                label = classId.getClass().getSimpleName();
            } else {
                label = null;
            }
            if (label == null) {
                // A fresh Throwable captures the current stack, and the first frame after the last
                // logger frame is the caller. For example, a call from com.a.Foo$1 through
                // SmartLog is labelled "Foo".
                StackTraceElement[] elems = new Throwable().getStackTrace();
                label = createStackElementTag(elems[indexOfTraceStart(elems, LOGGER_CLASS_NAMES)]);
            }
            String prefixedLabel = "[L]" + label;

            if (IS_ANDROID) {
                // Send logs to Crashlytics
                if (priority >= Log.DEBUG) {
                    try {
                        Crashlytics.log(priority, label, finalMessage);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * Precedence is the explicit exception first, then classId if it is a Throwable, then
     * formatArgs[0]. For example, SmartLog.e(tag, "msg", ex) still yields ex even though no
     * exception argument was given.
     */
    private static Throwable prepareException(Object classId, Throwable exception, Object[] formatArgs) {
        if (exception == null) {
            if (classId instanceof Throwable) {
                // Special case when the exception is the first argument
                exception = (Throwable) classId;
            }
        }
        if (exception == null && formatArgs != null && formatArgs.length > 0) {
            // Try the first format argument if it is a throwable
            final Object arg = formatArgs[0];
            if (arg instanceof Throwable) {
                exception = (Throwable) arg;
            }
        }
        return exception;
    }

    /**
     * Returns the text to log, or null when there is neither a message nor an exception message.
     * Formatting uses Locale.US and runs only when formatArgs is non-empty, so a lone "100%" is
     * logged verbatim.
     */
    private String prepareMessage(Throwable e, String logMessage, Object... formatArgs) {
        if (logMessage == null || logMessage.isEmpty()) {
            if (e != null) {
                logMessage = e.getMessage();
            }
        } else if (formatArgs != null && formatArgs.length > 0) {
            try {
                logMessage = String.format(Locale.US, logMessage, formatArgs);
            } catch (Exception ex) {
                // handle MissingFormatArgumentException, UnknownFormatConversionException, etc
                if (e != null && ex.getCause() == null) {
                    // The caller's exception becomes the format error's cause, so the report below
                    // carries both.
                    ex.initCause(e);
                }
                // The message is logged again through logErrorOrThrow with no format arguments, so
                // that second pass skips formatting and the recursion stops after one level.
                logMessage += "; FORMAT ERROR: " + ex.getMessage() + "; ARGS: " + Arrays.toString(formatArgs);
                // A new log message will also be intercepted and passed to Crashlitycs
                logErrorOrThrow(TAG, ex, logMessage);
            }
        }
        return logMessage;
    }

    /**
     * Renders the full printStackTrace output, causes included, into a string; 512 is only the
     * initial buffer size.
     */
    private static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter(512);
        PrintWriter pw = new PrintWriter(sw, false);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        // Keeps the part after the last dot. A name with no dot gives lastIndexOf -1, and the
        // whole name is kept.
        return tag.substring(tag.lastIndexOf('.') + 1);
    }

    /**
     * Sanitize stack trace by dropping the elements up to and including the last one of some specific classes.
     */
    public static <T extends Throwable> T sanitizeStackTrace(T t, String... skipClasses) {
        StackTraceElement[] stackTrace = t.getStackTrace();
        final int theIndex = indexOfTraceStart(stackTrace, skipClasses);
        // Works in place, replacing the throwable's own trace. If no frame matches, the index is 0
        // and the full trace is kept.
        final StackTraceElement[] newTrace = Arrays.asList(stackTrace).subList(theIndex, stackTrace.length)
                .toArray(new StackTraceElement[0]);
        t.setStackTrace(newTrace);
        return t;
    }

    /**
     * Returns the index right after the last element of the stack trace referencing one of skipClasses.
     */
    private static int indexOfTraceStart(StackTraceElement[] elements, String[] skipClasses) {
        final List<String> skippedClassNames = Arrays.asList(skipClasses);

        // Scans the whole trace and keeps the last match, so stacked logger frames are all
        // skipped. For example, matches at 0 and 1 give a start index of 2.
        int theIndex = -1;
        for (int i = 0, len = elements.length; i < len; ++i) {
            if (skippedClassNames.contains(elements[i].getClassName())) {
                theIndex = i;
            }
        }
        theIndex++; // If element is not found then the next index is 0
        return theIndex;
    }

    private static char priorityChar(int priority) {
        switch (priority) {
            case Log.ERROR:
                return 'E';
            case Log.WARN:
                return 'W';
            case Log.INFO:
                return 'I';
            case Log.DEBUG:
                return 'D';
            case Log.VERBOSE:
                return 'V';
            default:
                // Any other value above ERROR, such as ASSERT (7), maps to 'A'; anything else maps
                // to 'V'.
                return priority > Log.ERROR ? 'A' : 'V';
        }
    }
}
