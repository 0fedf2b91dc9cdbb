package com.fennolia.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class BillingManager$14 implements Runnable {
    final BillingManager manager;
    final Activity activity;

    BillingManager$14(BillingManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        (new AlertDialog.Builder(this.activity)).setTitle(R.string.dialog_option_unavailable).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
