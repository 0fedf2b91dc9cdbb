package billing.lib;

import android.content.Context;

import org.json.JSONObject;

/**
 * Hands a finished statistics session on. The SDK names no address for it, so the session goes to
 * the SDK's log.
 */
public final class SessionUploader {

    public void send(Context context, JSONObject session) {
        Loggers.logger.d("Statistics session: " + session);
    }
}
