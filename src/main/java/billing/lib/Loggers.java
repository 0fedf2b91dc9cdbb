/*
 * Holds one shared DebugLogger that other code reaches statically.
 */
package billing.lib;

public final class Loggers {

    public static DebugLogger logger = new DebugLogger();
}
