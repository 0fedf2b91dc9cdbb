package billing.lib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import mp.lib.model.PaymentMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Task to fetch purchase history.
 */
public final class HistoryFetcher extends HttpClient {
    private String serviceId;
    private String secret;
    private String userId;
    private String androidId;
    private SQLiteDatabase db;

    public HistoryFetcher() {
        super();
    }

    public void fetchHistory(
            String serviceId,
            String secret,
            String userId,
            String androidId,
            SQLiteDatabase db,
            int timeout
    ) {
        this.serviceId = serviceId;
        this.secret = secret;
        this.userId = userId;
        this.androidId = androidId;
        this.db = db;

        HttpRequestBuilder builder = new HttpRequestBuilder();

        SignedUriBuilder urlBuilder = new SignedUriBuilder(
                parseUri("https://api.fortumo.com/"));
        urlBuilder.appendPath("api");
        urlBuilder.appendPath("in-app-payments");
        urlBuilder.appendPath("history.xml");
        urlBuilder.param("service_id", this.serviceId);
        urlBuilder.param("user_id", this.userId);
        urlBuilder.param("android_id", this.androidId);
        urlBuilder.signWith(this.secret);

        HttpRequest req = builder
                .setUrl(urlBuilder.build().toString())
                .setTimeout(timeout)
                .addHeader("Accept", "application/xml")
                .build();

        // Runs synchronously; the default of 0 retries applies because none are set.
        execute(req);
    }

    @Override
    protected void handleResponse(HttpResponse resp) throws IOException {
        super.handleResponse(resp);

        // Non-200 answers are only logged, not thrown, so execute neither retries nor reports
        // them.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            List<PaymentMessage> cachedHistory = PaymentMessage.findActiveForUser(
                    this.db,
                    this.userId
            );
            HistoryParser parser = new HistoryParser();
            List<PaymentMessage> remoteHistory = parser.parse(resp.getStream());
            // Payment ids are matched against the local list loaded before the loop, so a remote
            // list with the same id twice saves it twice.
            for (PaymentMessage pm : remoteHistory) {
                boolean resume = false;
                for (PaymentMessage cached : cachedHistory) {
                    if (TextUtils.equals(cached.getPaymentCode(), pm.getPaymentCode())) {
                        resume = true;
                        break;
                    }
                }

                if (!resume) {
                    pm.save(this.db);
                }
            }
        }
    }
}
