/*
 * Decides whether the app runs as pro, keeps that decision encrypted in shared preferences, and
 * lets the user buy pro through one of four store billings. The constructor reads the licence key
 * and the stored state, then builds the billing back ends; each one gets its product ids from
 * remote config or from manifest meta-data. checkFreeBuild is the central step. It asks every
 * enabled billing for purchases and, at the same time, which billings can sell now, then updates
 * pro and proAvailable through setPro and setProAvailable, which notify listeners. Purchases,
 * activity and permission results, broadcasts and the hourly runnable all end by calling
 * checkFreeBuild, and checkInProgress keeps to one run at a time.
 */
package com.fennolia.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.promise.Callback;
import com.example.promise.Cancelable;
import com.example.promise.Deferred;
import com.example.promise.Promise;
import com.example.promise.Promises;
import com.example.promise.Transformer;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.d;
import com.initlib.InitLib;
import com.fennolia.lib.billing.AmazonBillingService;
import com.fennolia.lib.billing.AptoideBillingService;
import com.fennolia.lib.billing.Billing;
import com.fennolia.lib.billing.FortumoBilling;
import com.fennolia.lib.billing.InAppBilling;
import com.fennolia.lib.config.ProductConfig;
import com.fennolia.lib.config.PurchaseResult;
import com.fennolia.lib.crypto.AesCipher;
import com.fennolia.lib.util.BillingUtils;
import com.fennolia.lib.util.ByteStrings;
import com.fennolia.lib.util.ErrorReporter;
import com.fennolia.lib.util.Executors2;
import com.fennolia.lib.util.Logger;
import com.fennolia.lib.util.PackageChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"Convert2Diamond", "unchecked", "Convert2Lambda", "Anonymous2MethodRef", "StringBufferReplaceableByString"})
final class BillingManager {
    // Compared with the app's installer in findAvailableBillings; showDemoDialog also uses it as
    // the target package of the market intent.
    static final String PLAY_STORE_PACKAGE = ByteStrings.decode(new byte[]{});

    static final String PLAY_STORE_PACKAGE_LEGACY = ByteStrings.decode(new byte[]{});

    static final String AMAZON_STORE_PACKAGE = ByteStrings.decode(new byte[]{});

    // If this installer installed the app, findAvailableBillings resolves at once to an empty
    // list, so nothing is offered for sale.
    private static final String RESTRICTED_INSTALLER = ByteStrings.decode(new byte[]{});

    static final byte[] EMPTY_BYTES = {};

    final Context appContext;

    final Handler handler;

    final Logger logger;

    final String licenseKey;

    // Set directly only in the constructor; later changes go through setPro, which notifies
    // listeners and persists the value.
    boolean pro;

    // Whether a purchase can be offered. It becomes true only when checkFreeBuild finds no
    // purchase but at least one billing that can sell.
    boolean proAvailable;

    // Billings listed by showBillingSelection. The list is empty until checkFreeBuild replaces it
    // with the sorted list of available billings.
    List<Billing> selectableBillings;

    Cancelable pendingTask;

    // Used only to post listener notifications. Like handler, it binds to the looper of the thread
    // that runs the constructor.
    private final Handler listenerHandler;

    final List<EventListener> proListeners = new ArrayList<>();

    final SharedPreferences prefs;

    private final InitLib initLib;

    // Keeps checkFreeBuild runs from overlapping. It is set before the store queries start and
    // cleared in both callbacks of the final settleAll.
    private boolean checkInProgress;

    // Holds all four billings. getEnabledBillings filters this list again on each call, so a
    // change to the enabled set needs no rebuild.
    private final List<Billing> billings;

