package com.solvirio.topplaces.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fennolia.lib.EventListener;
import com.fennolia.lib.FennoLia;
import com.norbelor.lib.NorbeLor;
import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.FeedBackManager;
import com.solvirio.topplaces.Util.ServerHelper;

/**
 * The base of every screen: pro status and the pro offer from FennoLia, the ads lifecycle of
 * NorbeLor, and the feedback menu item.
 */
public class AppBaseActivity extends AppCompatActivity {

    protected View mainLayout;
    protected Menu mainMenu;

    private final EventListener proListener = new EventListener() {
        @Override
        public void onProStatusChanged() {
            applyAds();
            AppBaseActivity.this.onProStatusChanged();
        }

        @Override
        public void onProAvailabilityChanged() {
            AppBaseActivity.this.onProAvailabilityChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorbeLor.onCreateActivity(this);
        FennoLia.addEventListener(proListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NorbeLor.onStartActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        FennoLia.removeEventListener(proListener);
        NorbeLor.onDestroyActivity(this);
        super.onDestroy();
    }

    protected boolean isPro() {
        return FennoLia.isPro();
    }

    /** Ads are off for pro users; banners show when the server allows them. */
    private void applyAds() {
        if (isPro()) {
            NorbeLor.disableAds();
        } else {
            NorbeLor.enableAds();
            if (ServerHelper.BANNERS_ENABLED) {
                onBannersEnabled();
            }
        }
    }

    /** Called when banners may show; a screen places its banner here. */
    protected void onBannersEnabled() {
    }

    protected void onProStatusChanged() {
        invalidateOptionsMenu();
    }

    protected void onProAvailabilityChanged() {
        invalidateOptionsMenu();
    }

    /** Shows the pro offer in the menu when a store can sell pro now. */
    protected void loadOfferRing() {
        if (FennoLia.isProAvailable()) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        // The offer to buy pro, while a store can sell it.
        if (!isPro() && FennoLia.isProAvailable() && menu.findItem(R.id.menu_go_pro) == null) {
            menu.add(Menu.NONE, R.id.menu_go_pro, Menu.NONE, R.string.go_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_feedback) {
            FeedBackManager.launchFeedbackDialog(this);
            return true;
        }
        if (item.getItemId() == R.id.menu_go_pro) {
            FennoLia.buyPro(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!FennoLia.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!FennoLia.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
