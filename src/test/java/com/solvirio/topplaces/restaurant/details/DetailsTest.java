package com.solvirio.topplaces.restaurant.details;

import static com.solvirio.topplaces.Device.LAT;
import static com.solvirio.topplaces.Device.LON;
import static com.solvirio.topplaces.Device.await;
import static com.solvirio.topplaces.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvirio.topplaces.Device;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.mainscreen.MainActivity;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.objects.Review;
import com.solvirio.topplaces.objects.SavedPlace;
import com.solvirio.topplaces.restaurant.PlaceManager;
import com.solvirio.topplaces.restaurant.details.images.ImageViewPagerGalary;
import com.solvirio.topplaces.restaurant.details.reviews.EditReviewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.selrora.datamanagementefficient.user.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReviewsServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private static final String KETTLE = "ChIJstub0001";

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @Before
    public void freshInstall() throws Exception {
        Device.freshInstall();
        ReviewsServer.reset();
    }

    /** The details of a place as the list, the map or the search overlay open them: by its id. */
    private static PlaceDetailActivityNew openOnline(String placeId) throws Exception {
        Device.locateAt(LAT, LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new PlaceManager(main).loadPlaceDetails(placeId, true);
        return Robolectric.buildActivity(PlaceDetailActivityNew.class, nextStarted(main)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The authors of the reviews shown, in their order. */
    private static List<String> reviewers(PlaceDetailActivityNew details) {
        LinearLayout reviews = details.findViewById(R.id.pd_reviews);
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < reviews.getChildCount(); i++) {
            authors.add(((TextView) reviews.getChildAt(i).findViewById(R.id.pdr_authourName)).getText().toString());
        }
        return authors;
    }

    private static <T> List<T> stored(Class<T> type, String placeId) {
        DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
        data.open();
        try {
            return data.find(type, "id", placeId);
        } finally {
            data.close();
        }
    }

    @Test
    public void detailsLoadedByIdShowThePlaceItsHoursAndBothKindsOfReviews() throws Exception {
        PlaceDetailActivityNew details = openOnline(KETTLE);
        await(() -> reviewers(details).size() == 4);

        assertEquals("Copper Kettle Italian", text(details, R.id.pd_name));
        assertEquals("83 Whitehall, London WC2N 5DU, United Kingdom", text(details, R.id.pd_address));
        assertEquals("020 7001 0581", text(details, R.id.pd_phone));
        assertEquals("http://restaurant.example/", text(details, R.id.pd_website));
        assertEquals(3.8f, ((RatingBar) details.findViewById(R.id.pd_rating)).getRating(), 0.01f);
        assertTrue(text(details, R.id.pd_votes).matches("\\(\\d+\\)"));
        assertFalse(text(details, R.id.pd_price).isEmpty());
        assertFalse(text(details, R.id.pd_opening_today).isEmpty());
        // the app's own reviews come first, then Google's
        assertEquals(List.of("Tom", "Maria", "Reviewer 2", "Reviewer 3"), reviewers(details));

        details.findViewById(R.id.pd_opening_today).performClick();
        Dialog week = ShadowDialog.getLatestDialog();
        assertEquals("Monday", ((TextView) week.findViewById(R.id.opening_hours_day_monday)).getText().toString());
        assertFalse(((TextView) week.findViewById(R.id.opening_hours_times_monday)).getText().toString().isEmpty());
    }

    @Test
    public void aRecycledReviewRowWithoutTextShowsNone() throws Exception {
        PlaceDetailActivityNew details = openOnline(KETTLE);
        Review written = new Review();
        written.setAuthorName("Tom");
        written.setReviewText("Lovely pasta");
        Review unwritten = new Review();
        unwritten.setAuthorName("Maria");
        ReviewListAdapter adapter = new ReviewListAdapter(details, R.layout.review_row,
                new ArrayList<>(List.of(written, unwritten)));
        FrameLayout parent = new FrameLayout(details);

        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);

        assertEquals("Maria", ((TextView) row.findViewById(R.id.pdr_authourName)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.pdr_reviewText)).getText().toString());
    }

    @Test
    public void aPlaceWithoutOpeningHoursShowsNone() throws Exception {
        PlaceDetailActivityNew details = openOnline("ChIJstub0006");

        assertEquals("The Blue Oven French", text(details, R.id.pd_name));
        assertEquals(View.GONE, details.findViewById(R.id.pd_opening_today).getVisibility());
    }

    @Test
    public void aSavedPlaceOpensOfflineAndSaveToggles() throws Exception {
        PlaceDetailActivityNew details = openOnline(KETTLE);
        await(() -> !stored(RecentPlace.class, KETTLE).isEmpty());
        assertFalse(stored(RecentPlace.class, KETTLE).isEmpty());

        Button save = details.findViewById(R.id.pd_save);
        boolean wasSaved = PlaceManager.isPlaceSaved(details, KETTLE);
        save.performClick();
        await(() -> PlaceManager.isPlaceSaved(details, KETTLE) != wasSaved);
        if (wasSaved) {
            save.performClick();
            await(() -> PlaceManager.isPlaceSaved(details, KETTLE));
        }
        assertTrue(PlaceManager.isPlaceSaved(details, KETTLE));
        assertEquals(details.getString(R.string.saved_place), save.getText().toString());

        // offline: the stored place, as the saved list opens it
        new PlaceManager(details).loadPlaceDetails(stored(SavedPlace.class, KETTLE).get(0), false);
        PlaceDetailActivityNew offline = Robolectric.buildActivity(PlaceDetailActivityNew.class, nextStarted(details))
                .setup().get();
        assertEquals("Copper Kettle Italian", text(offline, R.id.pd_name));
        assertEquals("020 7001 0581", text(offline, R.id.pd_phone));
        assertFalse(text(offline, R.id.pd_opening_today).isEmpty());
        // the stored place names no country: its address is read in the device's language
        offline.findViewById(R.id.pd_address).performClick();
        BigAddressActivity big = Robolectric.buildActivity(BigAddressActivity.class, nextStarted(offline)).setup().get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        big.findViewById(R.id.speak).performClick();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(String.valueOf(speech.getLastSpokenText()).startsWith("Copper Kettle Italian."));

        Button unsave = offline.findViewById(R.id.pd_save);
        unsave.performClick();
        await(() -> !PlaceManager.isPlaceSaved(offline, KETTLE));
        assertFalse(PlaceManager.isPlaceSaved(offline, KETTLE));
        assertEquals(offline.getString(R.string.save_place), unsave.getText().toString());
    }

    /** Opens the review editor from the details screen, as its review button does. */
    private static EditReviewActivity openEditor(PlaceDetailActivityNew details) {
        details.findViewById(R.id.pd_button_add_review_ll).performClick();
        ShadowActivity.IntentForResult editing = Device.startedForResult(details);
        assertEquals(1, editing.requestCode);
        return Robolectric.buildActivity(EditReviewActivity.class, editing.intent).setup().get();
    }

    private static void returnResult(PlaceDetailActivityNew details, EditReviewActivity editor) throws Exception {
        await(editor::isFinishing);
        assertEquals(2, shadowOf(editor).getResultCode());
        shadowOf(details).receiveResult(new Intent(details, EditReviewActivity.class), 2, shadowOf(editor).getResultIntent());
    }

    @Test
    public void aReviewIsAddedThenEditedThenDeleted() throws Exception {
        PlaceDetailActivityNew details = openOnline("ChIJstub0003");
        await(() -> reviewers(details).size() == 2);

        EditReviewActivity editor = openEditor(details);
        for (int id : new int[]{R.id.revBtn_food_excellent, R.id.revBtn_service_good, R.id.revBtn_decore_fair,
                R.id.revBtn_cost_2}) {
            editor.findViewById(id).performClick();
        }
        ((EditText) editor.findViewById(R.id.revEdit_name)).setText("Ann");
        ((EditText) editor.findViewById(R.id.revEdit_review_text)).setText("Lovely dumplings and quick service.");
        editor.findViewById(R.id.revBtn_submit).performClick();
        returnResult(details, editor);
        await(() -> reviewers(details).size() == 3);

        assertEquals(reviewers(details).toString(), "Ann", reviewers(details).get(0));
        JSONObject kept = ownReview("ChIJstub0003");
        assertEquals("Lovely dumplings and quick service.", kept.getString("reviewText"));
        assertEquals(3, kept.getLong("ratingFood"));
        assertEquals(1, kept.getLong("ratingCost"));

        // the user's own review now opens in edit mode
        EditReviewActivity edit = openEditor(details);
        assertEquals("Lovely dumplings and quick service.", ((EditText) edit.findViewById(R.id.revEdit_review_text)).getText().toString());
        ((EditText) edit.findViewById(R.id.revEdit_review_text)).setText("Lovely dumplings, slow service today.");
        edit.findViewById(R.id.revBtn_submit).performClick();
        returnResult(details, edit);
        await(() -> "Lovely dumplings, slow service today.".equals(ownReview("ChIJstub0003").optString("reviewText")));
        assertEquals("Lovely dumplings, slow service today.", ownReview("ChIJstub0003").getString("reviewText"));

        EditReviewActivity delete = openEditor(details);
        delete.findViewById(R.id.revBtn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        returnResult(details, delete);
        await(() -> reviewers(details).size() == 2);

        assertEquals(2, reviewers(details).size());
        assertEquals(null, ownReview("ChIJstub0003"));
    }

    /** The review this device has written for the place, as the reviews server holds it. */
    private static JSONObject ownReview(String placeId) {
        try {
            JSONArray held = ReviewsServer.held();
            String device = com.solvirio.topplaces.Util.Utils.getDeviceId(null);
            for (int i = 0; i < held.length(); i++) {
                if (held.getJSONObject(i).getString("deviceId").equals(device)
                        && held.getJSONObject(i).getString("placeId").equals(placeId)) {
                    return held.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void anOlderDuplicateOfTheUsersReviewIsDeletedWhileTheDetailsStayOpen() throws Exception {
        PlaceDetailActivityNew details = openOnline("ChIJstub0002");
        await(() -> ownReview("ChIJstub0002").optString("reviewText").startsWith("Good curry, and"));

        // the server holds the newer one alone
        assertEquals("Good curry, and the naan is the best around.", ownReview("ChIJstub0002").getString("reviewText"));
        assertEquals("Ann", reviewers(details).get(0));
        assertFalse(details.isFinishing());
    }

    @Test
    public void aReviewTextOfUnderFiveCharactersIsRefusedAndOneOver500IsCut() throws Exception {
        PlaceDetailActivityNew details = openOnline("ChIJstub0003");
        EditReviewActivity editor = openEditor(details);
        EditText text = editor.findViewById(R.id.revEdit_review_text);
        ((EditText) editor.findViewById(R.id.revEdit_name)).setText("Ann");

        text.setText("Good");
        editor.findViewById(R.id.revBtn_submit).performClick();
        assertEquals(editor.getString(R.string.review_text_is_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        text.setText(new String(new char[600]).replace('\0', 'a'));
        assertEquals(500, text.getText().length());
    }

    @Test
    public void theGalleryPagesThroughThePhotosWithTheirAttributions() throws Exception {
        PlaceDetailActivityNew details = openOnline(KETTLE);
        details.findViewById(R.id.pd_photos).performClick();
        ImageViewPagerGalary gallery = Robolectric.buildActivity(ImageViewPagerGalary.class, nextStarted(details)).setup().get();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        TextView attribution = gallery.findViewById(R.id.tvAttr);

        assertEquals(2, pager.getAdapter().getCount());
        await(() -> attribution.getText().length() > 0);
        assertEquals("Photographer 3", attribution.getText().toString());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Photographer 4", attribution.getText().toString());
        ImageView photo = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
        await(() -> photo.getDrawable() != null);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void theBigAddressShowsTheMapReadsAloudKeepsTrafficAndOpensTheMapsApp() throws Exception {
        PlaceDetailActivityNew details = openOnline(KETTLE);
        details.findViewById(R.id.pd_address).performClick();
        ActivityController<BigAddressActivity> bigScreen = Robolectric.buildActivity(BigAddressActivity.class,
                nextStarted(details)).setup();
        BigAddressActivity big = bigScreen.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Copper Kettle Italian", text(big, R.id.name));
        assertEquals("83 Whitehall\n London WC2N 5DU\n United Kingdom", text(big, R.id.address));
        assertTrue(Device.markers(big).stream().anyMatch(marker -> marker.getText().toString().equals("Copper Kettle Italian")));

        CheckBox traffic = big.findViewById(R.id.trafficCheckbox);
        boolean shown = traffic.isChecked();
        traffic.performClick();
        assertEquals(!shown, com.solvirio.topplaces.Application.getPreferences().getBoolean("showTraffic", true));

        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        big.findViewById(R.id.speak).performClick();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Copper Kettle Italian.83 Whitehall, London WC2N 5DU, United Kingdom", speech.getLastSpokenText());

        big.findViewById(R.id.mapButton).performClick();
        Intent maps = nextStarted(big);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:51.508119,-0.1278?q="));

        // leaving the screen when it has finished speaking releases the engine
        bigScreen.pause().stop();
        assertTrue(speech.isShutdown());
    }


    private static List<String> menuNames(AlertDialog links) {
        ListView list = links.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void aMenuPdfLinkedFromTheHomePageIsListed() throws Exception {
        PlaceDetailActivityNew details = openOnline("ChIJstub0004");
        View menu = details.findViewById(R.id.pd_menu);
        // the fetcher sets the click listener once it has found the menus
        await(menu::hasOnClickListeners);

        menu.performClick();

        assertEquals(List.of("Menu Page - Web Page", "Dinner Menu"), menuNames(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theMenuFinderListsTheSitesMenuAndItsPdfsAndOpensOne() throws Exception {
        PlaceDetailActivityNew details = openOnline(KETTLE);
        View menu = details.findViewById(R.id.pd_menu);
        // the fetcher sets the click listener once it has found the menus
        await(menu::hasOnClickListeners);
        assertTrue(menu.isEnabled());

        menu.performClick();
        AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("Menu Page - Web Page", "Dinner Menu", "Lunch Menu"), menuNames(links));

        // no PDF viewer on the device: the app offers to install one
        int dinner = 1;
        shadowOf(links).clickOnItem(dinner);
        // the download shows a progress dialog first
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != links
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader", nextStarted(details).getDataString());

        // with a viewer, the downloaded PDF opens in it
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.Viewer");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        pdf.addDataScheme("file");
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        menu.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(dinner);
        Intent opened = nextStarted(details);
        assertEquals("application/pdf", opened.getType());
        assertTrue(opened.getDataString().startsWith("file:"));
    }
}
