package billing.lib;

/**
 * How much the SDK logs.
 */
public enum LogLevel {
    NONE,
    ERROR,
    DEBUG
}
