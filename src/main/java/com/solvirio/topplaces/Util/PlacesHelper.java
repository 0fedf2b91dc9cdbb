/*
 * Fetches place predictions, place details, geocoding results and place searches over HTTP, with
 * one shared on-disk cache named "places". PlacesApiUrl builds both the request link and a cache
 * key from the same sorted parameters. The key leaves out the API key and the radius, and it
 * rounds the coordinates. getPlacePredictions, getPlaceDetails and geocoding0 each read the cache
 * first and fall back to the network. They parse the response, store fresh responses, and drop a
 * cached response that fails to parse before requesting it again. PlacesFinder runs a search for a
 * RestaurantsActivity: it either serves a cached result set or starts several background requests,
 * collects their pages in a queue, and when a latch reaches zero merges them with the activity's
 * list, shows them and caches the merged list.
 */
package com.solvirio.topplaces.Util;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.restaurant.RestaurantsActivity;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlacesHelper
{
    /**
     * Besides tagging log lines, this string starts every key that buildCacheKey produces.
     */
    private static final String TAG = "PlacesHelper";
    
    /**
     * Age limit handed to cache.get when PlacesFinder reads a cached result set; the three limits
     * below serve predictions, details and geocoding in the same way.
     */
    public static final long CACHE_PLACES_LIFETIME = TimeUnit.DAYS.toMillis(2);
    public static final long CACHE_PREDICTIONS_LIFETIME = TimeUnit.DAYS.toMillis(30);
    public static final long CACHE_PLACE_DETAILS_LIFETIME = TimeUnit.DAYS.toMillis(14);
    public static final long CACHE_GEOCODING_LIFETIME = TimeUnit.DAYS.toMillis(30);
    
    /**
     * Created lazily by getCache. It is volatile, so a thread that reads a non-null value also
     * sees the cache as it was after initDiskCache.
     */
    private static volatile CacheHelper.CacheInstance cacheInstance;
    private final static Object cacheLock = new Object();
    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read under
     * cacheLock keeps two threads from both creating the "places" file cache.
     */
    private static CacheHelper.CacheInstance getCache()
    {
        CacheHelper.CacheInstance cacheInstance = PlacesHelper.cacheInstance;
        if (cacheInstance == null)
        {
            synchronized (cacheLock)
            {
                cacheInstance = PlacesHelper.cacheInstance;
                if (cacheInstance == null)
                {
                    // The instance is published only after initDiskCache has run.
                    cacheInstance = CacheHelper.createFileCache(Application.getContext(), "places");
                    cacheInstance.initDiskCache();
                    PlacesHelper.cacheInstance = cacheInstance;
                }
            }
        }
        
        return cacheInstance;
    }
    
    /**
     * Fluent builder for one API request. param URL-encodes what it stores in a TreeMap, so
     * buildLink and buildCacheKey list parameters in key order whatever order they were set in,
     * and equal requests give equal cache keys. Coordinates are kept apart from params and are
     * always written first.
     */
    public static class PlacesApiUrl
    {
        /**
         * Path segment after the API base, such as "/details". It is null for geocode, where
         * apiName alone forms the path.
         */
        private final String type;
        private boolean json = true;
        /**
         * "place" makes buildLink start from Utils.getBaseUrl(). Any other value builds a
         * maps.googleapis.com path and is also written into the cache key.
         */
        private String apiName = "place";
        /**
         * Name of the coordinate parameter; geocode switches it to "latlng".
         */
        private String locationKey = "location";
        public final TreeMap<String, String> params = new TreeMap<>();
        /**
         * A zero in either coordinate counts as no location, so buildBase then writes neither
         * location nor radius.
         */
        private double latitude = 0, longitude = 0;
        /**
         * radius defaults to 50000 meters and appears only in links. cachePrecision is passed to
         * Utils.fastRound for cache-key coordinates.
         */
        private int radius = 50000, cachePrecision = 2;
        
        public PlacesApiUrl(String type)
        {
            this.type = type;
        }
        
        public static PlacesApiUrl autocomplete(String query)
        {
            return new PlacesApiUrl("/autocomplete")
                    .param("input", query);
        }
        
        public static PlacesApiUrl details(String placeId)
        {
            return new PlacesApiUrl("/details")
                    .param("placeid", placeId);
        }
        
        /**
         * Geocode requests use the maps.googleapis.com geocode path with no type segment, e.g.
         * ".../maps/api/geocode/json?address=...&key=...&language=..." for an address lookup.
         */
        public static PlacesApiUrl geocode()
        {
            PlacesApiUrl p = new PlacesApiUrl(null);
            p.apiName = "geocode";
            p.useLatLngKey();
            return p;
        }
        
        public static PlacesApiUrl textsearch()
        {
            return new PlacesApiUrl("/textsearch");
        }
        
        public static PlacesApiUrl nearbysearch()
        {
            return new PlacesApiUrl("/nearbysearch");
        }
        
        /**
         * Used only to build PlacesFinder's cache key under the "/cachedsearch" path. sensor and
         * language are included, so the key changes with the language code.
         */
        public static PlacesApiUrl searchcache()
        {
            return new PlacesApiUrl("/cachedsearch").sensor().language();
        }
        
        public PlacesApiUrl sensor()
        {
            return param("sensor", "true");
        }
        
        public PlacesApiUrl noSensor()
        {
            return param("sensor", "false");
        }
        
        /**
         * Empty or null input leaves the builder unchanged. Spaces become underscores before
         * encoding, so "night club" is sent as type=night_club.
         */
        public PlacesApiUrl placeType(String placeType)
        {
            return !TextUtils.isEmpty(placeType) ? param("type", placeType.replaceAll(" ", "_")) : this;
        }
        
        public PlacesApiUrl cuisine(String cuisine)
        {
            return !TextUtils.isEmpty(cuisine) ? param("cuisine", cuisine.replaceAll(" ", "_")) : this;
        }
        
        /**
         * query and keyword also skip empty input. pageToken and address do not skip it; they
         * encode whatever they get.
         */
        public PlacesApiUrl query(String query)
        {
            return !TextUtils.isEmpty(query) ? param("query", query) : this;
        }
        
        public PlacesApiUrl keyword(String query)
        {
            return !TextUtils.isEmpty(query) ? param("keyword", query) : this;
        }
        
        public PlacesApiUrl pageToken(String pageToken)
        {
            return param("pagetoken", pageToken);
        }
        
        public PlacesApiUrl address(String address)
        {
            return param("address", address);
        }
        
        /**
         * Both key and value are URL-encoded before they are stored. Setting the same key again
         * replaces the earlier value in the map.
         */
        public PlacesApiUrl param(String key, String value)
        {
            params.put(urlEncode(key), urlEncode(value));
            return this;
        }
        
        public PlacesApiUrl language()
        {
            return param("language", Utils.getLanguageCode());
        }
        
        public PlacesApiUrl rankByProminence()
        {
            return param("rankby", "prominence");
        }
        
        /**
         * A null location leaves any earlier coordinates in place, and the radius is never changed
         * here.
         */
        public PlacesApiUrl location(Location location)
        {
            if (location != null)
            {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
            }
            
            return this;
        }
        
        /**
         * Parses "lat,lon": "52.5,13.4" splits at index 4 into 52.5 and 13.4. Without a comma, or
         * with the comma first, nothing changes. If a number fails to parse, the error is logged
         * and the fields keep their values, because they are assigned only after both parses
         * succeed.
         */
        public PlacesApiUrl location(String location, int radius)
        {
            if (!TextUtils.isEmpty(location))
            {
                try
                {
                    int index = location.indexOf(',');
                    if (index > 0)
                    {
                        double lat = Double.parseDouble(location.substring(0, index));
                        double lon = Double.parseDouble(location.substring(index + 1));
                        this.latitude = lat;
                        this.longitude = lon;
                        this.radius = radius;
                    }
                }
                catch (Throwable e)
                {
                    SmartLog.e(TAG, e, "location(String, int radius): " + e);
                }
            }
            
            return this;
        }

        /**
         * The point is taken only when both values are non-zero, so (0, 13.4) leaves the builder
         * without a location and keeps its old radius.
         */
        public PlacesApiUrl location(double lat, double lon, int radius)
        {
            if (lat != 0 && lon != 0)
            {
                this.latitude = lat;
                this.longitude = lon;
                this.radius = radius;
            }
            
            return this;
        }
        
        public PlacesApiUrl useLatLngKey()
        {
            this.locationKey = "latlng";
            return this;
        }
        
        /**
         * The key is kept in params for links, but buildBase skips it when building cache keys.
         */
        public PlacesApiUrl apiKey()
        {
            return param("key", Utils.getApiKey());
        }
        
        /**
         * For details("abc").sensor().language().apiKey() this gives the base URL +
         * "/details/json?key=...&language=...&placeid=abc&sensor=true", with the parameters in
         * alphabetical order.
         */
        public String buildLink()
        {
            StringBuilder sb = new StringBuilder(128);
            
            if ("place".equals(apiName))
            {
                sb.append(Utils.getBaseUrl());
            }
            else
            {
                sb.append("https://maps.googleapis.com/maps/api");
                sb.append('/').append(apiName);
            }
            buildBase(sb, false);
            String url = sb.toString();
            return url;
        }
        
        /**
         * Starts with "PlacesHelper:CacheKey:" instead of a host and adds "/geocode" for that API.
         * It leaves out key and radius, and the coordinates pass through Utils.fastRound, so
         * requests that differ only in those share one entry.
         */
        public String buildCacheKey()
        {
            StringBuilder sb = new StringBuilder(128);
            sb.append(TAG).append(":CacheKey:");
            
            if (!"place".equals(apiName))
            {
                sb.append('/').append(apiName);
            }
            buildBase(sb, true);
            String url = sb.toString();
            return url;
        }
        
        /**
         * Appends the type, "/json" and the query string. '?' is written only when there is a
         * location or at least one parameter, and hasAddedParam decides whether a '&' goes before
         * each later pair.
         */
        private void buildBase(StringBuilder sb, boolean cacheKey)
        {
            if (type != null)
            {
                sb.append(type);
            }
            if (json)
            {
                sb.append("/json");
            }
            
            boolean hasAddedParam = false;
            boolean hasLatLon = (this.latitude != 0 && this.longitude != 0);
            
            if (hasLatLon || !params.isEmpty())
            {
                sb.append('?');
                
                if (hasLatLon)
                {
                    sb.append(locationKey).append('=');
                    if (cacheKey)
                    {
                        sb.append(Utils.fastRound(this.cachePrecision, this.latitude));
                        sb.append(',');
                        sb.append(Utils.fastRound(this.cachePrecision, this.longitude));
                    }
                    else
                    {
                        sb.append(this.latitude);
                        sb.append(',');
                        sb.append(this.longitude);
                        // The radius follows the coordinates in links only; cache keys never carry
                        // it.
                        sb.append('&').append("radius").append('=').append(this.radius);
                    }
                    hasAddedParam = true;
                }
                
                for (Map.Entry<String, String> e : params.entrySet())
                {
                    String key = e.getKey();
                    // the API key is left out of cache keys
                    if (cacheKey && "key".equals(key))
                    {
                        continue;
                    }
                    
                    if (hasAddedParam)
                    {
                        sb.append('&');
                    }
                    sb.append(key).append('=').append(e.getValue());
                    hasAddedParam = true;
                }
            }
        }
        
        /**
         * If the UTF-8 form throws, this falls back to the one-argument URLEncoder.encode, which
         * uses the platform default charset.
         */
        private static String urlEncode(String s)
        {
            try
            {
                return URLEncoder.encode(s, Charsets.UTF_8.displayName());
            }
            catch (Throwable e)
            {
                return URLEncoder.encode(s);
            }
        }
    }
    
    /**
     * Returns autocomplete suggestions as strings of the form "description#@#types#@#placeId",
     * where types is the JSON text of the types array. Must run off the UI thread. On a cache miss
     * it loads from the network and stores the raw response once it has parsed. Most failures
     * return whatever was collected, possibly an empty list.
     */
    public static ArrayList<String> getPlacePredictions(String query, String placeType, Location location) 
    {
        AsyncUtils.debugAssertIsBackgroundThread();
        
        ArrayList<String> predsJsonArray = new ArrayList<>(16);
        
        boolean hit = false;
        String cacheKey = null;
        CacheHelper.CacheInstance cache = null;
        try
        {
            // Coordinates are added only when location is non-null and both values are non-zero;
            // the link then also carries radius=50000.
            PlacesApiUrl params = PlacesApiUrl.autocomplete(query)
                    .sensor()
                    .language()
                    .param("types", placeType)
                    .location(location)
                    .apiKey(); 
            String url = params.buildLink();
            SmartLog.d(TAG, "Get place predictions for \"" + query + "\":  " + url);
            
            cacheKey = params.buildCacheKey();
            SmartLog.v(TAG, "Place predictions cache key:  " + cacheKey);
            
            cache = getCache();
            String jsonResults = null;
            
            CacheHelper.CacheEntry ce = cache.get(cacheKey, CACHE_PREDICTIONS_LIFETIME);
            if (ce != null)
            {
                jsonResults = ce.getResult();
            }
            
            // A cached empty string counts as a miss and is loaded again.
            hit = !TextUtils.isEmpty(jsonResults);
            String method = "cache hit";
            Response response = null;
            
            if (!hit)
            {
                method = "loaded";
                response = NetworkHelper.simpleJsonGet(url);
                
                // A null or non-2xx response leaves jsonResults null, so the list stays empty and
                // nothing is cached.
                if (response != null && response.isSuccessful())
                {
                    jsonResults = NetworkHelper.bodyAsUtf8String(response);
                }
                else
                {
                    SmartLog.e(TAG, "Unexpected result from Places API: " + response);
                }
                
                NetworkHelper.closeResponse(response);
            }
            
            SmartLog.v(TAG, "Place predictions " + method);
            
            if (!TextUtils.isEmpty(jsonResults))
            {
                JSONObject jsonObj = new JSONObject(jsonResults);
                // getJSONArray throws JSONException when "predictions" is absent, which sends
                // cached data down the drop-and-retry path below.
                JSONArray preds = jsonObj.getJSONArray("predictions");
                
                if (preds != null)
                {
                    int size = preds.length();
                    for (int i = 0; i < size; i++) 
                    {
                        JSONObject p = preds.getJSONObject(i);
                        
                        String description = p.getString("description");
                        String placeId = p.getString("place_id");
                        String types = p.getString("types");
                        
                        String result = description + "#@#" + types + "#@#" + placeId;
                        // Countries and first-level administrative areas are dropped. The check
                        // looks for the quoted type name "country" or administrative_area_level_1
                        // anywhere in the joined string.
                        if (result.contains("\"country\"") || result.contains("administrative_area_level_1"))
                        {
                            continue;
                        }
                        predsJsonArray.add(result);
                    }
                    
                    // Only a fresh network response is written, and only after every prediction
                    // parsed. The third argument fills the slot that PlacesFinder.cachePlaces
                    // fills with its search radius.
                    if (!hit)
                    {
                        cache.set(cacheKey, jsonResults, 50000);
                    }
                }
            }
        } 
        catch (MalformedURLException mue) 
        {
            SmartLog.e(TAG, "Error processing place predictions URL", mue);
            return predsJsonArray;
        } 
        catch (IOException ioe) 
        {
            SmartLog.e(TAG, "Error connecting to the place predictions API", ioe);
            return predsJsonArray;
        } 
        catch (JSONException jse) 
        {
            SmartLog.e(TAG, "Cannot process place predictions API JSON results (cacheHit=" + hit + ")", jse);
            // a broken cached response is dropped and loaded again
            if (hit && (cacheKey != null))
            {
                cache.remove(cacheKey);
                // After the removal, the recursive call normally finds no entry and loads from the
                // network. There hit stays false, so a second parse error just returns the empty
                // list.
                return getPlacePredictions(query, placeType, location);
            }
            return predsJsonArray;
        }
        catch (Throwable e)
        {
            SmartLog.e(TAG, e, "place predictions API error (cacheHit=" + hit + "): " + e);
        }
        
        return predsJsonArray;
    }
    

    /**
     * Returns the whole details response when its "result" object is non-empty, and null
     * otherwise. It looks in the new cache first, then in the AQuery file caches, then on the
     * network. name appears only in log messages.
     */
    public static JSONObject getPlaceDetails(String name, String placeId) 
    {
        AsyncUtils.debugAssertIsBackgroundThread();
        
        boolean cacheHit = false;
        String cacheKey = null;
        CacheHelper.CacheInstance cache = null;
        try
        {
            PlacesApiUrl params = PlacesApiUrl.details(placeId)
                    .sensor()
                    .language()
                    .apiKey();
            String url = params.buildLink();
            SmartLog.d(TAG, "Get place details for \"" + name + "\" (" + placeId + "):  " + url);
            
            cacheKey = params.buildCacheKey();
            SmartLog.v(TAG, "Place place details cache key:  " + cacheKey);
            
            cache = getCache();
            
            String jsonResults = null;
            CacheHelper.CacheEntry ce = cache.get(cacheKey, CACHE_PLACE_DETAILS_LIFETIME);
            boolean hit = false;
            
            if (ce == null)
            {
                // look for an entry in the old AQuery file cache and move it over
                String oldCacheUrl = Utils.getBaseUrl() + "/details/json?sensor=true&placeid=" + placeId + "&language=" + Utils.getLanguageCode();
                Context context = Application.getContext();
                // The persistent directory is checked before the default one, and the first
                // existing file wins.
                File[] oldCacheDirs = new File[] { AQUtility.getCacheDir(context, Constants.CACHE_PERSISTENT), AQUtility.getCacheDir(context, Constants.CACHE_DEFAULT) };
                for (File dir : oldCacheDirs)
                {
                    File cacheFile = AQUtility.getCacheFile(dir, oldCacheUrl);
                    if (cacheFile != null && cacheFile.exists())
                    {
                        try (Scanner scanner = new Scanner(cacheFile, "UTF-8"))
                        {
                            // The \A delimiter makes next() return the whole file as one token.
                            // The file is deleted after reading, so the data survives only through
                            // the cache.set call below.
                            scanner.useDelimiter("\\A");
                            jsonResults = scanner.next();
                            cacheFile.delete();
                            hit = true;
                            SmartLog.v(TAG, "Old AQuery place details cache hit: " + cacheFile);
                            break;
                        }
                    }
                }
            }
            else
            {
                jsonResults = ce.getResult();
            }
            // Remembers that the data came from the AQuery files, because cacheHit alone would
            // stop it from being written to the new cache.
            final boolean oldCacheHit = hit;
            
            cacheHit = !TextUtils.isEmpty(jsonResults);
            String method = "cache hit";
            Response response = null;
            
            if (!cacheHit)
            {
                method = "loaded";
                response = NetworkHelper.simpleJsonGet(url);
                if (response != null && response.isSuccessful())
                {
                    jsonResults = NetworkHelper.bodyAsUtf8String(response);
                }
                else
                {
                    SmartLog.e(TAG, "Unexpected result from place details API: " + response);
                }
                
                NetworkHelper.closeResponse(response);
            }
            
            SmartLog.v(TAG, "Place details " + method);
            
            if (!TextUtils.isEmpty(jsonResults))
            {
                JSONObject jsonObj = new JSONObject(jsonResults);
                JSONObject result = jsonObj.optJSONObject("result");
                if (result != null && result.length() > 0)
                {
                    // Writes on a network load or an AQuery migration, but not when the entry
                    // already came from the new cache.
                    if (!cacheHit || oldCacheHit)
                    {
                        cache.set(cacheKey, jsonResults, 50000);
                    }
                    return jsonObj;
                }
                else
                {
                    // A response without a usable result is logged with its status and its
                    // error_message, or its "error" field when error_message is empty.
                    String status = jsonObj.optString("status");
                    String err = jsonObj.optString("error_message");
                    SmartLog.e(TAG, "Place details API error: " + status + " " + (TextUtils.isEmpty(err) ? jsonObj.optString("error") : err));
                    // A cached error response is discarded and fetched again. A fresh error
                    // response is neither cached nor retried, and the method returns null.
                    if (cacheHit && (cacheKey != null))
                    {
                        cache.remove(cacheKey);
                        return getPlaceDetails(name, placeId);
                    }
                }
            }
            
            return null;
        }
        catch (MalformedURLException mue) 
        {
            SmartLog.e(TAG, "Error processing place details API URL", mue);
            return null;
        } 
        catch (IOException ioe) 
        {
            SmartLog.e(TAG, "Error connecting to place details API", ioe);
            return null;
        } 
        catch (JSONException jse) 
        {
            SmartLog.e(TAG, "Cannot process place details API JSON results (cacheHit=" + cacheHit + ")", jse);
            // Same drop-and-reload rule, this time for cached text that is not valid JSON.
            if (cacheHit && (cacheKey != null))
            {
                cache.remove(cacheKey);
                return getPlaceDetails(name, placeId);
            }
            return null;
        }
        catch (Throwable e)
        {
            SmartLog.e(TAG, e, "Place details API error (cacheHit=" + cacheHit + "): " + e);
            return null;
        }
    }
        

    /**
     * Resolves a place to coordinates by trying the place id first and, if that gives nothing, the
     * free-text query. Either argument may be empty; with both empty it returns null without any
     * request. Errors are logged and give null.
     */
    public static Location geocoding(String query, String placeId) 
    {
        AsyncUtils.debugAssertIsBackgroundThread();
        
        Location result = null;
        try
        {
            if (!TextUtils.isEmpty(placeId))
            {
                // geocode() sends no coordinates, so the link looks like
                // ".../maps/api/geocode/json?key=...&language=...&place_id=...", and the cache key
                // is the same without the key.
                PlacesApiUrl params = PlacesApiUrl.geocode().param("place_id", placeId);
                result = geocoding0(params, query, placeId);
            }
            if (result == null && !TextUtils.isEmpty(query))
            {
                PlacesApiUrl params = PlacesApiUrl.geocode().address(query);
                result = geocoding0(params, query, placeId);
            }
        }
        catch (Throwable e)
        {
            SmartLog.e(TAG, e, "Geocoding API error: " + e);
        }
        
        return result;
    }
    

    /**
     * Runs one geocode request through the cache. It returns the location of the first result, or
     * null when there are no results or a step fails. query and placeId are used only for logging.
     */
    private static Location geocoding0(PlacesApiUrl params, String query, String placeId) 
    {
        AsyncUtils.debugAssertIsBackgroundThread();

        boolean cacheHit = false;
        String cacheKey = null;
        CacheHelper.CacheInstance cache = null;
        Location result = null;
        try
        {
            // language and key are added to the caller's builder itself, so a retry that reuses
            // params just sets the same entries again.
            PlacesApiUrl p = params
                    .language()
                    .apiKey(); 
            String url = p.buildLink();
            SmartLog.d(TAG, "Get geocoding for \"" + query + "\" (" + placeId + "):  " + url);
            
            cacheKey = p.buildCacheKey();
            SmartLog.v(TAG, "Geocoding cache key:  " + cacheKey);
            
            cache = getCache();
            String jsonResults = null;
            
            CacheHelper.CacheEntry ce = cache.get(cacheKey, CACHE_GEOCODING_LIFETIME);
            if (ce != null)
            {
                jsonResults = ce.getResult();
            }
            
            cacheHit = !TextUtils.isEmpty(jsonResults);
            String method = "cache hit";
            Response response = null;
            
            if (!cacheHit)
            {
                method = "loaded";
                response = NetworkHelper.simpleJsonGet(url);
                
                if (response != null && response.isSuccessful())
                {
                    jsonResults = NetworkHelper.bodyAsUtf8String(response);
                }
                else
                {
                    SmartLog.e(TAG, "Unexpected result from Places API: " + response);
                }
                
                NetworkHelper.closeResponse(response);
            }
            
            SmartLog.v(TAG, "Reverse geocoding " + method);
            
            if (!TextUtils.isEmpty(jsonResults))
            {
                JSONObject jsonObj = new JSONObject(jsonResults);
                // A response without "results" throws here and is handled as a parse error.
                JSONArray preds = jsonObj.getJSONArray("results");
                
                int size = preds.length();
                for (int i = 0; i < size; i++) 
                {
                    JSONObject el = preds.getJSONObject(i);
                    JSONObject obj = el.getJSONObject("geometry").getJSONObject("location");
                    if (obj == null)
                    {
                        continue;
                    }
                    
                    double lat = obj.getDouble("lat");
                    double lon = obj.getDouble("lng");
                    // Only the first result is used, and the Location's provider name is
                    // "geocoding".
                    result = new Location("geocoding");
                    result.setLatitude(lat);
                    result.setLongitude(lon);
                    
                    break;
                }
                
                // A fresh response is cached as soon as it parses, even when it has zero results,
                // so later calls with the same key read that empty answer from the cache.
                if (!cacheHit)
                {
                    cache.set(cacheKey, jsonResults, 50000);
                }
            }
        } 
        catch (MalformedURLException mue) 
        {
            SmartLog.e(TAG, "Error processing Geocoding API URL", mue);
        } 
        catch (IOException ioe) 
        {
            SmartLog.e(TAG, "Error connecting to Geocoding API", ioe);
        } 
        catch (JSONException jse) 
        {
            SmartLog.e(TAG, "Cannot process Geocoding API JSON results (cacheHit=" + cacheHit + ")", jse);
            // A cached response that fails to parse is dropped, and the same request runs again
            // from the network.
            if (cacheHit && (cacheKey != null))
            {
                cache.remove(cacheKey);
                return geocoding0(params, query, placeId);
            }
        }
        catch (Throwable e)
        {
            SmartLog.e(TAG, e, "Geocoding API error (cacheHit=" + cacheHit + "): " + e);
        }
        
        return result;
    }
    
    /**
     * One place search for a RestaurantsActivity. The constructor copies the activity's search
     * settings once, so later changes on the activity do not reach a running search. The activity
     * is held weakly, and each step returns early once it is gone. run starts background requests,
     * each adds batches of places to results, and the task that lowers countDown to zero merges
     * them.
     */
    public static class PlacesFinder
        implements Runnable
    {
        private static final String TAG = "PlacesFinder";
        
        private final WeakReference<RestaurantsActivity> activity;
        private final double latitude;
        private final double longitude;
        private final int radius;
        private final boolean hasCoords;
        private final boolean increasingDistance;
        private final String searchingFor;
        private final String placeType;
        private final String queryString;
        private final boolean queryStringContainsFoodKeywords;
        private final String country;
        private final String cuisine;
        private final boolean masterListIsEmpty;
        /**
         * One list per parsed page or cached array. Several request threads add to it, which is
         * why it is a concurrent queue.
         */
        private final ConcurrentLinkedQueue<ArrayList<Place>> results;
        /**
         * Key of the cached result set: query, type, cuisine and rounded coordinates, but no
         * radius. One entry therefore serves every radius, and the radius stored with it shows
         * whether it covers this search.
         */
        final String cacheKey;
        /**
         * Created by run only after every request has been started; until then, countDownRequest
         * waits for it.
         */
        private volatile CountDownLatch countDown;
        /**
         * Set when the cache alone satisfied the search; finalResultsProcessing then skips writing
         * the cache again.
         */
        private volatile boolean fullCacheHit;
        /**
         * Set by a newer lookForRestaurants call. The search still finishes and caches its
         * results, but it does not fill the activity's list.
         */
        private volatile boolean isCanceled;
        
        /**
         * The most recently started search, shared by all finders so that a new one can mark the
         * old one canceled.
         */
        private static volatile PlacesFinder previousLookup;
        
        /**
         * Reads the activity's fields once. A whitespace-only searchingFor becomes null, and the
         * query used for the food-keyword check then falls back to placeType.
         */
        public PlacesFinder(RestaurantsActivity activity)
        {
            this.activity = new WeakReference<RestaurantsActivity>(activity);
            this.latitude = activity.lat;
            this.longitude = activity.lon;
            this.radius = activity.radius;
            this.hasCoords = (this.latitude != 0) && (this.longitude != 0);
            this.increasingDistance = activity.increasingDistance;
            
            String searchingFor = activity.searchingFor;
            if (searchingFor != null)
            {
                searchingFor = searchingFor.trim();
            }
            this.searchingFor = TextUtils.isEmpty(searchingFor) ? null : searchingFor;
            
            this.placeType = activity.placeType;
            this.queryString = !TextUtils.isEmpty(this.searchingFor) ? this.searchingFor : placeType;
            this.queryStringContainsFoodKeywords = containsFoodKeywords(this.queryString);
            this.country = activity.country;
            this.cuisine = activity.cuisine;
            this.masterListIsEmpty = (activity.placesMasterList == null || activity.placesMasterList.isEmpty());
            // The radius 50000 is passed only to satisfy location(); the cache key leaves radius
            // out. Zero coordinates keep the key free of any location.
            this.cacheKey = PlacesApiUrl.searchcache().query(this.searchingFor).placeType(this.placeType).cuisine(this.cuisine).location(this.latitude, this.longitude, 50000).buildCacheKey();
            this.results = new ConcurrentLinkedQueue<ArrayList<Place>>();
        }
        
        /**
         * Entry point on the UI thread. It stops when there are neither coordinates nor a keyword,
         * and stops and finishes the activity when the app-wide call count is above 200. Otherwise
         * it marks the previous search canceled and runs this finder in the background.
         */
        public void lookForRestaurants()
        {
            if (checkConstraints())
            {
                int callCount = Application.getCallsCount();
                // At 200 calls a search still starts; from 201 the toast shows and the activity
                // finishes. run raises the count by the number of requests it starts.
                if (callCount <= 200)
                {
                    PlacesFinder previousLookup = PlacesFinder.previousLookup;
                    PlacesFinder.previousLookup = this;
                    // A finder started twice does not cancel itself.
                    if ((previousLookup != null) && (previousLookup != this))
                    {
                        previousLookup.isCanceled = true;
                    }
                    
                    SmartLog.i(TAG, "lookForRestaurants: start async work..");
                    AsyncUtils.asyncRaw(this);
                }
                else
                {
                    SmartLog.e(TAG, "lookForRestaurants;  too many requests: " + callCount);
                    AsyncUtils.debugAssertIsUiThread();
                    Utils.makeToastLongSerious(R.string.too_many_requests_try_again_later);
                    
                    RestaurantsActivity activity = this.activity.get();
                    if (activity != null)
                    {
                        activity.finish();
                    }
                    
                    // The event is sent even when the activity is gone, with a null activity
                    // argument.
                    Utils.sendEventToGa(activity, "user_errors", "max_call_count_reached", null, null);
                }
            }
            else
            {
                SmartLog.e(TAG, "lookForRestaurants: Can't search – no keyword, no location");
            }
        }
        
        /**
         * Returns false when there are neither coordinates nor a keyword. The toast and finishing
         * the activity happen on the UI thread, so a background caller reposts the check there and
         * gets false at once.
         */
        private boolean checkConstraints()
        {
            if (!hasCoords && TextUtils.isEmpty(searchingFor))
            {
                if (AsyncUtils.isCurrentThreadIsUi())
                {
                    SmartLog.e(TAG, "checkConstraints: Can't search – no keyword, no location");
                    Utils.makeToast(R.string.could_not_find_your_location);
                    RestaurantsActivity activity = this.activity.get();
                    if (activity != null)
                    {
                        activity.finish();
                    }
                }
                else
                {
                    SmartLog.d(TAG, "checkConstraints: recall in UI thread..");
                    AsyncUtils.onUiThreadRaw(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkConstraints();
                        }
                    });
                }
                
                return false;
            }
            
            return true;
        }
        
        /**
         * For food-like queries, logs result types that lack a food word. It returns true in every
         * case, so a result is kept whenever it has a types array.
         */
        private boolean checkIfValidPlace(String types)
        {
            if (queryStringContainsFoodKeywords)
            {
                String typesLC = types.toLowerCase();
                if (!containsFoodType(typesLC))
                {
                    SmartLog.d(TAG, "not valid place:  " + types);
                }
            }
            
            return true;
        }
        
        /**
         * Plain substring tests on the lower-cased types text, so any type text that contains one
         * of these words counts.
         */
        private static boolean containsFoodType(String typesLC)
        {
            return typesLC.contains("food") || typesLC.contains("cafe") || typesLC.contains("takeaway") || typesLC.contains("delivery") || typesLC.contains("restaurant") || typesLC.contains("bar") || typesLC.contains("bakery");
        }
        
        /**
         * True for an empty query, or when the lower-cased query appears anywhere in the fixed
         * list: "coffee" and even "ice" match, "pizza" does not.
         */
        private static boolean containsFoodKeywords(String queryString)
        {
            return TextUtils.isEmpty(queryString) 
                    || "restaurant, cafe, bar, bakery, takeaway, delivery, ice cream, brunch, coffee, wings, chinese buffet, burger, steak, donut".contains(queryString.toLowerCase());
        }
        
        
        /**
         * Background part of a search. When the distance is not being extended, it first tries the
         * cached result set, and a full hit ends the search here. Otherwise it starts one task per
         * request, then creates the latch with that count, or merges at once when no request was
         * started.
         */
        @Override
        public void run()
        {
            AsyncUtils.debugAssertIsBackgroundThread();
            
            RestaurantsActivity activity = this.activity.get();
            if (activity == null)
            {
                return;
            }
            
            int searchRadius = this.radius;
            SmartLog.i(TAG, "lookForRestaurants in " + searchRadius + " meters; key=" + searchingFor + ", placeType=" + placeType + ", increasingDistance=" + increasingDistance);
            
            // Extending the distance skips both search tracking and the cache read.
            if (!increasingDistance)
            {
                SearchTracking.trackSearch(activity, latitude, longitude, placeType, cuisine, searchingFor);
                
                CacheHelper.CacheInstance cache = getCache();
                
                CacheHelper.CacheEntry ce = cache.get(cacheKey, CACHE_PLACES_LIFETIME);
                String jsonResults = null;
                if (ce != null)
                {
                    jsonResults = ce.getResult();
                }
                
                if (!TextUtils.isEmpty(jsonResults))
                {
                    int cachedRadius = ce.radius;
                    SmartLog.i(TAG, "lookForRestaurants: cache hit!  // radius=" + cachedRadius + " / " + cacheKey);
                    
                    try
                    {
                        {
                            processJsonResults(new JSONArray(jsonResults));
                        }
                        // A hit is full only if it produced places and was stored for at least
                        // this radius. Stored 20000 with search 10000 finishes here. Stored 5000
                        // with search 10000 keeps the cached places in results and loads more on
                        // top.
                        fullCacheHit = !results.isEmpty() && (cachedRadius >= searchRadius);
                        if (fullCacheHit)
                        {
                            SmartLog.v(TAG, "lookForRestaurants: full cache hit! // radius=" + cachedRadius);
                            // The activity takes on the cached radius, which may be larger than
                            // the one it asked for.
                            activity.radius = cachedRadius;
                            finalResultsProcessing();
                            return;
                        }
                    } 
                    catch (Throwable e)
                    {
                        SmartLog.e(TAG, e, "lookForRestaurants: cache error " + e);
                        // A broken entry is removed, and places parsed before the error stay in
                        // results.
                        cache.remove(cacheKey);
                    } 
                    
                    SmartLog.v(TAG, "lookForRestaurants: loading more.. // radius=" + cachedRadius);
                }
                else 
                {
                    SmartLog.v(TAG, "lookForRestaurants: cache miss :( // " + cacheKey);
                }
            }
            
            
            // Each loadPlaces or loadNextPagePlaces call must be matched by one count here,
            // because each such task calls countDownRequest exactly once in its finally block.
            int runnersCount = 0;
            
            if (!TextUtils.isEmpty(searchingFor))
            {
                
                SmartLog.d(TAG, "KEYWORD SEARCH: " + searchingFor);
                runnersCount += 2;
                
                
                
                // With coordinates, a keyword search runs twice, at half and at full radius.
                if (hasCoords)
                {
                    loadPlaces(1, 0.5D);
                    loadPlaces(1, 1D);
                }
                else
                {
                    // Without coordinates, only the first pass sends a single text search; an
                    // extension adds no request here.
                    if (!increasingDistance)
                    {
                        loadPlaces(1, 1D);
                        runnersCount = 1;
                    }
                    else
                    {
                        runnersCount = 0;
                    }
                }
            }
            else
            {
                // A location search needs both coordinates. Otherwise checkConstraints reports the
                // failure on the UI thread, and no latch is ever created.
                if ((latitude == 0) || (longitude == 0))
                {
                    SmartLog.e(TAG, "INVALID SEARCH, CAN'T DO ANYTHING :( // latitude=" + latitude + ", longitude=" + longitude + ", placeType=" + placeType + ", cuisine=" + cuisine + ", searchingFor=" + searchingFor);
                    checkConstraints();
                    return;
                }
                    
                SmartLog.d(TAG, "LOCATION SEARCH: " + latitude + ", " + longitude);
                runnersCount += 2;
                
                // With a cuisine, both requests are keyword searches, at full and half radius.
                // Without one, the second request is a type-only nearby search at half radius.
                if (!TextUtils.isEmpty(cuisine))
                {
                    loadPlaces(1, 1D);
                    loadPlaces(1, 0.5D);
                }
                else
                {
                    loadPlaces(1, 1D);
                    loadPlaces(2, 0.5D);
                }
            }
            
            if (increasingDistance)
            {
                // Each pending page token left by earlier pages is fetched in parallel;
                // processResult removes a token once its page arrives and adds the next one.
                Set<String> nextPageTokens = Application.nextPageTokens;
                if (nextPageTokens != null && !nextPageTokens.isEmpty())
                {
                    SmartLog.d(TAG, "load " + nextPageTokens.size() + " next page tokens");
                    for (String s : nextPageTokens)
                    {
                        loadNextPagePlaces(s);
                        runnersCount++;
                    }
                }
            }
            
            SmartLog.v(TAG, "lookForRestaurants; Wait for " + runnersCount + " requests");
            NetworkHelper.debugClientState();
            // Requests may already have finished and are waiting in countDownRequest for this
            // assignment. Example: a keyword search with coordinates plus three page tokens gives
            // 5, and the fifth countDown starts the merge.
            countDown = new CountDownLatch(runnersCount);
            
            // Counts toward the 200-call limit that lookForRestaurants checks.
            Application.increaseCallCount(runnersCount);
            Application.searchCallCount.getAndAdd(runnersCount);
            // no request was started, so no countDownRequest will end the search
            if (runnersCount == 0)
            {
                finalResultsProcessing();
            }
        }
        
        /**
         * Hands loadPlaces0 to a separate background task, so the searches of one run proceed in
         * parallel.
         */
        private void loadPlaces(final int searchType, final double radiusMultiplier)
        {
            AsyncUtils.asyncForce(new Runnable()
            {
                @Override
                public void run()
                {
                    loadPlaces0(searchType, radiusMultiplier);
                }
            });
        }
        
        private void loadNextPagePlaces(final String pageToken)
        {
            AsyncUtils.asyncForce(new Runnable()
            {
                @Override
                public void run()
                {
                    loadNextPagePlaces0(pageToken);
                }
            });
        }
        
        /**
         * Builds and sends one search. Type 1 is a keyword search: nearby when there are
         * coordinates and either the radius is at most 40000 or the activity already has places,
         * text otherwise. Type 2 is a nearby search by place type, and type 3 is a text search
         * near the last known location. The finally block counts down even on an early return or
         * an error.
         */
        private void loadPlaces0(int searchType, double radiusMultiplier)
        {
            try
            {
                AsyncUtils.debugAssertIsBackgroundThread();
                
                RestaurantsActivity activity = this.activity.get();
                if (activity == null)
                {
                    return;
                }
                
                // e.g. radius 30000 with multiplier 0.5 gives 15000 meters.
                int radiusInt = (int) (radius * radiusMultiplier);
                
                PlacesApiUrl urlBuilder = null;
                switch (searchType)
                {
                    case 1:
                    {
                        if (hasCoords && (radius <= 40000 || !masterListIsEmpty))
                        {
                            
                            
                            String keyword = this.searchingFor;
                            if (keyword == null)
                            {
                                // Without a typed keyword, the activity's helper derives one from
                                // the place type.
                                keyword = activity.helper.getKeyword(placeType);
                                if ((radius > 40000) && masterListIsEmpty)
                                {
                                    if (country != null)
                                    {
                                        keyword += " " + country;
                                    }
                                }
                            }
                            
                            if ("taxi_stand".equals(placeType))
                            {
                                // Taxi stands use a fixed search with several alternative keywords
                                // and set no type.
                                urlBuilder = PlacesApiUrl.nearbysearch().sensor().language().rankByProminence().keyword("cab|taxi|minicab").location(latitude, longitude, radiusInt);
                            }
                            else
                            {
                                // The words lodgings and atms are sent as lodging and atm, while
                                // activity.keyword below keeps the unreplaced text.
                                urlBuilder = PlacesApiUrl.nearbysearch().sensor().language().rankByProminence().keyword(keyword.replace("lodgings", "lodging").replace("atms", "atm")).location(latitude, longitude, radiusInt);
                                if (placeType != null)
                                {
                                    urlBuilder.placeType(placeType);
                                }
                            }
                            activity.keyword = keyword;
                        }
                        else
                        {
                            // No coordinates, or a wide radius with an empty list: the search
                            // becomes a text query built from words.
                            String keyword;
                            
                            if ("taxi_stand".equals(placeType))
                            {
                                keyword = "cab|taxi|minicab";
                                if (searchingFor != null)
                                {
                                    keyword = (keyword + "|" + searchingFor);
                                }
                                
                                if ((radius > 40000) && masterListIsEmpty)
                                {
                                    if ((country != null) && (searchingFor == null))
                                    {
                                        keyword += (" " + country);
                                    }
                                }
                                
                                urlBuilder = PlacesApiUrl.textsearch().sensor().language().query(keyword);
                            }
                            else
                            {
                                // e.g. cuisine "thai", no searchingFor and placeType "restaurant"
                                // give "thai restaurant". With no cuisine, the query starts with a
                                // space.
                                keyword = !TextUtils.isEmpty(cuisine) ? cuisine : "";
                                keyword += (" " + (searchingFor != null ? searchingFor : placeType));
                                
                                if ((radius > 40000) && masterListIsEmpty)
                                {
                                    if ((country != null) && (searchingFor == null))
                                    {
                                        keyword += (" " + country);
                                    }
                                }
                                
                                // This local shadows the country field until the block ends. Its
                                // value from Utils.getCountry is turned into a name by
                                // Utils.getCountryFullName and appended when that name is
                                // non-empty.
                                String country = Utils.getCountry(activity);
                                if (!country.isEmpty())
                                {
                                    String countryName = Utils.getCountryFullName(country);
                                    if (!TextUtils.isEmpty(countryName))
                                    {
                                        keyword += (" " + countryName);
                                    }
                                }
                                
                                urlBuilder = PlacesApiUrl.textsearch().sensor().language().query(keyword);
                            }
                            
                            // A far search with nothing shown yet tells the user that nothing was
                            // found nearby and records the event.
                            if ((radius > 40000) && masterListIsEmpty)
                            {
                                Utils.makeToast(R.string.nothing_found_immediately_near_you);
                                FabricEvents.trackEmptySearchResults("nothing_found_immediately_near_you", searchingFor, placeType, country, cuisine, latitude, longitude);
                            }
                            
                            activity.keyword = keyword;
                            // Marks the search as not tied to the user's position.
                            activity.unknownLocationSearch = true;
                            
                        }
                        
                        break;
                    }
                    case 2:
                    {
                        urlBuilder = PlacesApiUrl.nearbysearch().sensor().language()
                            .rankByProminence().location(latitude, longitude, radiusInt);
                        if (placeType != null)
                        {
                            // The type is sent with underscores, and the activity's keyword
                            // becomes that type, or empty when there is none.
                            String type = placeType.replaceAll(" ", "_");
                            urlBuilder.placeType(type);
                            activity.keyword = type;
                        }
                        else
                        {
                            activity.keyword = "";
                        }
                        
                        break;
                    }
                    case 3:
                    {
                        // Uses activity.lastKnownLoc as "lat,lon" when it is present; otherwise
                        // the country is appended to the query. Afterwards, control runs into
                        // default, which only breaks.
                        urlBuilder = PlacesApiUrl.textsearch().sensor().language();
                        String query = (searchingFor == null) ? "" : searchingFor;
                        
                        String lastLocation = activity.lastKnownLoc;
                        if (lastLocation != null)
                        {
                            urlBuilder.location(lastLocation, radiusInt);
                        }
                        else
                        {
                            if (country != null)
                            {
                                query += country;
                            }
                        }
                        
                        urlBuilder.query(query).placeType("establishment");
                        // The activity's keyword uses '+' in place of spaces.
                        activity.keyword = query.replaceAll(" ", "+");
                    }
                    default:
                    {
                        break;
                    }
                }
                
                // urlBuilder stays null for unknown search types, so nothing is sent, but the
                // request is still counted down.
                if (urlBuilder != null)
                {
                    loadPlacesRequest(urlBuilder.apiKey(), null);
                }
            }
            catch (Throwable e)
            {
                SmartLog.e(TAG, e, "loadPlaces; Places API error: " + e);
            }
            finally
            {
                countDownRequest();
            }
        }
        
        private void loadNextPagePlaces0(String pageToken)
        {
            try
            {
                AsyncUtils.debugAssertIsBackgroundThread();
                
                RestaurantsActivity activity = this.activity.get();
                if (activity == null)
                {
                    return;
                }
                
                PlacesApiUrl urlBuilder = null;
                // the token as stored, which processResult removes once its page has come
                final String storedToken = pageToken;
                // tokens of text searches carry this prefix, see processResult
                final String textsearch = "--textsearch--";
                // e.g. "--textsearch--XYZ" goes to textsearch with pagetoken=XYZ, while a token
                // without the prefix goes to nearbysearch.
                if (pageToken.startsWith(textsearch))
                {
                    urlBuilder = PlacesApiUrl.textsearch();
                    pageToken = pageToken.substring(textsearch.length());
                }
                else
                {
                    urlBuilder = PlacesApiUrl.nearbysearch();
                }
                
                // A page request carries only sensor=false, the token and the key.
                urlBuilder.noSensor().pageToken(pageToken);
                loadPlacesRequest(urlBuilder.apiKey(), storedToken);
            }
            catch (Throwable e)
            {
                SmartLog.e(TAG, e, "loadNextPagePlaces; Places API error: " + e);
            }
            finally
            {
                countDownRequest();
            }
        }
        
        /**
         * Sends one request and passes a parsed body to processResult. pageToken is the stored
         * token to retire, or null for first-page searches. Network and JSON errors are logged
         * here, and other throwables reach the caller's catch.
         */
        private void loadPlacesRequest(PlacesApiUrl builder, String pageToken)
        {
            AsyncUtils.debugAssertIsBackgroundThread();
            
            if (builder == null)
            {
                return;
            }
            
            try
            {
                String url = builder.buildLink();
                SmartLog.d(TAG, "Loading places: " + url);
                
                String jsonResults = null;
                Response response = NetworkHelper.simpleJsonGet(url);
                if (response != null)
                {
                    if (response.isSuccessful())
                    {
                        jsonResults = NetworkHelper.bodyAsUtf8String(response);
                    }
                    else if (response.code() < 500 || response.code() >= 600)
                    {
                        Utils.makeToast(R.string.Failed_to_connect);
                    }
                }
                
                NetworkHelper.closeResponse(response);
                
                if (!TextUtils.isEmpty(jsonResults))
                {
                    JSONObject jsonObj = new JSONObject(jsonResults);
                    processResult(url, jsonObj, pageToken);
                }
                else
                {
                    SmartLog.e(TAG, "Unexpected result from Places API: " + response);
                }
            }
            catch (IOException ioe)
            {
                SmartLog.e(TAG, ioe, "Error connecting to Places API: " + ioe);
            }
            catch (JSONException jse)
            {
                SmartLog.e(TAG, jse, "Cannot process Places API JSON results: " + jse);
            }
        }
        
        /**
         * Records the URL on the activity, retires the consumed page token, stores any new token
         * and parses the page's results.
         */
        private void processResult(String lastSearchUrl, JSONObject jsonObj, String pageToken)
        {
            AsyncUtils.debugAssertIsBackgroundThread();
            SmartLog.i(TAG, "processResult: " + lastSearchUrl);
            NetworkHelper.debugClientState();
            
            RestaurantsActivity activity = this.activity.get();
            if (activity == null)
            {
                return;
            }
            
            activity.lastSearchUrl = lastSearchUrl;
            
            if (pageToken != null)
            {
                Set<String> nextPageTokens = Application.nextPageTokens;
                if (nextPageTokens != null)
                {
                    nextPageTokens.remove(pageToken);
                }
            }
            
            try
            {
                // With a null fallback, a missing token gives null, and then nothing is stored.
                String nextToken = jsonObj.optString("next_page_token", null);
                if (nextToken != null)
                {
                    // The prefix marks text-search tokens, so loadNextPagePlaces0 can pick the
                    // right endpoint.
                    if (lastSearchUrl.toLowerCase().contains("textsearch"))
                    {
                        nextToken = "--textsearch--" + nextToken;
                    }
                    
                    SmartLog.v(TAG, "new nextPageToken: " + nextToken);
                    Set<String> nextPageTokens = Application.nextPageTokens;
                    if (nextPageTokens != null)
                    {
                        nextPageTokens.add(nextToken);
                    }
                }

                JSONArray resultJsonArray = jsonObj.getJSONArray("results");
                processJsonResults(resultJsonArray);
            }
            catch (JSONException e)
            {
                SmartLog.e(TAG, e, "processResult");
            }
        }

        /**
         * Turns one results array, from the API or from cachePlaces, into Place objects in a new
         * batch. The batch joins results before it is filled, so a JSONException part-way leaves
         * the page's earlier places in it. Entries need a types array, and ids in the activity's
         * permSet are skipped.
         */
        private void processJsonResults(JSONArray resultJsonArray) throws JSONException
        {
            RestaurantsActivity activity = this.activity.get();
            if (activity == null)
            {
                return;
            }
            
            final HashSet<String> permSet = activity.permSet;
            
            int added = 0;
            final int resultsCount = resultJsonArray.length();
            if (resultsCount > 0)
            {
                ArrayList<Place> currentResults = new ArrayList<Place>(resultsCount);
                results.add(currentResults);

                for (int i = 0; i < resultsCount; i++)
                {
                    JSONObject r = resultJsonArray.getJSONObject(i);
                    
                    JSONArray types = r.optJSONArray("types");
                    boolean checkIfValid = (types != null);
                    if (checkIfValid)
                    {
                        checkIfValid = checkIfValidPlace(types.toString());
                    }
                    
                    if (checkIfValid && types != null)
                    {
                        String id = r.optString("place_id");
                        if (!permSet.contains(id))
                        {
                            Place place = new Place();
                            
                            String sponsored = r.optString("sponsored");
                            
                            // Cached entries store sponsored as the number 1, which optString
                            // reads back as "1".
                            if (sponsored != null && ("1".equals(sponsored) || "true".equals(sponsored)))
                            {
                                place.isSponsored = true;
                            }
                            
                            String vicinity = r.optString("vicinity");
                            // Nearby results carry vicinity, and text results fall back to
                            // formatted_address.
                            if (TextUtils.isEmpty(vicinity))
                            {
                                vicinity = ATextUtils.getNotNull(r.optString("formatted_address"));
                            }
                            place.setAddress(vicinity.trim());
                            
                            place.setIcon(r.optString("icon"));
                            // optDouble gives NaN for a missing rating, and NaN > -1 is false, so
                            // the rating stays unset.
                            double rating = r.optDouble("rating");
                            if (rating > -1)
                            {
                                place.setRating(rating);
                            }
                            
                            String name = r.optString("name");
                            if (name != null)
                            {
                                place.setName(name);
                            }
                            
                            // A missing or null opening_hours, or a null open_now, marks the
                            // opening time unknown. cachePlaces writes opening_hours only when it
                            // is known, so a cached round trip keeps that state.
                            if (!r.isNull("opening_hours"))
                            {
                                JSONObject openingHours = r.getJSONObject("opening_hours");
                                
                                if (openingHours != null)
                                {
                                    if (openingHours.isNull("open_now"))
                                    {
                                        place.setUnknownOpeningTime(true);
                                    }
                                    else
                                    {
                                        place.setOpenNow(openingHours.optBoolean("open_now"));
                                    }
                                }
                            }
                            else
                            {
                                place.setUnknownOpeningTime(true);
                            }
                            
                            // Missing price levels become 999 and are cached as that number.
                            place.setPriceLevel(r.optInt("price_level", 999));
                            place.setReference(id);
                            place.setId(id);
                            
                            
                            // e.g. ["restaurant","food","point_of_interest","establishment"]
                            // becomes restaurant,food,point of interest,establishment after the
                            // first replacements, and then "restaurant,food,," once establishment
                            // and point of interest are removed; " food " needs spaces on both
                            // sides, so it does not match between commas.
                            String type = types.toString().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("_", " ")
                                    .replaceAll("establishment", "")
                                    .replaceAll(" food ", " ").replaceAll("point of interest", "").replace("lodging", "hotel")
                                    .trim();
                            
                            place.setType(type);
                            
                            JSONObject geometry = r.optJSONObject("geometry");
                            JSONObject location = geometry.optJSONObject("location");
                            
                            
                            place.setLat(location.optDouble("lat"));
                            place.setLon(location.optDouble("lng"));
                            // Prominence is the position within this page, so the first result of
                            // every page gets 0.
                            place.setProminence(i);
                            
                            currentResults.add(place);
                            added++;
                        }
                        else
                        {
                            SmartLog.d(TAG, "FOUND A CLOSED PLACE " + id);
                        }
                    }
                }
            }
            
            SmartLog.d(TAG, "processResult;  number of added places: " + added);
        }
        
        /**
         * Called once by each request task. It sleeps in 50 ms steps until run has created the
         * latch, then counts down, and the call that reads zero runs finalResultsProcessing on its
         * own thread. Interrupts are ignored and the wait goes on.
         */
        private void countDownRequest()
        {
            // the latch is created only after all requests were started, so wait for it
            while (true)
            {
                CountDownLatch latch = countDown;
                if (latch != null)
                {
                    latch.countDown();
                    
                    long osCount = latch.getCount();
                    SmartLog.v(TAG, "countDownRequest: " + osCount);
                    if (osCount <= 0)
                    {
                        finalResultsProcessing();
                    }
                    break;
                }
                else
                {
                    SmartLog.v(TAG, "countDownRequest sleep(50); latch=null");
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        
        /**
         * Merges all batches, sorting them first only when extending the distance, and puts them
         * after the activity's existing list. It removes duplicates and shows the list unless a
         * newer search canceled this one. Unless the run was a full cache hit, the merged list is
         * then cached, whether or not it was canceled.
         */
        private void finalResultsProcessing()
        {
            SmartLog.d(TAG, "finalResultsProcessing; Should only be called once per search");
            NetworkHelper.debugClientState();
            AsyncUtils.debugAssertIsBackgroundThread();
            
            RestaurantsActivity activity = this.activity.get();
            if (activity == null)
            {
                return;
            }
            
            List<Place> dest = new ArrayList<Place>(128);
            
            Queue<ArrayList<Place>> logs = results;
            if (logs != null && !logs.isEmpty())
            {
                for (Collection<Place> nextBatch : logs)
                {
                    dest.addAll(nextBatch);
                }
            }
            
            int sortType = Application.getPreferences().getPlaceSort();
            
            ArrayList<Place> placesMasterList = activity.placesMasterList;
            if (increasingDistance)
            {
                activity.sort(dest, sortType);
            }
            
            // The activity's current places come first, so Utils.removeDuplicates sees them before
            // the new ones.
            ArrayList<Place> all = new ArrayList<Place>(dest.size() + (placesMasterList != null ? placesMasterList.size() : 0));
            if (placesMasterList != null)
            {
                all.addAll(placesMasterList);
            }
            all.addAll(dest);
            
            dest = Utils.removeDuplicates(all, increasingDistance, sortType);
            
            if (!isCanceled)
            {
                activity.populateList(dest);
            }
            else
            {
                SmartLog.v(TAG, "Skipping population of canceled request: " + dest.size() + " places");
            }
            
            // A full cache hit would only write back what it just read.
            if (!fullCacheHit)
            {
                try
                {
                    cachePlaces(dest);
                }
                catch (Throwable e)
                {
                    SmartLog.e(TAG, e, "finalResultsProcessing; caching error: " + e);
                }
            }
        }
        
        /**
         * Writes the merged list in the JSON shape that processJsonResults reads back, with the
         * search radius stored alongside so a later run can tell whether the entry covers its
         * radius. An empty list writes nothing and leaves any older entry in place.
         */
        private void cachePlaces(List<Place> allPlaces) throws JSONException
        {
            final int max = allPlaces.size();
            if (!allPlaces.isEmpty())
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < max; i++)
                {
                    Place p = allPlaces.get(i);
                    JSONObject r = new JSONObject();
                    JSONArray types = new JSONArray();
                    // types holds a single element: the already cleaned type text of the place.
                    types.put(p.getType());
                    r.put("types", types);
                    
                    if (p.isSponsored)
                    {
                        r.put("sponsored", 1);
                    }
                    r.put("place_id", p.getId());
                    r.put("vicinity", p.getAddress());
                    r.put("icon", p.getIcon());
                    r.put("rating", p.getRating());
                    r.put("name", p.getName());
                    r.put("price_level", p.getPriceLevel());
                    if (!p.isUnknownOpeningTime())
                    {
                        JSONObject openingHours = new JSONObject();
                        openingHours.put("open_now", p.isOpenNow());
                        r.put("opening_hours", openingHours);
                    }
                    
                    JSONObject location = new JSONObject();
                    location.put("lat", p.getLat());
                    location.put("lng", p.getLon());
                    JSONObject geometry = new JSONObject();
                    geometry.put("location", location);
                    r.put("geometry", geometry);
                    jsonArray.put(r);
                }
                SmartLog.v(TAG, "saving places cache // radius=" + this.radius + " / " + this.cacheKey);
                // Everything is stored under the key computed in the constructor, which has no
                // radius in it; the radius travels as the third argument.
                getCache().set(cacheKey, jsonArray.toString(), this.radius);
            }
        }
    }
}
