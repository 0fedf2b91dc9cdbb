package billing.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import mp.Statistics;
import mp.lib.model.DefaultServiceFetcher;
import mp.lib.model.PaymentService;
import mp.lib.model.SmallXmlCache;
import mp.lib.model.SimInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Task to fetch service bundle.
 */
public final class BundleFetcher extends HttpClient {
    private DefaultServiceFetcher.Callback callback;
    /**
     * Starts as the shared bundle name; saveBundle replaces it with a per-download random name,
     * and handleResponse renames that file back to this name after extraction.
     */
    private String bundleFileName = "fortumo_bundle.zip";
    private long startTime;

    private Context context;

    private String productId;
    private String secret;
    private SimInfo simInfo;
    private String purpose;

    private PaymentService paymentService;

    public BundleFetcher(Context context) {
        super();
        this.context = context;
    }

    private String getBundlePath() {
        return context.getFilesDir().getAbsolutePath() + File.separator + bundleFileName;
    }

    /**
     * For each locale listed in the current bundle, copies its XML entry to
     * files/<locale>/<mcc>/<mnc>/FortumoService.xml and clears that locale's locked flag. Locales
     * without an entry are skipped.
     */
    private void extractBundles() throws IOException {
        final List<String> acceptedLocales = LocalStrings.listXmlResources(this.context, bundleFileName);
        BufferedOutputStream entryWriter = null;
        // An IOException from any locale is caught here and ends the loop, so later locales are
        // not extracted and the caller sees no error.
        try {
            for (String localeString : acceptedLocales) {
                byte data[] = new byte[4096];

                final InputStream inputStream = LocalStrings.openResource(
                        context,
                        this.bundleFileName,
                        File.separator + "xml" + File.separator + localeString + ".xml"
                );

                if (inputStream == null) {
                    continue;
                }

                final String fullPath = context.getFilesDir().getAbsolutePath()
                                        + File.separator + localeString
                                        + File.separator + simInfo.getMajor()
                                        + File.separator + simInfo.getMinor();
                File outDir = new File(fullPath);

                if (!outDir.exists()) {
                    outDir.mkdirs();
                }

                File outFile = new File(outDir, "FortumoService.xml");

                if (!outFile.exists()) {
                    outFile.createNewFile();
                }

                entryWriter = new BufferedOutputStream(
                          new FileOutputStream(outFile),
                          4096
                );

                int readBytes;
                while ((readBytes = inputStream.read(data)) != -1) {
                    entryWriter.write(data, 0, readBytes);
                }
                inputStream.close();

                // Closed and nulled per locale so the finally block only closes a writer left open
                // by a failure.
                entryWriter.close();
                entryWriter = null;

                final SharedPreferences prefs = this.context.getSharedPreferences(
                        "com.fortumo.android.PREFS",
                        Context.MODE_PRIVATE
                );

                final SharedPreferences.Editor editor = prefs.edit();
                // Key example: locale "en", MCC 248, MNC 01 gives
                // "bundle_version_en_248_01_locked".
                editor.putBoolean("bundle_version_" + localeString
                                  + "_" + simInfo.getMajor()
                                  + "_" + simInfo.getMinor() + "_locked", false);

                PrefsUtils.applyPrefs(editor);
            }
        } catch (IOException e) {
        } finally {
            if (entryWriter != null) {
                entryWriter.close();
            }
        }
    }

    /**
     * Writes the whole response body to a new randomly named zip so a download never overwrites
     * the bundle being read. Must run before extractBundles, which reads the file named by
     * bundleFileName.
     */
    private void saveBundle(HttpResponse resp) throws IOException {
        bundleFileName = "fortumo_bundle_" + productId + "_" +
                         new Random().nextInt() + ".zip";
        final String bundlePath = getBundlePath();
        BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(bundlePath),
                4096
        );

        byte data[] = new byte[4096];
        int readBytes;
        while ((readBytes = resp.getStream().read(data)) != -1) {
            out.write(data, 0, readBytes);
        }