    BillingManager(Context context) {
        BillingUtils.init();
        appContext = context.getApplicationContext();
        initLib = InitLib.getInstance(context.getApplicationContext());
        logger = new Logger("FennoLia", context);
        selectableBillings = new ArrayList<>();
        // new Handler() with no argument takes the current thread's looper, so the constructor
        // must run on a thread that has one.
        handler = new Handler();
        listenerHandler = new Handler();
        prefs = context.getSharedPreferences("FennoLiaSharedPreferences", 0);
        // readLicenseKey throws IllegalStateException when the key is missing, so the manager
        // cannot be built without that meta-data entry.
        licenseKey = readLicenseKey();
        // A stored pro flag or a demo package counts as pro, but the lock written by
        // handleUnlicensed overrides both.
        pro = (readPersistedPro() || isDemoPackage()) && !isProLocked();

        // consumeReceiver is a field initialiser, and field initialisers run before the
        // constructor body, so it is already set here.
        context.registerReceiver(consumeReceiver, new IntentFilter("FennoLia.CONSUME_PRO_ACTION"));

        // Display order does not come from this list, because checkFreeBuild sorts the selectable
        // billings by its own fixed order.
        List<Billing> list = new ArrayList<>();
        list.add(new InAppBilling(context, loadSkus(InAppBilling.name), licenseKey));
        list.add(new AmazonBillingService(context, loadSkus(AmazonBillingService.name)));
        list.add(new AptoideBillingService(context, loadSkus(AptoideBillingService.name)));
        list.add(new FortumoBilling(context, loadSmsProducts()));

        billings = Collections.unmodifiableList(list);
    }

