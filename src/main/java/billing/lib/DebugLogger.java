package billing.lib;

/**
 * Declares no members, so instances carry no state.
 */
public final class DebugLogger {

}
