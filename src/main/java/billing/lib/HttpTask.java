package billing.lib;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;

/**
 * General task for performing HTTP requests.
 */
public abstract class HttpTask {

    /**
     * Performs request asynchronously and calls {@code deliver(HttpResponse)}
     * on the class that derives from this one with the response.
     *
     * @param req Request to execute.
     */
    protected final void executeAsync(HttpRequest req) {
        // The anonymous task needs a reference to the outer instance to call execute and deliver.
        final HttpTask self = this;
        AsyncTask<HttpRequest, Integer, HttpResponse> task;

        task = new AsyncTask<HttpRequest, Integer, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(HttpRequest... params) {
                return self.execute(params[0]);
            }

            @Override
            protected void onPostExecute(HttpResponse httpResponse) {
                self.deliver(httpResponse);
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time; the thread pool lets fetches run
        // in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        } else {
            task.execute(req);
        }
    }

    /**
     * Executes the request.
     *
     * @param req Request to execute.
     * @return The response.
     */
    protected abstract HttpResponse execute(HttpRequest req);

    /**
     * Defines what to do after the request is executed. When the request was
     * started with {@link #executeAsync(HttpRequest)}, this is called from
     * {@code onPostExecute}.
     *
     * @param resp Response to the request.
     */
    protected abstract void deliver(HttpResponse resp);

    /**
     * Defines what to do before the response is delivered. It will be executed
     * on the thread that performs the request.
     *
     * @param resp Response to the request.
     */
    protected abstract void handleResponse(HttpResponse resp) throws IOException;

    /**
     * Joins the first four pieces and returns the digest made by
     * {@link MoAction#md5Hex(String)}.
     * @param pieces String pieces; at least four are expected.
     * @return Digest of the joined pieces.
     */
    protected static String joinParts(String... pieces) {
        // Only pieces 0 to 3 are used; fewer than four throws ArrayIndexOutOfBoundsException, and
        // a null piece is appended as "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(pieces[i]);
        }
        return MoAction.md5Hex(sb.toString());
    }

    /**
     * Parses string and builds a URI from it.
     * @param url URI string to parse.
     * @return Wrapper over {@link android.net.Uri.Builder}.
     */
    public static Uri.Builder parseUri(String url) {
        return Uri.parse(url).buildUpon();
    }
}
