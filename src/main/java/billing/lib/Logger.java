package billing.lib;

/**
 * Base of the SDK's loggers; level is the one setting they share.
 */
public abstract class Logger {

    public static LogLevel level = LogLevel.DEBUG;
}
