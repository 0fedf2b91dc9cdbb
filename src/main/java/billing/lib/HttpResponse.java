package billing.lib;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * HTTP response object.
 */
public final class HttpResponse {
    private InputStream stream;
    private int statusCode;
    private IOException exception;

    private String[] headerNames;
    private String[] headerValues;

    public HttpResponse(InputStream content, int statusCode, Map headers) {
        this.stream = content;
        this.statusCode = statusCode;

        if (headers != null) {
            headerNames = new String[headers.keySet().size()];
            headerValues = new String[headers.keySet().size()];
            int i = 0;
            for (Object key : headers.keySet()) {
                String k = (String)key;
                headerNames[i] = k;
                // Only the first value of each header is kept; the null-keyed status line is also
                // stored.
                headerValues[i] = (String)((List)headers.get(k)).get(0);
                i++;
            }
        }
    }

    public HttpResponse(IOException e) {
        this.stream = null;
        this.statusCode = -1;
        this.exception = e;
    }

    public IOException getException() {
        return exception;
    }

    public String getHeader(String name) {
        if (TextUtils.isEmpty(name) || headerNames == null || headerValues == null) {
            return null;
        }

        if (headerNames.length != headerValues.length) {
            return null;
        }

        for (int i = 0; i < headerNames.length; i++) {
            final String key = headerNames[i];
            // Names are matched case-insensitively, as HTTP header names are.
            if (name.equals(key) || name.equalsIgnoreCase(key)) {
                return headerValues[i];
            }
        }

        return null;
    }

    public InputStream getStream() {
        return stream;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