    // Returns the product ids for one billing. It reads the config array under the billing's name
    // first, then the comma-separated manifest entry, which is the same for every billing, and
    // otherwise returns an empty config. Each failure is logged and falls through to the next
    // source.
    private ProductConfig loadSkus(String billingName) {
        try {
            JSONObject root = initLib.getConfig().optJSONObject("");
            if (root != null) {
                JSONArray array = root.optJSONArray(billingName);
                if (array != null) {
                    String[] skus = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        skus[i] = array.getString(i);
                    }
                    return new ProductConfig(skus);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }

        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The NullPointerException that
            // follows is caught below and leads to the empty config.
            Bundle meta = ai.metaData;
            if (meta.containsKey("com.fennolia.sku")) {
                // For example, "a,b" gives two ids. Spaces are not trimmed, so "a, b" gives "a"
                // and " b".
                String[] skus = meta.getString("com.fennolia.sku").split(",");
                return new ProductConfig(skus);
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return new ProductConfig();
    }

    // Keeps the input order of billings. enabled only decides membership, and a name in it that
    // matches no billing is ignored.
    private static List<Billing> filterBillings(List<Billing> billings, List<String> enabled) {
        List<Billing> result = new ArrayList<>();
        for (Billing billing : billings) {
            if (enabled.contains(billing.getName())) {
                result.add(billing);
            }
        }
        return result;
    }

    // Takes a raw List and casts each element to Billing, so callers must pass only Billing
    // instances.
    private static boolean containsBilling(List billings, String name) {
        for (Billing billing : (List<Billing>) billings) {
            if (billing.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static List<Billing> selectBillings(List<Billing> billings, String... names) {
        return filterBillings(billings, Arrays.asList(names));
    }

    // Turns every failure, including a missing key, into IllegalStateException, so construction
    // fails rather than running without a key.
    private String readLicenseKey() {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta.containsKey("com.fennolia.license.key")) {
                return meta.getString("com.fennolia.license.key");
            }
            // This exception is caught just below and replaced by the more general message.
            throw new IllegalStateException("A license key is not provided.");
        } catch (Exception e) {
            logger.error(e);
            throw new IllegalStateException("Exception during extracting a license key.");
        }
    }

    // Stores the pro flag synchronously.
    static void persistProNow(BillingManager manager) {
        try {
            // The key is getDeviceId, so the stored value can be read back only while that
            // derivation gives the same result.
            String value = AesCipher.encrypt(manager.getDeviceId(), "");
            manager.prefs.edit().putString("", value).commit();
        } catch (Exception e) {
            // On failure the error is only logged and reported, and nothing is written.
            manager.logger.error(e);
            ErrorReporter.report(e);
        }
    }

    // Picks the billings to consult: the names in the config array enabled_billings when it is
    // present, otherwise only InAppBilling. Each call returns a new list.
    private List<Billing> getEnabledBillings() {
        try {
            List<Billing> available = new ArrayList<Billing>(billings);
            JSONArray json = initLib.getConfig().optJSONArray("enabled_billings");
            if (json != null) {
                try {
                    List<String> enabled = new ArrayList<String>();
                    for (int i = 0; i < json.length(); i++) {
                        enabled.add(json.getString(i));
                    }
                    logger.debug("Enabled billings from config: " + enabled.toString());
                    return filterBillings(available, enabled);
                } catch (Exception e) {
                    logger.error("Failed to read disabled billings from the config.", e);
                    ErrorReporter.report(e);
                    // A bad entry in the config array falls back to all four billings, not to the
                    // InAppBilling-only default.
                    return available;
                }
            }
            return selectBillings(available, InAppBilling.name);
        } catch (Exception e) {
            logger.error("Failed to load meta-data", e);
            ErrorReporter.report(e);
            // An empty list makes checkFreeBuild stop early and makes the result handlers return
            // false.
            return new ArrayList<Billing>();
        }
    }

    // Uses the same two sources as loadSkus, but for SMS products. Config objects supply
    // product_name, service_id and in_app_secret; the manifest entry supplies the same three
    // values in triples.
    private PurchaseResult loadSmsProducts() {
        try {
            JSONObject root = initLib.getConfig().optJSONObject("");
            if (root != null) {
                JSONArray array = root.optJSONArray(FortumoBilling.providerName);
                if (array != null) {
                    PurchaseResult.SmsProduct[] products = new PurchaseResult.SmsProduct[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject product = array.getJSONObject(i);
                        // getString throws when a field is missing, which drops the whole config
                        // array and moves on to the manifest.
                        String name = product.getString("product_name");
                        String id = product.getString("service_id");
                        String secret = product.getString("in_app_secret");
                        products[i] = new PurchaseResult.SmsProduct(name, id, secret);
                    }
                    return new PurchaseResult(products);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }

        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta.containsKey("com.fennolia.sku.sms")) {
                String[] skusAndServices = meta.getString("com.fennolia.sku.sms").split(",");
                // Entries come in triples: product name, service id, in-app secret.
                int smsProductsLength = skusAndServices.length / 3;
                // Integer division drops leftover values: seven values give two products, and the
                // seventh is ignored.
                PurchaseResult.SmsProduct[] products = new PurchaseResult.SmsProduct[smsProductsLength];
                for (int i = 0, j = 0; i < smsProductsLength; i++, j += 3) {
                    products[i] = new PurchaseResult.SmsProduct(
                            skusAndServices[j],
                            skusAndServices[j + 1],
                            skusAndServices[j + 2]
                    );
                }
                return new PurchaseResult(products);
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return new PurchaseResult();
    }

    // Resolves to the billings that can sell pro right now, after the installer preferences below
    // are applied.
    private Promise<List<Billing>> findAvailableBillings() {
        logger.debug("findBillingsForPurchase");
        if (PackageChecker.isInstalledFrom(appContext, RESTRICTED_INSTALLER)) {
            return Promises.immediateSuccess(Collections.<Billing>emptyList());
        }

        final List<Billing> enabled = getEnabledBillings();

        List<Promise<Boolean>> promises = new ArrayList<Promise<Boolean>>();
        for (final Billing b : enabled) {
            final Deferred<Boolean> deferred = new Deferred<Boolean>();
            // A failure here becomes false, so a broken billing counts as unavailable instead of
            // failing the whole lookup.
            b.isAvailable().addCallback(new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    logger.debug("" + b.getName() + " available = " + result);
                    deferred.setResult(result);
                }

                @Override
                public void onFailure(Exception e) {
                    logger.error(e);
                    deferred.setResult(false);
                }
            });
            promises.add(deferred.promise);
        }

        // The loop pairs available.get(i) with enabled.get(i), so it relies on allAsList keeping
        // the input order.
        return Promises.allAsList(promises).transform(new Transformer<List<Boolean>, List<Billing>>() {
            @Override
            public List<Billing> apply(List<Boolean> available) {
                List<Billing> purchasable = new ArrayList<Billing>();
                for (int i = 0; i < enabled.size(); i++) {
                    //noinspection ConstantConditions
                    if (available.get(i)) {
                        purchasable.add(enabled.get(i));
                    }
                }
                return purchasable;
            }
        }, Executors2.executor()).transform(new Transformer<List<Billing>, List<Billing>>() {
            @Override
            public List<Billing> apply(List<Billing> available) {
                // An app installed from Google Play with InAppBilling available offers only that
                // billing, and Amazon works the same way. Otherwise every available billing is
                // shown; for example, a sideloaded app with Aptoide and Fortumo available gets
                // both.
                boolean isPlayStore = PackageChecker.isInstalledFrom(appContext, PLAY_STORE_PACKAGE) ||
                        PackageChecker.isInstalledFrom(appContext, PLAY_STORE_PACKAGE_LEGACY);
                if (isPlayStore && containsBilling(available, InAppBilling.name)) {
                    logger.debug("The app is installed from Google Play and it's available.");
                    return selectBillings(available, InAppBilling.name);
                }

                if (PackageChecker.isInstalledFrom(appContext, AMAZON_STORE_PACKAGE) && containsBilling(available, AmazonBillingService.name)) {
                    logger.debug("The app is installed from Amazon Store and it's available.");
                    return selectBillings(available, AmazonBillingService.name);
                }
                logger.debug("Show all available billings.");
                return available;
            }
        });
    }

    // Decrypts the stored entry with getDeviceId and checks how it ends. A missing entry or a
    // failed decryption leaves value at its initial default.
    private boolean readPersistedPro() {
        String value = "";
        try {
            if (prefs.contains("")) {
                value = prefs.getString("", "");
                value = AesCipher.decrypt(getDeviceId(), value);
            }
        } catch (Exception e) {
            logger.error(e);
            ErrorReporter.report(e);
        }

        return endsWithMarker(value, "");
    }

    // A blank marker (hidden in this tree) matches nothing, so nothing stored reads as pro.
    private static boolean endsWithMarker(String value, String marker) {
        return !marker.isEmpty() && value.endsWith(marker);
    }

    // apply() writes in the background, but the in-memory preferences change at once, so a
    // readPersistedPro that follows already sees the removal.
    private void clearPersistedPro() {
        try {
            prefs.edit().remove("").apply();
        } catch (Exception e) {
            logger.error(e);
            ErrorReporter.report(e);
        }
    }

    // Derives the key for the stored flags. It runs CRC32 over the first signing certificate, then
    // over the bytes of the Settings.Secure.ANDROID_ID constant, and prints the result as an
    // unsigned decimal. If the package lookup fails, only the second part is hashed, which gives a
    // different key. Changing this derivation makes every stored flag and lock unreadable.
    final String getDeviceId() {
        CRC32 crc32 = new CRC32();
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            if (signatures.length != 0) {
                crc32.update(signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.error(e);
            ErrorReporter.report(e);
        }

        crc32.update(Settings.Secure.ANDROID_ID.getBytes());
        return Long.toString(crc32.getValue());
    }

    // Builds and shows a dialog, so it must run on the UI thread. purchasePro's failure path posts
    // it to the main looper for that reason.
    final void showBillingSelection(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(R.layout.dialog_select_billing);

        // The dialog is shown before findViewById because its views exist only once the dialog has
        // been shown.
        final AlertDialog dialog = builder.show();
        ViewGroup itemsContainer = (ViewGroup) dialog.findViewById(R.id.items_container);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (final Billing billing : selectableBillings) {
            View item = inflater.inflate(R.layout.dialog_select_billing_item, itemsContainer, false);
            ImageView icon = (ImageView) item.findViewById(R.id.billing_icon);
            TextView name = (TextView) item.findViewById(R.id.billing_name);

            // Each known name gets its own icon and title; a billing with any other name keeps the
            // item layout's defaults.
            if (billing.getName().equals(InAppBilling.name)) {
                icon.setImageResource(R.drawable.ic_google_play);
                name.setText(R.string.google_play_title);
            }

            if (billing.getName().equals(AmazonBillingService.name)) {
                icon.setImageResource(R.drawable.ic_amazon);
                name.setText(R.string.amazon_title);
            }

            if (billing.getName().equals(AptoideBillingService.name)) {
                icon.setImageResource(R.drawable.ic_aptoide);
                name.setText(R.string.aptoide_title);
            }

            if (billing.getName().equals(FortumoBilling.providerName)) {
                icon.setImageResource(R.drawable.ic_fortumo);
                name.setText(R.string.fortumo_title);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog before starting the purchase, so the store's own screen
                    // is not left under a stale dialog.
                    dialog.dismiss();
                    purchasePro(activity, billing);
                }
            });
            itemsContainer.addView(item);
        }

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Buys one SKU from the given billing and rechecks pro afterwards, whether the purchase
    // succeeds or fails.
    final void purchasePro(final Activity activity, final Billing billing) {
        logger.debug("purchasePro billing = " + billing.getName());

        Set<Billing.Sku> set = billing.getSkus();
        List<Billing.Sku> list = new ArrayList<>(set);
        // With no SKUs configured for this billing, the user sees the option-unavailable dialog
        // instead.
        if (list.isEmpty()) {
            showOptionUnavailable(activity);
            return;
        }

        // Picks one SKU by a checksum.
        CRC32 crc32 = new CRC32();
        crc32.update(Settings.Secure.ANDROID_ID.getBytes());

        // A CRC32 value lies between 0 and 2^32-1, so the remainder is always a valid index. For
        // example, a value of 10 with three SKUs picks index 1, and the set's iteration order
        // decides which SKU that is.
        final Billing.Sku sku = list.get((int) (crc32.getValue() % set.size()));

        billing.purchase(activity, sku).addCallback(new Callback<Billing.PurchaseResult>() {
            @Override
            public void onSuccess(Billing.PurchaseResult result) {
                logger.debug(billing.getName() + " purchasePro result = " + result);
                try {
                    // Purchase analytics is called by reflection, so the code also runs without
                    // that library on the classpath; any reflection failure is ignored.
                    Class purchaseEventClazz = Class.forName("com.crashlytics.android.answers.PurchaseEvent");
                    Object purchaseEvent = purchaseEventClazz.newInstance();
                    Object purchaseEventResult = purchaseEventClazz.getMethod("putItemId", String.class).invoke(purchaseEvent, result.sku.id);
                    purchaseEventResult = purchaseEventClazz.getMethod("putSuccess", boolean.class).invoke(purchaseEventResult, result.success);

                    Class<?> answersClazz = Class.forName("com.crashlytics.android.answers.Answers");
                    Object answers = answersClazz.getMethod("getInstance").invoke(null);
                    answersClazz.getMethod("logPurchase", purchaseEventClazz).invoke(answers, purchaseEventResult);
                } catch (Exception ignore) {
                }

                if (result.success) {
                    // Reports the price fields of the chosen SKU rather than values taken from the
                    // result.
                    initLib.reportSuccessfulIap(sku.id, sku.priceCurrencyCode, sku.priceMicros);
                }

                checkFreeBuild();
            }

            @Override
            public void onFailure(Exception e) {
                logger.error(billing.getName() + " purchasePro error.", e);
                ErrorReporter.report(e);
                // This callback runs on Executors2.executor(), so showing the selection dialog
                // again is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showBillingSelection(activity);
                    }
                });
                checkFreeBuild();
            }
        }, Executors2.executor());
    }

