package billing.lib;

import android.net.Uri;

import java.util.Map;

/**
 * HTTP request object.
 */
public final class HttpRequest {
    private String method;
    private String url;
    private byte[] body;
    private Map headers;
    private Map params;
    private int timeout;
    private int retries;
    private int retryInterval;

    HttpRequest(String method, String url, byte[] body, Map headers, Map params, int retries, int timeout, int retryInterval) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.params = params;
        // Params are appended after any query already in the URL; params must not be null.
        if (this.params.size() > 0) {
            Uri.Builder builder = Uri.parse(this.url).buildUpon();
            for (Object entry : this.params.keySet()) {
                final String key = (String)entry;
                builder.appendQueryParameter(key, (String)this.params.get(key));
            }

            this.url = builder.build().toString();
        }
        this.retries = retries;
        this.timeout = timeout;
        this.retryInterval = retryInterval;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public Map getHeaders() {
        return headers;
    }

    public int getRetries() {
        return retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    @Override
    public String toString() {
        return "Request{" +
            "method='" + method + '\'' +
            ", uri='" + url + '\'' +
            ", headers=" + headers +
            ", params=" + params +
            ", retries=" + retries +
            ", timeout=" + timeout +
            ", retryInterval=" + retryInterval +
            '}';
    }
}
