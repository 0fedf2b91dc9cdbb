// Stand-in for InitLib, the app's remote-config and attribution client (not served here). Its
// config is stubs/resources/com/initlib/config.json, read once; AdMob is left without unit ids
// there, so NorbeLor's waterfall falls back to the next network. Conversions and purchases are
// recorded in the log and in `reports`; nothing is sent.
package com.initlib;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InitLib {
    private static InitLib instance;

    private final JSONObject config;
    public final List<String> reports = new ArrayList<>();

    private InitLib() {
        try (InputStream in = InitLib.class.getResourceAsStream("config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            config = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("InitLib config could not be read", e);
        }
    }

    public static synchronized InitLib getInstance(Context context) {
        if (instance == null) {
            instance = new InitLib();
        }
        return instance;
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject loadFreshConfig() {
        return config;
    }

    public JSONObject loadFreshAdsOptimizationData() {
        return config.optJSONObject("ads_optimization");
    }

    public boolean isConfigLoadingBlocked() {
        return false;
    }

    public void reportConversion() {
        record("conversion");
    }

    public void reportSuccessfulIap(String skuId, String currency, int priceMicros) {
        record("iap " + skuId + " " + priceMicros + " " + currency);
    }

    private synchronized void record(String report) {
        Log.i("InitLib", "report: " + report);
        reports.add(report);
    }
}