    // Changes pro, notifies listeners only when the value actually changes, and persists it: false
    // removes the entry, and true writes it with apply().
    final void setPro(boolean isPro) {
        logger.debug("" + isPro);
        boolean notify = pro != isPro;
        pro = isPro;

        if (notify) {
            // Listeners run later on listenerHandler's thread and see the list as it is at that
            // moment.
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : proListeners) {
                        listener.onProStatusChanged();
                    }
                }
            });
        }

        if (!pro) {
            clearPersistedPro();
            return;
        }
        try {
            String value = "";
            value = AesCipher.encrypt(getDeviceId(), value);
            prefs.edit().putString("", value).apply();
        } catch (Exception e) {
            logger.error(e);
            ErrorReporter.report(e);
        }
    }



    // Checks whether the package name ends with the demo marker. Demo packages skip activity and
    // permission result handling, checkReceiver and the hourly check.
    final boolean isDemoPackage() {
        return endsWithMarker(appContext.getPackageName(), "");
    }

    // Offers the result to each enabled billing in order, stops at the first that claims it, and
    // then rechecks pro. Returns false for demo packages, when no billing claims it, or when an
    // exception occurs.
    final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("handleOnActivityResult " +
                "requestCode = " + requestCode + ", " +
                "resultCode = " + resultCode + ", " +
                "data = " + data);
        if (isDemoPackage()) return false;
        try {
            List<Billing> billings = getEnabledBillings();
            for (Billing b : billings) {
                if (b.onActivityResult(requestCode, resultCode, data)) {
                    checkFreeBuild();
                    return true;
                }
            }
        } catch (Exception t) {
            ErrorReporter.report(t);
        }
        return false;
    }

    // Dispatches like handleActivityResult. permissions is only logged; billings receive only
    // requestCode and grantResults.
    final boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logger.debug("handleOnRequestPermissionsResult " +
                "requestCode = " + requestCode + ", " +
                "permissions = " + Arrays.toString(permissions) + ", " +
                "grantResults = " + Arrays.toString(grantResults));
        if (isDemoPackage()) return false;
        try {
            List<Billing> billings = getEnabledBillings();
            for (Billing b : billings) {
                if (b.onRequestPermissionsResult(requestCode, grantResults)) {
                    checkFreeBuild();
                    return true;
                }
            }
        } catch (Exception t) {
            ErrorReporter.report(t);
        }
        return false;
    }

    final void checkFreeBuild() {
        logger.debug("checkFreeBuild");

        // A stored flag skips the store queries entirely and also withdraws the purchase offer.
        if (readPersistedPro()) {
            logger.debug("Persisted pro value is true.");
            setPro(true);
            setProAvailable(false);
            return;
        }
        logger.debug("Persisted pro value is false.");

        final List<Billing> enabled = getEnabledBillings();

        // Returns before checkInProgress is set, so no stale flag can block later checks.
        if (enabled.isEmpty()) {
            logger.warn("There are no enabled billings.");
            return;
        }

        // A call made while a check is running is dropped, not queued, so only a later trigger
        // picks up any newer state.
        if (checkInProgress) {
            logger.warn("Check free build is already in progress.");
            return;
        }
        checkInProgress = true;

        List<Promise<Set<String>>> promises = new ArrayList<Promise<Set<String>>>();
        for (final Billing billing : enabled) {
            final Deferred<Set<String>> promise = new Deferred<Set<String>>();
            billing.getPurchasedSkus().addCallback(new Callback<Set<String>>() {
                @Override
                public void onSuccess(Set<String> result) {
                    logger.debug("Purchases from " + billing.getName() + ": " + result);
                    promise.setResult(result);
                }

                @Override
                public void onFailure(Exception e) {
                    logger.error(e);
                    // A failure becomes an empty set, so one broken billing cannot fail the whole
                    // check; it only counts as having no purchases.
                    promise.setResult(Collections.<String>emptySet());
                }
            }, Executors2.executor());
            promises.add(promise.promise);
        }

        // settleAll waits for both the purchase query and findAvailableBillings. The callback
        // reads them as index 0 and index 1, in that order.
        Promises.settleAll(Promises.allAsList(promises).transform(new Transformer<List<Set<String>>, Boolean>() {
            @Override
            public Boolean apply(List<Set<String>> list) {
                // Any billing that reports at least one purchased SKU makes the build pro; for
                // example, [{}, {"x"}] gives true.
                for (Set<String> set : list) {
                    if (!set.isEmpty()) {
                        return true;
                    }
                }
                return false;
            }
        }), findAvailableBillings()).addCallback(new Callback<List<Promises.Settled>>() {
            @Override
            public void onSuccess(List<Promises.Settled> array) {
                checkInProgress = false;
                boolean isPro = (Boolean) array.get(0).value;
                List<Billing> billings = (List<Billing>) array.get(1).value;
                for (Billing billing : billings) {
                    logger.debug(billing.getName() + ", pro purchased = " + isPro);
                }
                if (isPro) {
                    setPro(true);
                    setProAvailable(false);
                } else if (!billings.isEmpty()) {
                    // Keeps the list from findAvailableBillings and sorts it in place, so later
                    // dialogs show it in that order.
                    selectableBillings = billings;

                    final String[] sorted = new String[]{InAppBilling.name, AmazonBillingService.name,
                            AptoideBillingService.name, FortumoBilling.providerName};
                    Collections.sort(selectableBillings, new Comparator<Billing>() {
                        @Override
                        public int compare(Billing b1, Billing b2) {
                            // Sorts by position in sorted: Google Play 0, Amazon 1, Aptoide 2,
                            // Fortumo 3. A name that is not listed gets -1 and sorts first.
                            return Arrays.asList(sorted).indexOf(b1.getName()) - Arrays.asList(sorted).indexOf(b2.getName());
                        }
                    });
                    setPro(false);
                    setProAvailable(true);
                } else {
                    setPro(false);
                    setProAvailable(false);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Clears the guard so later triggers can run a new check after the failure.
                checkInProgress = false;
                logger.error(e);
                ErrorReporter.report(e);
            }
        }, Executors2.executor());
    }

    // Tells the user that pro can't be bought this way now.
    final void showOptionUnavailable(final Activity activity) {
        // Posts through handler so that callers on a background thread can still show the dialog.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                (new AlertDialog.Builder(activity)).setTitle(R.string.dialog_option_unavailable).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    // The licence check of the demo build: a licensed build is pro, an unlicensed one is locked and
    // shows the demo dialog.
    final void checkLicense(final Activity activity) {
        final d licenseManager = new d(appContext, licenseKey);
        // The callbacks reduce the outcome to two values: 256 for allowed and 561 for everything
        // else. A dontAllow with reason 291 counts as allowed.
        final Deferred<Integer> deferred = new Deferred<Integer>();
        licenseManager.a(new LicenseCheckerCallback() {
            @Override
            public final void allow(int reason) {
                logger.debug("LicenseCheckerCallback.allow, reason = " + reason);
                licenseManager.a();
                deferred.setResult(Integer.valueOf(256));
            }

            @Override
            public final void dontAllow(int reason) {
                logger.debug("LicenseCheckerCallback.dontAllow, reason = " + reason);
                licenseManager.a();
                if (reason == 291) {
                    deferred.setResult(Integer.valueOf(256));
                } else {
                    deferred.setResult(Integer.valueOf(561));
                }
            }

            @Override
            public final void applicationError(int errorCode) {
                logger.debug("LicenseCheckerCallback.applicationError, errorCode = " + errorCode);
                licenseManager.a();
                deferred.setResult(Integer.valueOf(561));
            }
        });
        pendingTask = deferred.promise.transform(new Transformer<Integer, Integer>() {
            @Override
            public final Integer apply(Integer result) {
                // Any result other than 256 writes the lock before the callback runs, so later
                // constructions see isProLocked as true.
                if (result != 256) {
                    BillingManager.handleUnlicensed(BillingManager.this);
                }
                return result;
            }
        }).addCallback(new Callback<Integer>() {
            @Override
            public final void onFailure(Exception ex) {
                // An exception anywhere in the chain leaves the app pro and offers nothing for
                // sale.
                logger.error(ex);
                logger.debug("The app is a pro build due to an exception when checking pro status.");
                setPro(true);
                setProAvailable(false);
            }

            @Override
            public final void onSuccess(Integer result) {
                if (result == 256) {
                    logger.debug("The app is a licensed pro build.");
                    setPro(true);
                    setProAvailable(false);
                } else {
                    logger.warn("The app is not a licensed pro build.");
                    setPro(false);
                    setProAvailable(false);
                    showDemoDialog(activity);
                }
            }
        }, Executors2.executor());
    }

    // Offers to continue with the demo or to open the app's store listing.
    final void showDemoDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(R.layout.dialog_demo_app);

        final AlertDialog dialog = builder.show();
        TextView text = (TextView) dialog.findViewById(R.id.message);
        text.setText(activity.getString(R.string.dialog_demo_app_text, activity.getString(R.string.app_name)));

        dialog.findViewById(R.id.continue_using).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.open_google_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = activity.getPackageName();
                // Tries the store app's market URI first and falls back to the web URL when no
                // activity can handle it.
                Uri marketUri = Uri.parse("market://details?id=" + packageName + "&utm_source=demobuild");
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                intent.setPackage(PLAY_STORE_PACKAGE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    activity.startActivity(intent);
                    dialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    logger.error(e);
                    Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&utm_source=demobuild");
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                    dialog.dismiss();
                }
            }
        });
    }

    // Notifies listeners the same way setPro does, but stores nothing, so proAvailable is rebuilt
    // by each check.
    final void setProAvailable(boolean proAvailable) {
        logger.debug("setProAvailable proAvailable = " + proAvailable);
        boolean notify = this.proAvailable != proAvailable;
        this.proAvailable = proAvailable;

        if (notify) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : proListeners) {
                        listener.onProAvailabilityChanged();
                    }
                }
            });
        }
    }

    // Triggers checkFreeBuild on every broadcast it receives, except in demo packages; registering
    // it is left to the code that uses this field.
    final BroadcastReceiver checkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isDemoPackage()) {
                checkFreeBuild();
            }
        }
    };

    // Reads the lock written by handleUnlicensed and decrypts it as readPersistedPro does. In the
    // constructor the lock overrides both the stored flag and the demo marker.
    final boolean isProLocked() {
        String value = "";
        try {
            if (prefs.contains("")) {
                value = prefs.getString("", "");
                value = AesCipher.decrypt(getDeviceId(), value);
            }
        } catch (Exception e) {
            logger.error(e);
            ErrorReporter.report(e);
        }

        return endsWithMarker(value, "");
    }

    // Writes the lock that isProLocked reads.
    static void handleUnlicensed(BillingManager manager) {
        try {
            // commit() puts the lock on disk before checkLicense's success callback runs.
            String value = AesCipher.encrypt(manager.getDeviceId(), "");
            manager.prefs.edit().putString("", value).commit();
        } catch (Exception e) {
            manager.logger.error(e);
            ErrorReporter.report(e);
        }
    }

    // Removes pro when a CONSUME_PRO_ACTION broadcast names this app's package in its package
    // extra.
    private final BroadcastReceiver consumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("package");
            logger.debug("Consume pro action for package '" + packageName + "'");
            // A missing extra reads as null, which never equals the package name, so such a
            // broadcast is ignored.
            if (!context.getPackageName().equals(packageName)) {
                logger.debug("App's package '" + context.getPackageName() +
                        "' doesn't match to action's package '" + packageName + "'");
                return;
            }

            for (Billing b : getEnabledBillings()) {
                // Each enabled billing is disposed, the stored flag is cleared, and then
                // checkFreeBuild queries the billings again.
                b.dispose();
            }
            clearPersistedPro();
            checkFreeBuild();
            logger.debug("Pro consumed.");
        }
    };

    int counter;

    // Re-checks once an hour unless this is a demo package.
    final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            if (!isDemoPackage()) {
                checkFreeBuild();
                // Reposts itself only after a check, 3,600,000 ms later, so the chain stops once
                // isDemoPackage is true. Posting the runnable twice starts two chains.
                handler.postDelayed(this, 60 * 60 * 1000);
            }
        }
    };
}
