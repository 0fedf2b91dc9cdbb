/*
 * Runs blocking GET and POST requests through one shared OkHttp client, which has fixed connect,
 * write and read timeouts and a DNS resolver that passes each lookup to the system. Each helper
 * runs the call on the calling thread and hands the Response back to the caller. The caller must
 * close that response, either by reading it with bodyAsUtf8String or by calling closeResponse.
 */
package com.solvirio.topplaces.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * Application-specific OkHttp helper
 *
 */
public final class NetworkHelper {

    public static final OkHttpClient CLIENT;
    static {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS).
                        readTimeout(30, TimeUnit.SECONDS);

        builder.dns(new RestaurantsHelperDns());
        CLIENT = builder.build();
    }

    public static Response simpleGet(String url) throws IOException {
        // png is passed as true, so this request also sends the JSON Accept header.
        return simpleGet(url, true, false);
    }

    public static Response simpleJsonGet(String url) throws IOException {
        // Builds exactly the same request as simpleGet(url).
        return simpleGet(url, true, false);
    }

    /**
     * noCache adds a no-cache Cache-Control directive; png only decides whether the Accept header
     * asking for JSON is set.
     */
    public static Response simpleGet(String url, boolean png, boolean noCache) throws IOException {
        final Request.Builder builder = new Request.Builder();

        if (noCache) {
            builder.cacheControl(new CacheControl.Builder().noCache().build());
        }

        if (png) {
            builder.header("Accept", "application/json; q=1.0");
        }

        final Request request = builder.get().url(url).build();
        return CLIENT.newCall(request).execute();
    }

    public static Response simplePost(String url, RequestBody postBody) throws IOException {
        final Request request = new Request.Builder().url(url).post(postBody).build();
        return CLIENT.newCall(request).execute();
    }

    public static String bodyAsUtf8String(Response response) throws IOException {
        if (response != null) {
            final ResponseBody body = response.body();
            if (body != null) {
                final BufferedSource source = body.source();
                try {
                    // Reads the whole body into memory as one string; the finally block closes
                    // source and body even if decoding throws, so the response needs no further
                    // close.
                    return source.readString(Charsets.UTF_8);
                } finally {
                    Utils.closeLogWarning(source);
                    Utils.closeLogWarning(body);
                }
            }
        }
        return null;
    }

    public static void closeResponse(Response response) {
        if (response != null) try {
            // Errors while closing are swallowed, so this can be called from cleanup paths without
            // a try block of its own.
            response.close();
        } catch (Throwable ignored) {
        }
    }

    public static void debugClientState() {}

    private static class RestaurantsHelperDns implements Dns {
        RestaurantsHelperDns() {}

        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            try {
                // Uses the system resolver, and an UnknownHostException reaches OkHttp unchanged.
                return Dns.SYSTEM.lookup(host);
            } catch (Throwable th) {
                throw th;
            }
        }
    }

}
