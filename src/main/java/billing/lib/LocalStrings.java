/*
 * Looks up localized interface text and density-specific images, reading each file first from a
 * zip bundle in the app's files directory and otherwise from the classpath. getString compares the
 * device locale with the last one seen. On a change it rebuilds an ordered list of existing
 * strings.xml files: country-specific, then language-only, then English. It then scans those files
 * with an XML pull parser and caches each hit, falling back to built-in English text. loadDrawable
 * walks density folders from the display's density downward, decodes the first PNG found and
 * caches the result. All of this state lives in static fields shared by every call.
 */
package billing.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalStrings {

	/**
	 * Locale for which stringCache and bundlePaths were last built; null forces getString to
	 * rebuild both on its next call.
	 */
	private static Locale currentLocale;
	/**
	 * Starts with a single separator character, which openBundleEntry strips to form zip entry
	 * names.
	 */
	private static String resourceDir = File.separator + "fortumo_res" + File.separator;
	/**
	 * Maps image name to Drawable. WeakHashMap keys are held weakly, so an entry can drop out once
	 * the name string is no longer referenced elsewhere, and the image is then decoded again.
	 */
	private static WeakHashMap drawableCache = new WeakHashMap();
	/**
	 * Maps string id to text found in a bundle file. It is filled only by findStringInXml and is
	 * cleared when the locale changes.
	 */
	private static WeakHashMap stringCache = new WeakHashMap();
	/**
	 * Ordered strings.xml paths that were found to exist for currentLocale, searched first to last
	 * by getString.
	 */
	private static List bundlePaths = new ArrayList();

	/**
	 * Scales dp by the display density and truncates toward zero, e.g. 10 dp at density 1.5 gives
	 * 15, and 10.5 dp gives 15 rather than 16.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Returns null when no PNG with this name exists in any candidate density folder. A null
	 * result is not cached, so the lookup is repeated on the next call.
	 */
	public static Drawable loadDrawable(Context context, String name) {

		Drawable drawable = (Drawable) drawableCache.get(name);
		if (drawable == null) {

			Bitmap bitmap = loadBitmap(context, name);
			if (bitmap == null) {
				return null;
			}

			byte[] chunk = bitmap.getNinePatchChunk();
			// A bitmap decoded from a nine-patch PNG carries a chunk describing its stretchable
			// areas; those become NinePatchDrawables with empty padding.
			if (NinePatch.isNinePatchChunk(chunk)) {
				drawable = new NinePatchDrawable(bitmap, chunk, new Rect(),
						null);

			} else {

				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				// Plain bitmaps get the display's density as target, so the drawable scales from
				// the bitmap's density when drawn.
				bitmapDrawable.setTargetDensity(metrics);

				drawable = bitmapDrawable;
			}

			drawableCache.put(name, drawable);
		}

		return drawable;
	}

	/**
	 * Takes the bundle name from the caller, unlike openBundleOrResource, which always uses the
	 * fixed bundle; resourceName must begin with a one-character separator for the zip lookup.
	 */
	public static InputStream openResource(Context context, String bundleName, String resourceName) {
		InputStream inputStream = openBundleEntry(context, bundleName, resourceName);
		if (inputStream == null) {
			return LocalStrings.class.getResourceAsStream(resourceName);
		} else {
			return inputStream;
		}
	}

	public static String getResourceDir() {
		return resourceDir;
	}

	/*
	 * %0% is replaced by parameters[0], %1% by parameters[1], and so on
	 */
	public static String getString(Context context, String id, String... parameters) {

		String message = null;
		// Comparing the locale on every call lets a configuration change take effect without any
		// explicit reset.
		Locale locale = getLocale(context);
		if (!locale.equals(currentLocale)) {
			stringCache.clear();
			currentLocale = locale;
			resolveBundlePaths(context, locale);
		}

		// A cache hit skips all file parsing. A miss parses each bundle path in order until one
		// defines the id, so more specific locales win.
		message = (String) stringCache.get(id);
		if (message == null) {
			for (String bundlePath : (List<String>) bundlePaths) {
				// Each path is reopened and parsed from the start for every uncached id.
				// findStringInXml closes the stream.
				InputStream inputStream = openBundleOrResource(context, bundlePath);
				message = findStringInXml(inputStream, id);
				if (message != null) {
					break;
				}
			}
		}

		// Only ids with no entry in any bundle file reach this chain. Fallback texts with %s are
		// not filled by this method; only %N% placeholders are.
		if (message == null) {
			ErrorReporter.debug("no bundled text found for " + id + ", using fallback");
			if (id.equals("yes")) {
				message = "Yes";
			} else if (id.equals("info")) {
				message = "Info";
			} else if (id.equals("no")) {
				message = "No";
			} else if (id.equals("ok")) {
				message = "OK";
			} else if (id.equals("pay")) {
				message = "Pay %s?";
			} else if (id.equals("pay_vat")) {
				message = "Pay %s +VAT (%s%%)?";
			} else if (id.equals("phone_bill")) {
				message = "The cost will be charged to your mobile phone bill.";
			} else if (id.equals("loading")) {
				message = "Please wait...";
			} else if (id.equals("terms_and_conditions")) {
				message = "Terms & Conditions";
			} else if (id.equals("processing1")) {
				message = "Initiating purchase.";
			} else if (id.equals("processing2")) {
				message = "Connecting to mobile operator.";
			} else if (id.equals("processing3")) {
				message = "Processing payment.";
			} else if (id.equals("accept_and_buy")) {
				message = "Accept & Buy";
			} else if (id.equals("buy")) {
				message = "Buy";
			} else if (id.equals("cancel")) {
				message = "Cancel";
			} else if (id.equals("accept")) {
				message = "Accept";
			} else if (id.equals("fetching_fail_generic")) {
				message = "Sorry. Could not load payment details. Please check your wifi or mobile data connection and try again. ";
			} else if (id.equals("fetching_fail_no_data")) {
				message = "To load the payment information, wifi or mobile data connection is needed.";
			} else if (id.equals("fetching_fail_unsupported_country")) {
				message = "Your country is currently unsupported.";
			} else if (id.equals("fetching_fail_unknown_simop")) {
				message = "Sorry, could not detect your mobile operator.";
			} else if (id.equals("fetching_fail_unsupported_network")) {
				message = "Your network is currently unsupported.";
			} else if (id.equals("fetching_fail_no_sim")) {
				message = "Mobile payments can not be made without a SIM card.";
			} else if (id.equals("fetching_fail_airplane_mode_enabled")) {
				message = "Mobile payments are unavailable in Airplane mode.";
			} else if (id.equals("fetching_fail_no_network")) {
				message = "Mobile network is unavailable, device probably out of operator coverage area.";
			} else if (id.equals("payment_success")) {
				message = "You have been charged %s";
			} else if (id.equals("nonconsumable_already_purchased")) {
				message = "You have already purchased this product";
			} else if (id.equals("payment_success_product")) {
				message = "You have been charged %s for %s";
			} else if (id.equals("payment_failed")) {
				message = "We were unable to complete the purchase. This may be caused by failed connectivity to operator's billing system. Also, you may have exceeded your spend limit. " +
						" Please check if you have active wifi or mobile data connection and try again later.";
			} else if (id.equals("payment_pending")) {
				message = "We were unable to complete the purchase. This may be caused by failed connectivity to operator's billing system. Please check if you have active wifi or mobile data connection and try again later. " +
						"If you receive a \"purchase complete\" SMS later but do not see purchased items in the application, contact us at support.example";
			} else if (id.equals("confirm")) {
				message = "Confirm";
			} else if (id.equals("back")) {
				message = "Back";
			} else if (id.equals("powered_by")) {
				message = "Powered by";
			} else if (id.equals("cc_card_title")) {
				message = "Add New Credit Card";
			} else if (id.equals("cc_card_cvv")) {
				message = "3 or 4 Digit Security Code";
			} else if (id.equals("cc_card_expires")) {
				message = "Expires MM / YY";
			} else if (id.equals("cc_card_name")) {
				message = "Card Holder's Name";
			} else if (id.equals("cc_card_state")) {
				message = "Choose State";
			} else if (id.equals("cc_card_state_na")) {
				message = "Not in America";
			} else if (id.equals("cc_card_city")) {
				message = "City";
			} else if (id.equals("cc_card_address")) {
				message = "Address";
			} else if (id.equals("cc_card_number")) {
				message = "Credit Card Number";
			} else if (id.equals("cc_card_zip")) {
				message = "Billing ZIP";
			} else if (id.equals("cc_error_card_length")) {
				message = "Credit card number needs to be 16 characters long";
			} else if (id.equals("cc_error_cvv_length")) {
				message = "Security code needs to be 3 or 4 characters long";
			} else if (id.equals("cc_error_expires_length")) {
				message = "Expiration date is MM/YY";
			} else if (id.equals("cc_error_expires_past")) {
				message = "Expiration date can't be in the past";
			} else if (id.equals("cc_error_password_format")) {
				message = "The password must be at least 6 characters long";
			} else if (id.equals("cc_error_password_mismatch")) {
				message = "The passwords don't match";
			} else if (id.equals("cc_error_regex_format")) {
				message = "The field has invalid format";
			} else if (id.equals("cc_error_required")) {
				message = "The field cannot be left empty";
			} else if (id.equals("cc_help")) {
				message = "Help";
			} else if (id.equals("cc_email")) {
				message = "E-Mail";
			} else if (id.equals("cc_password_confirm_action")) {
				message = "Confirm";
			} else if (id.equals("cc_password_confirm_title")) {
				message = "In-App Payments Account Password";
			} else if (id.equals("cc_password_recover_action")) {
				message = "Send";
			} else if (id.equals("cc_password_recover_title")) {
				message = "Recover Your Password";
			} else if (id.equals("cc_login")) {
				message = "Already have an account?";
			} else if (id.equals("cc_login_title")) {
				message = "Log In";
			} else if (id.equals("cc_new_account_title")) {
				message = "Setup Your In-App Payments Account";
			} else if (id.equals("cc_new_account_hint")) {
				message = "For your next in-app purchases, you won't need to enter your credit card information again (only password!) and you will be e-mailed a receipt of every purchase.";
			} else if (id.equals("cc_option_change_card")) {
				message = "Change Credit Card";
			} else if (id.equals("cc_option_change_account")) {
				message = "Change Account";
			} else if (id.equals("cc_option_create_account")) {
				message = "Create New Account";
			} else if (id.equals("cc_password")) {
				message = "Password";
			} else if (id.equals("cc_password_forgot")) {
				message = "Forgot your password?";
			} else if (id.equals("cc_password_repeat")) {
				message = "Re-enter Password";
			} else if (id.equals("cc_pay_title")) {
				message = "Pay %0%?";
			} else if (id.equals("cc_pay")) {
				message = "The cost will be added to your credit card ending with %0%.";
			} else if (id.equals("cc_pay_detail")) {
				message = "The cost will be added to your <b>%1% ****%0%</b>";
			} else if (id.equals("cc_pay_new")) {
				message = "The cost will be added to your credit card";
			} else if (id.equals("cc_pay_change")) {
				message = "Change?";
			} else if (id.equals("cc_pay_done_action")) {
				message = "OK";
			} else if (id.equals("cc_pay_done_title")) {
				message = "Thank you for your purchase";
			} else if (id.equals("cc_unknown_error")) {
				message = "Unknown error";
			} else if (id.equals("cc_connection_error")) {
				message = "Sorry, we could not load the payment data. Make sure you have data or wifi connection and try again.";
			} else if (id.equals("cc_powered_by")) {
				message = "In-app payments powered by";
			} else if (id.equals("cc_verify_ccv_title")) {
				message = "Please confirm your security code";
			} else if (id.equals("cc_verify_ccv")) {
				message = "3 or 4 Digit Security Code";
			} else if (id.equals("cc_verify_ccv_confirm_action")) {
				message = "Accept & Buy";
			} else if (id.equals("wrap_continue")) {
				message = "Continue playing %s for free (%s trial(s) left).";
			} else if (id.equals("wrap_continue_time")) {
				message = "Continue using %s for free (%s left).";
			} else if (id.equals("wrap_continue_minutes")) {
				message = "Continue playing %s for free (%s minutes left).";
			} else if (id.equals("purchase_full")) {
				message = "Purchase the full version of %s.";
			} else if (id.equals("no_trials_left")) {
				message = "You have no trials left.";
			} else if (id.equals("go_to_app")) {
				message = "Go to app";
			} else if (id.equals("subscribe")) {
				message = "Subscribe";
			} else if (id.equals("phone_bill_subs")) {
				message = "This is a %0% subscription. The cost will be charged to your mobile phone bill.";
			} else if (id.equals("sub_day")) {
				message = "daily";
			} else if (id.equals("sub_week")) {
				message = "weekly";
			} else if (id.equals("sub_month")) {
				message = "monthly";
			} else if (id.equals("sub_quarter")) {
				message = "quarterly";
			} else if (id.equals("sub_year")) {
				message = "yearly";
			} else if (id.equals("day")) {
				message = "day";
			} else if (id.equals("days")) {
				message = "days";
			} else if (id.equals("hour")) {
				message = "hour";
			} else if (id.equals("hours")) {
				message = "hours";
			} else if (id.equals("minute")) {
				message = "minute";
			} else if (id.equals("minutes")) {
				message = "minutes";
			} else if (id.equals("no_trials_left_time")) {
				message = "Your free trial has ended.";
			}
			// Clearing the locale makes the next call clear the cache and resolve the bundle paths
			// again, so a bundle that appears later can still be picked up.
			currentLocale = null;
		}

		if (message != null) {
			// Placeholder N is replaced by parameters[N]. For example, cc_pay_detail with
			// parameters {"1234", "Visa"} becomes "The cost will be added to your <b>Visa
			// ****1234</b>". A null parameter leaves its placeholder in place.
			for (int i = 0; i < parameters.length; i++) {
				String parameter = "%" + i + "%";

				if (message.contains(parameter) && parameters[i] != null) {
					message = message.replace(parameter, parameters[i]);
				}
			}
		} else {
			// An id missing from every bundle and from the fallback list yields the literal text
			// NULL rather than a null reference.
			message = "NULL";
		}

		return message;
	}

	/**
	 * Returns the text of the first <string> element whose name attribute equals id, matching the
	 * tag name case-insensitively, or null. Any parse error ends the search with whatever was
	 * found so far, and the stream is always closed.
	 */
	private static String findStringInXml(InputStream inputStream, String id) {
		String message = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect it from the XML declaration or byte order
			// mark.
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("string")) {
						String name = parser.getAttributeValue(null, "name");
						if (id.equals(name)) {
							// nextText returns the element's text content and leaves the parser on
							// the end tag. Only successful lookups are cached.
							message = parser.nextText();
							stringCache.put(id, message);
							break;
						}
					}
				}
				// Advancing at the end of the loop means the first event checked is the document
				// start.
				eventType = parser.next();
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	/*
	 * Returns the locale of the current resource configuration
	 */
	public static Locale getLocale(Context context) {

		Configuration sysConfig =
				context.getResources().getConfiguration();
		return sysConfig.locale;

	}

	/**
	 * For language "de" and country "DE" the candidates are values-de-rDE, values-de and values-en
	 * under resourceDir. Each is kept only if it opens, and order is preserved, so getString
	 * searches the most specific file first.
	 */
	private static void resolveBundlePaths(Context context, Locale locale) {
		bundlePaths.clear();

		// The English file is always a candidate, so English text is used when no file matches the
		// locale.
		List candidatePaths = new ArrayList(3);
		String partLang = "-" + locale.getLanguage();
		String partCountry = "-r" + locale.getCountry();

		candidatePaths.add(resourceDir + "values" + partLang + partCountry + "/strings.xml");
		candidatePaths.add(resourceDir + "values" + partLang + "/strings.xml");
		candidatePaths.add(resourceDir + "values-en/strings.xml");

		for (String candidatePath : (List<String>) candidatePaths) {
			InputStream inputStream = openBundleOrResource(context, candidatePath);

			// Opening the stream only proves the file exists; it is closed at once and reopened
			// when strings are looked up.
			if (inputStream != null) {
				bundlePaths.add(candidatePath);
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Entries in the downloaded bundle take precedence over resources packaged on the classpath at
	 * the same path.
	 */
	public static InputStream openBundleOrResource(Context context, String path) {
		InputStream inputStream;

		inputStream = openBundleEntry(context, "fortumo_bundle.zip", path);
		if (inputStream != null) {
			return inputStream;
		}

		return LocalStrings.class.getResourceAsStream(path);
	}

	/**
	 * Opens path from the zip at filesDir/bundleName, returning null if the zip cannot be opened
	 * or lacks the entry.
	 */
	private static InputStream openBundleEntry(Context context, String bundleName, String path) {
		String bundlePath = context.getFilesDir().getAbsolutePath() + File.separator +
				bundleName;
		final ZipFile zipFile;
		try {
			zipFile = new ZipFile(bundlePath);
		} catch (IOException e) {
			return null;
		}

		// zip entry names have no leading separator
		ZipEntry zipEntry = zipFile.getEntry(path.substring(1));
		// On success the zip stays open until the caller closes the returned stream, so callers
		// must close it.
		if (zipEntry != null) {
			try {
				// Closing the entry's stream also closes the zip.
				return new FilterInputStream(zipFile.getInputStream(zipEntry)) {
					@Override
					public void close() throws IOException {
						super.close();
						zipFile.close();
					}
				};
			} catch (IOException e) {
			}
		}
		// Reached when the entry is missing or its stream failed to open; nothing is returned, so
		// the zip is closed here.
		try {
			zipFile.close();
		} catch (IOException e) {
		}

		return null;
	}

	/**
	 * Returns drawable folder names from the display's density bucket down to ldpi, so an image is
	 * taken from the closest density that is not higher. For example, 400 dpi is at least
	 * DENSITY_XHIGH (320) but below DENSITY_XXHIGH (480), so the search order is xhdpi, hdpi,
	 * mdpi, ldpi.
	 */
	private static String[] getDensityFolders(Context context) {
		String[] densityFolders = null;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		try {
			// densityDpi is read by reflection, and any failure falls through to the catch below.
			Field densityDpiField = DisplayMetrics.class.getField("densityDpi");
			int densityDpi = densityDpiField.getInt(metrics);

			if (densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) { // xxxhdpi
				densityFolders = new String[]{
						"drawable" + "-xxxhdpi/",
						"drawable" + "-xxhdpi/",
						"drawable" + "-xhdpi/",
						"drawable" + "-hdpi/",
						"drawable" + "-mdpi/",
						"drawable" + "-ldpi/",
				};

			} else if (densityDpi >= DisplayMetrics.DENSITY_XXHIGH) { // xxhdpi
				densityFolders = new String[]{
						"drawable" + "-xxhdpi/",
						"drawable" + "-xhdpi/",
						"drawable" + "-hdpi/",
						"drawable" + "-mdpi/",
						"drawable" + "-ldpi/",
				};

			} else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) { // xhdpi
				densityFolders = new String[]{
						"drawable" + "-xhdpi/",
						"drawable" + "-hdpi/",
						"drawable" + "-mdpi/",
						"drawable" + "-ldpi/",
				};

			} else if (densityDpi >= DisplayMetrics.DENSITY_HIGH) { // hdpi
				densityFolders = new String[]{
						"drawable" + "-hdpi/",
						"drawable" + "-mdpi/",
						"drawable" + "-ldpi/",
				};

			} else if (densityDpi >= DisplayMetrics.DENSITY_MEDIUM) { // mdpi
				densityFolders = new String[]{
						"drawable" + "-mdpi/",
						"drawable" + "-ldpi/",
				};

			} else { // ldpi
				densityFolders = new String[]{
						"drawable" + "-ldpi/",
				};
			}
		} catch (Exception e) {
			ErrorReporter.error("Exception while determining screen size");
			// On failure only mdpi is searched, so images present only in other folders are not
			// found.
			densityFolders = new String[]{
					"drawable" + "-mdpi/",
			};
		}

		return densityFolders;
	}

	/**
	 * Returns the base names of XML files under xml/ in the bundle; for example, the entry
	 * xml/terms.xml gives "terms". Text after the first dot is dropped, and an empty list comes
	 * back if the zip cannot be opened.
	 */
	public static List listXmlResources(Context context, String bundleName) {
		ArrayList result = new ArrayList();
		String bundlePath = context.getFilesDir().getAbsolutePath() + File.separator +
				bundleName + File.separator;

		ZipFile zipFile;
		try {
			zipFile = new ZipFile(bundlePath);
		} catch (IOException e) {
			return Collections.emptyList();
		}
		Enumeration entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			String entryName = ((ZipEntry) entries.nextElement()).getName();
			if (entryName.startsWith("xml/") && entryName.endsWith(".xml")) {
				result.add(entryName.split(File.separator)[1].split("\\.")[0]);
			}
		}

		try {
			zipFile.close();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Decodes the first name.png found across the density folders in order, or returns null if
	 * none opens. It may also return null if BitmapFactory cannot decode the data.
	 */
	private static Bitmap loadBitmap(Context context, String name) {
		String[] densityFolders = getDensityFolders(context);

		InputStream inputStream = null;
		String imagePath = null;

		// Stops at the first folder whose file opens, so only one stream is open when the loop
		// ends.
		for (String densityFolder : densityFolders) {
			imagePath = resourceDir + densityFolder + name + ".png";
			inputStream = openBundleOrResource(context, imagePath);
			if (inputStream != null) {
				break;
			}
		}

		if (inputStream == null) {
			return null;
		}

		// The stream is closed after decoding, which for bundle entries also closes their zip
		// file.
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			// ignore this
		}

		return bitmap;
	}
}
