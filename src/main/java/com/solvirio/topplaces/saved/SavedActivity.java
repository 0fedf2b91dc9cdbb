/*
 * Shows the user's stored places in three tabs (saved, reviewed and recently viewed) and lets them
 * open, swipe-delete with undo, sort, clear, back up, restore and map those places. The field
 * clss, set from the selected tab, decides which place type resetAdapter loads, which clear item
 * the menu shows and which type swipe deletions are removed as. Swiped places are held in
 * deletedPlaces and only removed from the database when the undo is discarded, so tab changes,
 * onStop and backup discard the pending undo first. Backup and restore need the
 * write-external-storage permission, and an action waiting for that grant is kept in
 * permissionCallback until onRequestPermissionsResult runs it.
 */
package com.solvirio.topplaces.saved;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.GmapServicesUtil;
import com.solvirio.topplaces.Util.PlaceComparators;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.ads.AdsHelper;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.objects.ReviewedPlace;
import com.solvirio.topplaces.objects.SavedPlace;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.solvirio.topplaces.restaurant.PlaceManager;
import com.solvirio.topplaces.restaurant.RestMapActivity;
import com.norbelor.lib.BannerPosition;
import com.norbelor.lib.NorbeLor;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.ArrayList;

public class SavedActivity extends AppBaseActivity {
    private static final java.lang.String TAG = "SavedActivity";
    /**
     * Set to this activity in onCreate and used as the context for dialogs, toasts and analytics
     * events.
     */
    Context context;
    private SavedListAdapter mAdapter;
    private ListView listView;
    /**
     * Place type of the current tab, starting as SavedPlace.class; the database load, menu
     * visibility and the swipe discard all read it.
     */
    private Class<? extends Place> clss;
    private SwipeDismissList mSwipeList;
    private TabLayout tabLayout;
    /**
     * Taken from the launching intent's extras and otherwise left at 0.0; passed to the list
     * loader and used by the distance sort.
     */
    double lon, lat;
    private PlaceManager placeManager;
    private String title, subtitle;
    private DBImportExportManager importExport;
    private Toolbar toolbar;
    /**
     * Places swiped away but not yet removed from the database; undo takes one back out, and
     * discard deletes them all and empties the list.
     */
    ArrayList<Place> deletedPlaces;
    /**
     * Tab index restored from preferences; it indexes the title and subtitle arrays, so it must
     * fall within their 0..2 range.
     */
    private int lastSavedNavigationPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.saved_activity);
        this.context = this;

        setProgressBarIndeterminateVisibility(false);

        this.tabLayout = (TabLayout)findViewById(R.id.tab_layout);

        final TopPlacesAppPreferences prefs = Application.getPreferences();
        this.lastSavedNavigationPosition = prefs.getLastSavedNavigationPosition();

        if (this.tabLayout != null){
            // Tabs are added in the order of the savedCategory array, so tab index, array index
            // and the switch in onTabSelected all refer to the same category.
            this.tabLayout.addTab(this.tabLayout.newTab().setText(getResources().getStringArray(R.array.savedCategory)[0]));
            this.tabLayout.addTab(this.tabLayout.newTab().setText(getResources().getStringArray(R.array.savedCategory)[1]));
            this.tabLayout.addTab(this.tabLayout.newTab().setText(getResources().getStringArray(R.array.savedCategory)[2]));

            // The listener is attached after the tabs are added, so selecting the first tab on add
            // does not reach it; tab 0's state comes from the defaults set further down instead.
            this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    SmartLog.d(TAG, "@@@@@@@@@ onTabSelected");

                    int position = tab.getPosition();

                    // Pending deletions are committed before clss changes below, because discard
                    // removes them as the place type of the tab current at that moment.
                    if(SavedActivity.this.mSwipeList != null){
                        SavedActivity.this.mSwipeList.discardUndo();
                    }

                    // Both string arrays are indexed by tab position, e.g. position 2 gives the
                    // third title and the third subtitle.
                    SavedActivity.this.subtitle = SavedActivity.this.getResources().getStringArray(R.array.savedCategorySubCat)[position];
                    SavedActivity.this.title = SavedActivity.this.getResources().getStringArray(R.array.savedCategory)[position];
                    SavedActivity.this.toolbar.setSubtitle(SavedActivity.this.subtitle);

                    switch (position) {
                        case 0:
                            SavedActivity.this.clss = SavedPlace.class;
                            break;
                        case 1:
                            SavedActivity.this.clss = ReviewedPlace.class;
                            break;
                        case 2:
                            SavedActivity.this.clss = RecentPlace.class;
                            break;
                    }

                    SavedActivity.this.resetAdapter();
                    // Stored so the next launch reopens this tab.
                    prefs.setLastSavedNavigationPosition(position);

                    try{
                        // Position 0 yields "lastNv_saved", 1 yields "lastNv_review" and any other
                        // value "lastNv_recent".
                        String navName = "lastNv_" + (position == 0 ? "saved" : (position == 1 ? "review" : "recent"));
                        Utils.sendEventToGa(SavedActivity.this.context, "user_action", "saved_activity", navName, null);
                    }catch(Throwable t){
                        SmartLog.e(TAG, t);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }


        final Bundle extras = getIntent().getExtras();
        this.placeManager = new PlaceManager(this.context);

        this.clss = SavedPlace.class;

        if(extras != null){
            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates read as 0,0.
            this.lon = extras.getDouble("lon");
            this.lat = extras.getDouble("lat");
        }

        this.toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        this.toolbar.setLogo(R.drawable.ic_launcher);

        setSupportActionBar(this.toolbar);

        try {
            // The toolbar's first child is made to act as back; the catch covers a toolbar with no
            // child, where getChildAt returns null.
            this.toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SavedActivity.this.onBackPressed();
                }
            });
        } catch (Throwable e) {
            SmartLog.e(TAG, e);
        }

        toolbar.setTitle(this.title);

        toolbar.setSubtitleTextColor(Color.WHITE);

        // Title and subtitle come from the stored tab index because the tab listener only runs if
        // a tab other than 0 gets selected.
        this.title = getResources().getStringArray(R.array.savedCategory)[this.lastSavedNavigationPosition];
        this.subtitle = getResources().getStringArray(R.array.savedCategorySubCat)[this.lastSavedNavigationPosition];
        toolbar.setTitle(this.title);
        toolbar.setSubtitle(this.subtitle);


        this.listView = (ListView) findViewById(R.id.listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SavedActivity.this.onListItemClick(view, position, id);
            }
        });

        // Created before the swipe list, whose callbacks add to and remove from it.
        this.deletedPlaces = new ArrayList<>();

        // clss was set to SavedPlace.class above, so this branch builds the swipe list that
        // resetAdapter uses without a null check.
        if (this.clss != ReviewedPlace.class){
            this.mSwipeList = getSwipeListner();
        }

        this.importExport = new DBImportExportManager(this.context);

        // The restore offer only applies while the "showAutoRestore" flag is still true, nothing
        // has been saved to the database yet and a backup exists. Otherwise the permission check still runs,
        // so the explanation dialog appears when access is missing.
        if(prefs.getBoolean("showAutoRestore", true) && !prefs.isSavedSomethingInDb()){
            if(checkHasLocPermession()){
                if(this.importExport.doesAutoBackupExist()){
                    showAutoRestorePopup();
                }
            }else{
                // offer the restore once the storage permission is granted
                this.permissionCallback = new Runnable(){
                    @Override
                    public void run() {
                        // This runs after the grant, so it checks that a backup file exists before
                        // offering it, as the direct branch above does.
                        if(SavedActivity.this.importExport.doesAutoBackupExist()){
                            showAutoRestorePopup();
                        }
                    }
                };
            }
        }else{
            checkHasLocPermession();
        }

        // reopen the tab shown last, whose title the toolbar already carries
        if (this.tabLayout != null && this.lastSavedNavigationPosition != 0) {
            // Selecting the tab fires onTabSelected, which sets clss, reloads the list and stores
            // the position; for tab 0 nothing is selected and the SavedPlace default stays.
            this.tabLayout.getTabAt(this.lastSavedNavigationPosition).select();
        }

        loadOfferRing();

        AdsHelper.showAd(this);
    }

    @Override
    protected void onBannersEnabled(){
        NorbeLor.placeBanner(this, "2", BannerPosition.BOTTOM);
    }

    private void showAutoRestorePopup() {
        final TopPlacesAppPreferences prefs = Application.getPreferences();

        // the popup is shown at most this many times
        final int DNAME_MAX_SHOW_COUNT = 2;

        // The counter starts at 1 and goes up on each showing: with values 1 and 2 the popup
        // appears and 3 is stored, after which 3 > 2 returns early.
        int dialogCount = prefs.getInt("automaticBackupDialogCount", 1);
        if(dialogCount > DNAME_MAX_SHOW_COUNT){
            return;
        }

        prefs.setInt("automaticBackupDialogCount", dialogCount+1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.backup_found);

        builder.setMessage(R.string.backup_was_found)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SavedActivity.this.automaticRestore();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = builder.show();
        try{
            // The platform message TextView is looked up by name to color the text black; if it is
            // not found the cast or call fails and the catch only logs it.
            TextView messageText = (TextView)alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null));
            messageText.setTextColor(getResources().getColor(R.color.black));
        }catch (Exception e){
            SmartLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list for the current clss on every resume, which is also how the first load
        // happens, as onCreate only reloads through a tab selection.
        resetAdapter();
        AdsHelper.onResume(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.saved_places, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdsHelper.onDestroy(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The stored sort index 0, 1 or 2 checks the matching date, alphabetical or rating item.
        final int savedPlacedSort = SavedActivity.getSavedPlacedSort();

        menu.findItem(R.id.menu_sort_date_added).setChecked(savedPlacedSort == 0);
        menu.findItem(R.id.menu_sort_alpha).setChecked(savedPlacedSort == 1);
        menu.findItem(R.id.menu_sort_ratings).setChecked(savedPlacedSort == 2);

        final Class<? extends Place> clss = SavedActivity.this.clss;
        // Only the clear item for the current tab's place type is visible, so clearDialog always
        // gets an item that matches clss.
        menu.findItem(R.id.menu_clear_history).setVisible(RecentPlace.class.equals(clss));
        menu.findItem(R.id.menu_clear_reviewed).setVisible(ReviewedPlace.class.equals(clss));
        menu.findItem(R.id.menu_clear_saved).setVisible(SavedPlace.class.equals(clss));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * method to reset the list when changing between tabs
     */
    private void resetAdapter() {
        // A fresh PlaceManager fills the list for the current type and the intent's coordinates.
        new PlaceManager(this).populateSavedList(this, this.clss, lat, lon);
        // Reviewed places cannot be swiped away; the other two tabs allow it.
        this.mSwipeList.setSwipeDisabled(clss == ReviewedPlace.class);
    }

    // getters and setters
    public void setmAdapter(SavedListAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    public SavedListAdapter getAdapter() {
        return this.mAdapter;
    }


    /**
     * when clicking on a Place from saved, history or results
     */
    protected void onListItemClick(View view, int position, long id) {
        // The flag passed on is true on the saved and reviewed tabs; on the recent tab it is the
        // result of Utils.isOnline.
        boolean offline = (this.clss != RecentPlace.class) || Utils.isOnline(this.context, false);

        // The position is looked up in mAdapter, so this assumes the list shows that same adapter.
        Place place = this.mAdapter.getItem(position);

        this.placeManager.loadPlaceDetails(place, offline);
    }


    /**
     * Update Saved Places list with swipe functionality
     * 
     * @return the newly created swipeToDismissList
     */
    private SwipeDismissList getSwipeListner() {

        // The undo mode is taken by its index in the enum's declaration order, so reordering that
        // enum changes the behavior.
        SwipeDismissList.UndoMode mode = SwipeDismissList.UndoMode.values()[1];

        this.mSwipeList = new SwipeDismissList(listView, new SwipeDismissList.OnDismissCallback() {

            @Override
            public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {


                // Positions past the adapter's end, such as footer rows, are not deleted and get
                // no undo.
                if (position < SavedActivity.this.mAdapter.getCount()) {

                    final Place place = (Place) SavedActivity.this.mAdapter.getItem(position);

                    // The row leaves the adapter at once, but the database row stays until discard
                    // runs.
                    SavedActivity.this.mAdapter.remove(place);


                    SavedActivity.this.deletedPlaces.add(place);

                    return new SwipeDismissList.Undoable() {

                        @Override
                        public String getTitle() {
                            return "Deleted " + place.getName();
                        }

                        @Override
                        public void undo() {
                            // Re-inserting at the original position assumes no other row changed
                            // the list between the swipe and the undo.
                            SavedActivity.this.mAdapter.insert(place, position);

                            SavedActivity.this.deletedPlaces.remove(place);
                        }

                        @Override
                        public void discard() {
                            // This deletes every place collected so far, using the class of the
                            // tab active at discard time, and starts a new collection. That is
                            // why tab changes, onStop and backup commit pending undos first.
                            SavedActivity.this.placeManager.removeMultiplePlacesInDb(
                                    new ArrayList<>(SavedActivity.this.deletedPlaces), SavedActivity.this.clss);
                            // Emptied after the delete so the next discard does not remove the
                            // same places again.
                            SavedActivity.this.deletedPlaces.clear();
                            int size = SavedActivity.this.deletedPlaces.size();
                        }
                    };

                } else {
                    // A null Undoable means there is nothing to undo for this swipe.
                    return null;
                }
            }
        }, mode);

        // The field is assigned inside this method too, so the caller's assignment stores the same
        // object.
        return this.mSwipeList;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(this.mSwipeList != null){
                // Commits pending swipe deletions before the activity leaves the screen, since
                // pending undos would otherwise still be held in memory only.
                this.mSwipeList.discardUndo();
            }
        } catch (Exception e) {
            SmartLog.e(TAG, e);
        }

        AdsHelper.onStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return super.onOptionsItemSelected(item);
        }

        final int itemId = item.getItemId();

        // The map entry is handled before the switch and opens the map for the places currently in
        // the adapter.
        if (itemId == R.id.menu_show_map) {
            showInMap();
            return true;
        }

        switch (itemId)
        {
            case R.id.menu_clear_history:
            case R.id.menu_clear_reviewed:
            case R.id.menu_clear_saved:
            {
                // The message string follows the item, e.g. menu_clear_reviewed gives
                // clearReviewed, and the item id goes along so the dialog knows which type to
                // delete.
                clearDialog(itemId == R.id.menu_clear_history
                                ? R.string.clearHistory
                                : (itemId == R.id.menu_clear_reviewed ? R.string.clearReviewed : R.string.clearSaved),
                        itemId);

                return true;
            }
            case R.id.menu_restore:
            {
                // Without the permission, checkHasLocPermession shows its dialog and requests
                // access, and the user has to pick restore again afterwards.
                if (checkHasLocPermession())
                {
                    restore();
                }

                return true;
            }
            case R.id.menu_backup:
            {
                if (checkHasLocPermession())
                {
                    try {
                        // Pending swipes are committed first so the exported database no longer
                        // contains places the user has already swiped away.
                        if(this.mSwipeList != null){
                            this.mSwipeList.discardUndo();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, e);
                    }

                    importExport.exportDB(false);
                }

                return true;
            }
            case R.id.menu_sort_date_added:
            {
                doSort(0);
                return true;
            }
            case R.id.menu_sort_alpha:
            {
                doSort(1);
                return true;
            }
            case R.id.menu_sort_ratings:
            {
                doSort(2);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for confirmation and then removes every place currently in the adapter from the
     * database as the type named by clearType, reloading the list once the removal reports back.
     */
    private void clearDialog(int msgId, final int clearType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        builder.setTitle(getResources().getString(msgId));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Passed to the removal call so the list is reloaded from the database after the
                // places are deleted; a failure in that reload is only logged.
                Runnable reloadCallback = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            resetAdapter(); // reload the list from the db
                        }catch(Throwable t){
                            SmartLog.e(TAG, t, "clearDialog - resetAdapter");
                        }
                    }
                };

                String eventName;
                Class<? extends Place> placeClass;
                // Maps the menu item to the analytics event name and the place type to delete.
                switch(clearType){
                    case R.id.menu_clear_history:
                        eventName = "clear_history";
                        placeClass = RecentPlace.class;
                        break;
                    case R.id.menu_clear_reviewed:
                        eventName = "clear_reviewed";
                        placeClass = ReviewedPlace.class;
                        break;
                    case R.id.menu_clear_saved:
                        eventName = "clear_saved";
                        placeClass = SavedPlace.class;
                        break;

                    default:
                        // An unknown id logs and returns before any deletion or analytics event.
                        SmartLog.e(TAG, "clearDialog: unknown clearType: " + clearType);
                        return;
                }

                    // Only what the adapter currently shows is deleted; places swiped and still
                    // pending stay in deletedPlaces.
                    placeManager.removeMultiplePlacesInDb(
                            mAdapter.getPlaces(), placeClass, reloadCallback);

                    // report the clear action to google analytics
                    Utils.sendEventToGa(SavedActivity.this.context, "user_action", eventName, "savedActivity", null);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog alertDialog = builder.show();
        try{
            TextView messageText = (TextView)alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null));
            messageText.setTextColor(getResources().getColor(R.color.black));
        }catch (Throwable t){
            SmartLog.e(TAG, t);
        }
    }

    /**
     * sort the listView
     */
    public void doSort(int position) {

        // Sorts the adapter in memory, then stores the choice so sort() and the checked menu item
        // use it later.
        sort(position);

        // remember the chosen sort
        Application.getPreferences().setInt("savedPlacedSort", position);

        sendSortToGa(position);
    }

    public void sendSortToGa(int position) {
        // Positions other than 0, 1 and 2 are reported as "un".
        String name = "un";
        switch (position) {
            case 0:
                name = "Date";
                break;
            case 1:
                name = "Alphabetically";
                break;
            case 2:
                name = "ratings";
                break;
        }
        Utils.sendEventToGa(this, "user_action", "saved_sort", name, null);
    }

    /**
     * Open restore picker
     */
    private void restore() {
        String message = null;
        try {
            // If any of five file manager packages is installed the picker opens directly;
            // otherwise the user is first asked whether to continue or fetch a file manager.
            if( Utils.isPackageInstalled("org.openintents.filemanager", this.context)
                    || Utils.isPackageInstalled("com.rhmsoft.fm", this.context)
                    || Utils.isPackageInstalled("com.topnet999.android.filemanager", this.context)
                    || Utils.isPackageInstalled("com.estrongs.android.pop", this.context)
                    || Utils.isPackageInstalled("com.mobisystems.fileman", this.context)) {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);


                // Request code 1 is not checked in onActivityResult, which handles every
                // successful result the same way.
                startActivityForResult(Intent.createChooser(intent, "Select a File"), 1);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("File Manager");

                builder.setMessage(R.string.need_a_file_manager)
                        .setPositiveButton(R.string.continue_,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(Intent.createChooser(intent, "Select a File"), 1);
                                    }
                                })
                        .setNeutralButton(R.string.get_file_manager,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Opens a store search through the market URI scheme.
                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse("market://search?q=oi file manager"));
                                        startActivity(intent);
                                    }
                                });

                AlertDialog alertDialog = builder.show();
                try{
                    TextView messageText = (TextView)alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null));
                    messageText.setTextColor(getResources().getColor(R.color.black));
                }catch (Exception e){
                    SmartLog.e(TAG, e);
                }
            }
        } catch (Throwable t) {
            // Any failure while checking packages or starting the picker is logged and shown as a
            // toast, using the localized message and falling back to the plain one.
            SmartLog.e(TAG, t);

            message = t.getLocalizedMessage();
            if( message == null) {
                message = t.getMessage();
            }

            Utils.makeToastLongSerious(this.context, message);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                    final Intent data) {

        // Every successful result, whatever its request code, is treated as a picked restore file.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            // Only a URI whose string ends in ".db" is accepted, e.g. a picked "backup.db", whose
            // path part is handed on; anything else gets an invalid-type toast.
            if(uri != null && uri.toString().endsWith(".db")){
                importDb(uri.getPath());
            }else{
                Utils.makeToastLongSerious(this.context, getString(R.string.invalid_file_type));
            }
        } else {
            // Cancelled and failed results go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void importDb(String file) {
        // The list is reloaded right after the import so it shows the restored rows.
        this.importExport.importDB(file);
        resetAdapter();
    }

    /**
     * auto restore of backup on 1st install
     */
    protected void automaticRestore() {
        // Imports a fixed auto-backup file from the root of external storage.
        if(this.importExport.importDB(Environment.getExternalStorageDirectory()
                        + "/Restaurant Finder/AUTO Backup.db")){

            // The flag is cleared only when the import succeeds, so a failed restore can still be
            // offered again in onCreate.
            Application.getPreferences().setBoolean("showAutoRestore", false);
        }
        // Reloaded even when the import failed, leaving the list as it was in the database.
        resetAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        AdsHelper.onStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AdsHelper.onPause(this);
    }

    private void showInMap() {
        Utils.sendEventToGa(SavedActivity.this.context, "user_action", "saved_activity", "show in map", null);

        if (this.mAdapter != null && this.mAdapter.getPlaces() != null
                        && !this.mAdapter.getPlaces().isEmpty()) {

            // Called from a menu handler on the UI thread, runOnUiThread runs this at once, so the
            // shared list is set before the null check below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Application.placesMasterList = SavedActivity.this.mAdapter.getPlaces();

                }
            });


            // The map opens only when Play Services are available; otherwise the item does nothing
            // after the analytics event.
            if (Application.placesMasterList != null) {
                if (GmapServicesUtil.isGooglePlayServiceAvailable(this)) {
                    Intent mapIntent = new Intent(this, RestMapActivity.class);
                    mapIntent.putExtra("proVersion", isPro());

                    if (this.title != null) {
                        mapIntent.putExtra("title", this.title);
                    }

                    // The subtitle is always put, even when null, unlike the title above.
                    mapIntent.putExtra("subtitle", this.subtitle);

                    startActivity(mapIntent);
                }
            }
        }
    }

    /**
     * set the adapter of the list
     */
    public void mSetAdapter(SavedListAdapter mAdapter) {
        // Only sets what the list displays; clicks, swipes and sorting use the mAdapter field, so
        // both must be given the same adapter for positions to line up.
        this.listView.setAdapter(mAdapter);
    }

    /**
     * sort the places in the adapter as selected by the user
     * 
     * @param sort: this is the sort method
     */
    public void sort(int sort) {

        // A missing adapter or empty list is left as it is and not redrawn.
        if (this.mAdapter == null) {
            return;
        }

        ArrayList<Place> places = this.mAdapter.getPlaces();

        if ((places == null) || places.isEmpty()) {
            return;
        }


        // Sorting works in place on the adapter's own list; values outside 0..5 leave the order
        // unchanged but still redraw.
        switch (sort) {

            case 0: {
                PlaceComparators.sortByDate(places);
                break;
            }
            case 1: {
                PlaceComparators.sortAlphabetically(places);
                break;
            }
            case 2: {
                PlaceComparators.sortByRatings(places);
                break;
            }

            case 3: {
                // Distance is measured from the coordinates read from the intent, which are 0,0
                // when none were passed.
                PlaceComparators.sortByDistance(places, lat,
                                lon);
                break;
            }
            case 4: {
                PlaceComparators.sortByPriceLow(places);
                break;
            }
            case 5: {
                PlaceComparators.sortByPriceHigh(places);
                break;
            }
        }
        // Tells the list its backing data was reordered so it redraws.
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * a default sort
     */
    public void sort() {
        // Uses the stored sort index, 0 (date) when none was saved.
        sort(SavedActivity.getSavedPlacedSort());
    }

    /**
     * Request code that onRequestPermissionsResult matches for the storage permission.
     */
    private static final int C_FILE_PERMISSION_REQUEST = 0;
    /**
     * Number of denials since the last reset; at three it is reset and the settings page opens.
     */
    private int getLocationPermissionFailCount;
    /**
     * Action to run once when the permission is granted; cleared on use and on restart.
     */
    private Runnable permissionCallback;
    /**
     * Becomes true after the first denial, so the toast appears only from the second denial on.
     */
    private boolean showPermissionAlert;


    /**
     * Returns true when write access is already granted; otherwise shows an explanation dialog and
     * returns false, and the system request only starts when that dialog is dismissed.
     */
    boolean checkHasLocPermession() {
        if (!isLocationPerGrannted()) {
            final String dlgMess = this.getString(R.string.this_app_needs_access_to_the_file_system);

            AlertDialog.Builder builder = new AlertDialog.Builder(SavedActivity.this.context);

            builder.setTitle(R.string.file_permission);
            builder.setMessage(dlgMess);
            // Dismissing here triggers the dismiss listener below, which makes the actual
            // permission request.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dlg, int which) {
                    if(dlg != null) {
                        try {
                            dlg.dismiss();
                        } catch (Exception e) {
                            SmartLog.e(TAG, e);
                        }
                    }
                }
            });

            AlertDialog alertDialog = builder.show();
            try{
                TextView messageText = (TextView)alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null));
                messageText.setTextColor(getResources().getColor(R.color.black));
            }catch (Exception e){
                SmartLog.e(TAG, e);
            }

            // Back or an outside tap also dismisses the dialog, so the request is made on any
            // dismissal, not just on OK.
            alertDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // ask for the permission once the explanation is dismissed
                    ActivityCompat.requestPermissions(SavedActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            C_FILE_PERMISSION_REQUEST);
                }
            });

            return false;
        }

        return true;
    }


    /**
     * whether writing to external storage is allowed
     */
    boolean isLocationPerGrannted() {
        // Compares against PERMISSION_GRANTED for WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                    String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case C_FILE_PERMISSION_REQUEST: {
                // An empty result array, which can come from an interrupted request, counts as a
                // denial.
                if ((grantResults.length > 0)
                                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {


                    // The callback is cleared before it runs so it fires only once, even if it
                    // triggers another permission request.
                    if( this.permissionCallback != null){
                        final Runnable callback = this.permissionCallback;
                        this.permissionCallback = null;

                        callback.run();
                    }

                    Utils.sendEventToGa(this.context, "app_stats", "file_permission", "granted", null);

                } else
                {

                    // Example: first denial shows no toast and count becomes 1; second shows the
                    // toast and count 2; third shows the toast, reaches 3 and opens settings with
                    // the count reset to 0.
                    if( this.showPermissionAlert) {
                        Utils.makeToastLong(this, getString(R.string.file_permission_needed_for_backup_restore));
                    }

                    this.showPermissionAlert = true;

                    this.getLocationPermissionFailCount++;

                    Utils.sendEventToGa(this.context, "app_stats", "file_permission", "blocked", null);


                    if (this.getLocationPermissionFailCount >= 3) {
                        this.getLocationPermissionFailCount = 0;

                        Utils.sendEventToGa(this.context, "app_stats", "file_permission", "denied and trying", null);

                        try {
                            //Open the specific App Info page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this app's details page so the permission can be granted
                            // there.
                            intent.setData(
                                          Uri.parse("package:com.solvirio.topplaces"));
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {

                            // Falls back to the general app list when the details page cannot be
                            // opened; a failure there is ignored.
                            try {
                                //Open the generic Apps page:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                startActivity(intent);
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Leaving and returning drops the denial count and any pending restore offer queued in
        // onCreate.
        this.getLocationPermissionFailCount = 0;
        this.permissionCallback = null;
    }


    private static int getSavedPlacedSort() {
        // Default 0 selects date order.
        return Application.getPreferences().getInt("savedPlacedSort", 0);
    }
}
