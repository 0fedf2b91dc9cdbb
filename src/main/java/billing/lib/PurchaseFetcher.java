package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import mp.lib.model.PaymentMessage;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Task to fetch purchases from the server and store them locally.
 */
public final class PurchaseFetcher extends HttpClient {

    private String serviceId;
    private String secret;
    private String userId;
    private String productId;
    private Context context;

    private SQLiteDatabase db;

    public PurchaseFetcher() {
    }

    public void fetchPurchases(Context context, SQLiteDatabase db, String serviceId, String secret, String productId) {
        // Missing service id, product id or secret returns without any request.
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(productId) || TextUtils.isEmpty(secret)) {
            return;
        }

        this.db = db;
        this.context = context;
        this.serviceId = serviceId;
        this.secret = secret;
        this.productId = productId;
        userId = MoAction.getUserId(this.context);

        final HttpRequestBuilder builder = new HttpRequestBuilder();
        // Path signature: MD5 hex of serviceId + userId + productId + secret joined without
        // separators.
        String signature = joinParts(
                this.serviceId,
                MoAction.getUserId(this.context),
                this.productId,
                this.secret
        );

        Uri.Builder uriBuilder = parseUri("https://a.fortumo.com/");
        uriBuilder.appendPath("api");
        uriBuilder.appendPath("in-app-payments");
        uriBuilder.appendPath("list-by-product");
        uriBuilder.appendPath(this.serviceId);
        uriBuilder.appendPath(userId);
        uriBuilder.appendPath(this.productId);
        uriBuilder.appendPath(signature);

        HttpRequest request = builder
                .setUrl(uriBuilder.build().toString())
                .addHeader("Accept", "application/xml")
                .build();

        // Runs synchronously on the calling thread, with no background task or deliver.
        execute(request);
    }

    @Override
    protected void handleResponse(HttpResponse resp) throws IOException {
        super.handleResponse(resp);

        if (resp != null
            && resp.getStatusCode() == HttpURLConnection.HTTP_OK
            && resp.getStream() != null) {
            // A parsed result returns normally. A non-IOException is reported and then ends as the
            // plain IOException below, so only that path and non-200 responses reach it.
            try {
                PaymentMessage pm = new PurchaseParser(serviceId, secret, productId, userId)
                                .parse(resp.getStream());
                resp.getStream().close();

                if (pm != null) {
                    pm.save(this.db);
                }
                return;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                ErrorReporter.logError(e);
            } finally {
                if (resp.getStream() != null) {
                    resp.getStream().close();
                }
            }
        }

        // A plain IOException is not a ServiceException, so execute retries it if retries are
        // left.
        throw new IOException();
    }
}
