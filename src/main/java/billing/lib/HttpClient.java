package billing.lib;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Our own generic HTTP client.
 */
public abstract class HttpClient extends HttpTask {

    @Override
    protected void handleResponse(HttpResponse resp) throws IOException {
    }

    /**
     * Retries up to req.getRetries() extra times with req.getRetryInterval() ms between; a fatal
     * ServiceException stops at once. The last failure becomes an HttpResponse holding the
     * exception, so this never throws.
     */
    @Override
    protected final HttpResponse execute(HttpRequest req) {
        int retries = 0;
        HttpResponse resp;
        // With retries 2, up to three attempts are made.
        while (true) {
            try {
                resp = doRequest(req);
                break;
            } catch (IOException e) {
                boolean retry = true;
                if (retries >= req.getRetries()) {
                    retry = false;
                } else if (e instanceof ServiceException) {
                    ServiceException se = (ServiceException)e;
                    if (se.isFatal()) {
                        retry = false;
                    }
                }

                if (retry) {
                    try {
                        Thread.sleep(req.getRetryInterval());
                    } catch (InterruptedException interrupted) {
                        // A cancelled task stops retrying and keeps its interrupt flag.
                        Thread.currentThread().interrupt();
                        resp = new HttpResponse(e);
                        break;
                    }
                    retries++;
                } else {
                    resp = new HttpResponse(e);
                    break;
                }
            }
        }
        return resp;
    }

    /**
     * Sends one request, buffers the whole body, then runs handleResponse before the connection is
     * closed.
     */
    private HttpResponse doRequest(HttpRequest req) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)(new URL(req.getUrl())).openConnection();
        connection.setConnectTimeout(req.getTimeout());
        connection.setReadTimeout(req.getTimeout());
        connection.setInstanceFollowRedirects(true);

        Map<String, String> requestHeaders = req.getHeaders();
        for (String key : requestHeaders.keySet()) {
            connection.setRequestProperty(key, requestHeaders.get(key));
        }

        try {
            if ("POST".equals(req.getMethod())) {
                connection.setDoOutput(true);
                // Chunk length 0 tells HttpURLConnection to use its default chunk size, so the
                // body length need not be known in advance.
                connection.setChunkedStreamingMode(0);
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                if (req.getBody() != null) {
                    out.write(req.getBody());
                }
                out.flush();
                out.close();
            }
            int statusCode = connection.getResponseCode();
            // A 2xx status reads the normal stream; every other status uses the error stream,
            // which may be null.
            InputStream content = readAll(statusCode / 100 == 2
                                          ? connection.getInputStream()
                                          : connection.getErrorStream());
            Map<String, List<String>> headers = connection.getHeaderFields();
            HttpResponse resp = new HttpResponse(content, statusCode, headers);
            handleResponse(resp);
            return resp;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Converts given stream to ByteArrayInputStream because of specific
     * cases when you can not rely on reading from InputStream for some reason.
     *
     * @param in Input stream to read from.
     * @return ByteArrayInputStream
     * @throws IOException
     */
    private static InputStream readAll(InputStream in) throws IOException {
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int data = -1;
            while ((data = in.read()) != -1) {
                out.write(data);
            }
            return new ByteArrayInputStream(out.toByteArray());
        } else {
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    /**
     * Defines what will be performed when all information from the HTTP
     * response is parsed and present in the object.
     *
     * @param resp Parsed response.
     */
    protected void deliver(HttpResponse resp) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onFinished() {
    }
}
