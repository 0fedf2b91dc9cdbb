package billing.lib;

import java.io.IOException;

/**
 * Service exception.
 */
public final class ServiceException extends IOException {

    /**
     * Whether this exception is fatal or not.
     */
    private boolean fatal;

    /**
     * Whether this exception should be reported or not.
     */
    private boolean reportable;

    /**
     * The error code for this exception.
     */
    private int code;

    /**
     * Reportable defaults to true.
     */
    public ServiceException(boolean fatal, int code, String message) {
        this(fatal, code, message, true);
    }

    public ServiceException(boolean fatal, int code, String message, boolean reportable) {
        super(message);
        this.fatal = fatal;
        this.code = code;
        this.reportable = reportable;
    }

    public boolean isFatal() {
        return fatal;
    }

    public boolean isReportable() {
        return reportable;
    }

    public int getCode() {
        return code;
    }

    /**
     * Maps known codes to a fixed text; codes -74, -9 and 21 and unknown codes use the exception
     * message.
     */
    public String getReason() {
        switch (code) {
            case -74:
            case -9:
            case 21:
                return getMessage();
            case 11:
                return "request was missing some parameters";
            case 51:
                return "countries not supported";
            case -7:
                return "mcc/mnc detection failed";
            case -6:
                return "the xml has an unsupported version";
            case -5:
                return "parsed xml is not valid fortumo xml";
            case -4:
                return "parsed service from xml is not valid";
            case -3:
                return "service id does not match the requested serviceid";
            case -2:
                return "no data connection";
            case 1:
                return "server-side signature check failed";
            case 2:
                return "server-side lookup for service failed";
            case 3:
                return "service inactive";
            case 4:
                return "XML not available from the server";
            case 5:
                return "country not supported";
            case 6:
                return "mcc not found";
            case 7:
                return "mnc not found";
            case 8:
                return "server error";
            case 31:
                return "country is archived";
            case 32:
                return "countries are archived";
            case 71:
                return "no message data";
            case 72:
                return "no message data for mnc";
            default:
                // Unknown codes keep the message, e.g. code 99 with "x" gives "unknown reason -
                // x".
                return "unknown reason - " + getMessage();
        }
    }
}
