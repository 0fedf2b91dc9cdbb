package billing.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder to wrap up the process of creating a request.
 */
public final class HttpRequestBuilder {
    private String method;
    private String url;
    private Map<String, String> headers;
    private Map<String, String> params;
    private int retries;
    private int timeout;
    private int retryInterval;
    private byte[] body;

    public HttpRequestBuilder() {
        method = "GET";
        headers = new HashMap<String, String>();
        params = new HashMap<String, String>();
        retries = 0;
        timeout = 5000;
        retryInterval = 2000;

        // http.agent may be null, giving a null header value.
        headers.put("User-Agent", System.getProperty("http.agent"));
        headers.put("X-Sdk-Version", "9.7.2");
    }

    public HttpRequestBuilder usePost() {
        method = "POST";
        return this;
    }

    public HttpRequestBuilder useGet() {
        method = "GET";
        return this;
    }

    public HttpRequestBuilder setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public HttpRequestBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpRequestBuilder setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }

    public HttpRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestBuilder setBody(byte[] body) {
        this.body = body;
        // body must not be null; its length also sets Content-Length.
        headers.put("Content-Length", String.valueOf(body.length));
        return this;
    }

    public HttpRequestBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public HttpRequestBuilder setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequest build() {
        // The timeout is sent as a header too, computed at build time so later setTimeout calls
        // after build are not reflected.
        headers.put("X-Timeout", String.valueOf(timeout));
        return new HttpRequest(method, url, body, headers, params, retries, timeout, retryInterval);
    }
}