        out.close();
    }

    /**
     * Builds a signed GET for the product's bundle and runs it in the background; the result
     * arrives in handleResponse on the worker thread, then deliver on the main thread.
     */
    public void fetch(DefaultServiceFetcher.Callback callback, String productId, String secret, String purpose) {
        this.callback = callback;
        this.productId = productId;
        this.secret = secret;
        simInfo = MoAction.getMccMnc(this.context);
        this.purpose = purpose;

        SignedUriBuilder urlBuilder = new SignedUriBuilder(parseUri("https://a.fortumo.com/"));

        urlBuilder.appendPath("api");
        urlBuilder.appendPath("services");
        urlBuilder.appendPath("in-app-library");
        urlBuilder.appendPath("android");
        // The product id becomes the last path segment with ".zip" appended.
        urlBuilder.appendPath(productId + ".zip");

        urlBuilder.param("mcc", simInfo.getMajor());
        urlBuilder.param("mnc", simInfo.getMinor());
        urlBuilder.param("brand", Build.BRAND);
        urlBuilder.param("build_product", Build.PRODUCT);
        Locale sysLocale = LocalStrings.getLocale(this.context);
        // Locale example: language "EN" and country "ee" give "en_EE".
        urlBuilder.param("locale", sysLocale.getLanguage().toLowerCase() + "_" + sysLocale.getCountry().toUpperCase());
        urlBuilder.param("v", "9.7");
        urlBuilder.param("os", "android");
        urlBuilder.param("user", MoAction.getUserId(this.context));
        urlBuilder.param("android_id", MoAction.getDeviceId(this.context));

        if ("2".matches("[0-9]{1,3}-c")) {
            urlBuilder.param("plugin", "corona");
        }
        if ("2".matches("[0-9]{1,3}-m")) {
            urlBuilder.param("plugin", "marmalade");
        }
        if ("2".matches("[0-9]{1,3}-u")) {
            urlBuilder.param("plugin", "unity");
        }

        final String channel = Statistics.getBuildCode(this.context);
        if (channel != null) {
            urlBuilder.param("channel", channel);
        }

        // The stored bundle version is sent only when present, so the server can answer 304 when
        // nothing changed.
        final String bundleVersion = SmallXmlCache.getBundleVersion(this.context, this.productId, simInfo);
        if (!TextUtils.isEmpty(bundleVersion)) {
            urlBuilder.param("bundleversion", bundleVersion);
        }

        if (!TextUtils.isEmpty(purpose)) {
            urlBuilder.param("purpose", purpose);
        }

        // Signing comes after every parameter is added; a parameter added later would not be
        // covered by the signature.
        urlBuilder.signWith(secret);

        HttpRequestBuilder builder = new HttpRequestBuilder();

        final HttpRequest request = builder
                .useGet()
                .setUrl(urlBuilder.build().toString())
                .addHeader("Accept", "application/octet-stream")
                .setTimeout(10000)
                .build();

        // Paired with endTime in handleResponse to log fetch duration in milliseconds.
        startTime = System.nanoTime();
        executeAsync(request);
    }

    @Override
    protected void handleResponse(HttpResponse resp) throws IOException {
        long endTime = System.nanoTime();
        final Map<String, String> params = new HashMap<String, String>();
        // Nanoseconds to milliseconds: 2,500,000,000 ns gives "2500".
        params.put("bundle fetch time (ms)", String.valueOf((endTime - startTime) / 1000000L));
        params.put("status code", String.valueOf(resp.getStatusCode()));
        Statistics.logEventWithParams("Service fetched", params);

        try {
            if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                saveBundle(resp);

                final String versionId = resp.getHeader("Fortumo-BundleVersion");

                final SharedPreferences.Editor editor = this.context.getSharedPreferences(
                        "com.fortumo.android.PREFS",
                        Context.MODE_PRIVATE
                ).edit();
                editor.putString(
                        SmallXmlCache.buildKey(this.productId, simInfo.getMajor(), simInfo.getMinor()),
                        versionId
                );
                PrefsUtils.applyPrefs(editor);

                // Extraction reads the randomly named zip, so it must come before the rename
                // below.
                extractBundles();

                File oldBundle = new File(getBundlePath());

                if (oldBundle.exists()) {
                    String oldPath = context.getFilesDir().getAbsolutePath() + File.separator +
                                     "fortumo_bundle.zip";
                    File dst =
                            new File(oldPath);
                    oldBundle.renameTo(dst);
                }
            } else if (resp.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            } else if (resp.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ServiceException(true, 2, "Service not found.");
            } else if (resp.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ServiceException(true, 1, "Wrong in-application secret.");
            } else {
                throw new ServiceException(true, 8, "response code neither 200 nor 304");
            }
        } finally {
            if (resp.getStream() != null) {
                resp.getStream().close();
            }
        }

        // Reached on 200 and 304; reads the stored bundle into paymentService for deliver.
        paymentService = new SmallXmlCache(
                this.context,
                this.productId,
                this.secret
        ).loadCachedXml();
    }

    @Override
    protected void deliver(HttpResponse resp) {
        try {
            if (paymentService != null && resp.getException() == null && this.callback != null) {
                this.callback.onFetchSucceeded(paymentService);
            } else if (this.callback != null) {
                this.callback.onFetchFailed(resp.getException() != null ? resp.getException()
                        : new ServiceException(true, -2, "The service could not be read."));
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
            if (this.callback != null) {
                // Exceptions thrown by the callback itself are reported and passed to onFailure as
                // an IOException with the class name and message.
                this.callback.onFetchFailed(new IOException(e.getClass().getName() + ": " + e.getMessage()));
            }
        }
    }
}
