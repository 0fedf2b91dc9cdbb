/*
 * Shows a feedback dialog with a category spinner, a text field and an email field, and posts what
 * the user submits to a backend with AQuery. launchFeedbackDialog opens the dialog with exit set
 * to false. showLeaveUsFeedbackDialog builds it and attaches a PositiveClickListener to the Submit
 * button only after show(). The listener checks the text, turns the spinner position into a
 * category, saves that category to preferences, reports it to Google Analytics and sends the
 * request. The exit flag runs through every path and decides whether the hosting activity is
 * finished on cancel, dismiss, success or error.
 */
package com.solvirio.topplaces.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.restaurant.CustomSpinner;
import com.solvirio.topplaces.restaurant.CustomSpinnerAdapter;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class FeedBackManager {

    /**
     * Errors while building the dialog, such as a context that is not an Activity, are caught and
     * logged here, so the caller sees no exception.
     */
    public static void launchFeedbackDialog(final Context context) {
        try {
            showLeaveUsFeedbackDialog(context, false);

        } catch (Throwable e) {
            SmartLog.e("FeedBackManager", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void showLeaveUsFeedbackDialog(final Context context, final boolean exit) {

        // The context must be an Activity, because the layout inflater and finish() come from it.
        final Activity activity = (Activity) context;
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LinearLayout layout = (LinearLayout) (activity.getLayoutInflater().inflate(R.layout.feedback_layout, null));
        final CustomSpinner spinner = (CustomSpinner)layout.findViewById(R.id.feedbackSpinner);

        // When the language is not English, the translation-mistakes entry goes first and every
        // other entry moves down one place. PositiveClickListener uses
        // finalTranslationOptionEnabled to undo that shift.
        final ArrayList<String> keys = new ArrayList<String>(6);
        boolean translationOptionEnabled = false;
        String lang = context.getString(R.string.lang);
        // R.string.lang holds the language of the current locale. Any value other than "english"
        // (ignoring case) turns on the extra translation entry.
        if(lang != null && !"english".equalsIgnoreCase(lang)) {
            translationOptionEnabled = true;
            keys.add(context.getString(R.string.report_translation_mistakes));
        }
        keys.add(context.getString(R.string.good));
        keys.add(context.getString(R.string.bad));
        keys.add(context.getString(R.string.ideas));
        keys.add(context.getString(R.string.bug));
        keys.add(context.getString(R.string.other));

        spinner.setAdapter(new CustomSpinnerAdapter(context, R.layout.feedback_spinner_adapter_view, keys));

        final EditText feedbackTextInput = (EditText) layout.findViewById(R.id.feedbackText);
        final EditText emailText = (EditText) layout.findViewById(R.id.feedbackEmail);
        // If the layout cannot be set, the activity is finished, but building the dialog goes on.
        try {
            alertDialogBuilder.setView(layout);

        } catch (Throwable e) {
            SmartLog.e("FeedBackManager", e);
            activity.finish();
        }
        // The button gets no listener here. Its real click listener is attached to the Button
        // after show(), which stops Submit from closing the dialog by default. A rejected text or
        // a failed send therefore leaves the dialog open.
        alertDialogBuilder.setPositiveButton(R.string.submit, null);

        // The spinner dropdown is hidden before the dialog is dismissed so its popup is not left
        // on screen. The activity is finished only when exit is set.
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    spinner.hideDropDown();

                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e("FeedBackManager", e);
                }

                if (exit) {
                    try {
                        activity.finish();

                    } catch (Exception e) {
                        SmartLog.e("FeedBackManager", e);
                    }
                }
            }
        });

        // Closing the dialog with Back or a touch outside finishes the activity only in exit mode.
        if (exit) {
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        activity.finish();
                    } catch (Throwable e) {
                        SmartLog.e("FeedBackManager", e);
                    }
                }
            });
        }
        final boolean finalTranslationOptionEnabled = translationOptionEnabled;
        try {
            // show() must come first, because the dialog's buttons exist only once it has been
            // shown.
            final AlertDialog feedbackDialog = alertDialogBuilder.show();

            final Button positiveButton = feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new PositiveClickListener(feedbackTextInput, context, spinner,
                    finalTranslationOptionEnabled, emailText, feedbackDialog, exit, activity));
            Utils.changeDialogTextColour(feedbackDialog);

            // In exit mode, any dismissal finishes the activity, including the dismissal after a
            // successful send. With exit false, as launchFeedbackDialog passes, dismissing has no
            // further effect.
            feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (exit) {
                        activity.finish();
                    }
                }
            });
        } catch (Throwable e) {
            SmartLog.e("FeedBackManager", e);
            if (exit) {
                activity.finish();
            }
        }

        // The spinner dropdown opens one second after setup, so the user is asked to pick a
        // category first. The Runnable runs on the UI thread through the spinner's message queue.
        spinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    spinner.performClick();

                } catch (Throwable e) {
                    SmartLog.e("FeedBackManager", e);
                }
            }
        }, 1000);

    }

    /**
     * Handles Submit with the views, dialog, activity and flags captured when the dialog was
     * shown. It keeps no other state between clicks.
     */
    private static class PositiveClickListener implements View.OnClickListener {
        private final EditText feedbackTextInput;
        private final Context context;
        private final Spinner spinner;
        private final boolean finalTranslationOptionEnabled;
        private final EditText emailText;
        private final DialogInterface dialog;
        private final boolean exit;
        private final Activity activity;

        PositiveClickListener(EditText feedbackTextInput, Context context, Spinner spinner, boolean finalTranslationOptionEnabled,
                              EditText emailText, DialogInterface dialog, boolean exit, Activity activity) {
            this.feedbackTextInput = feedbackTextInput;
            this.context = context;
            this.spinner = spinner;
            this.finalTranslationOptionEnabled = finalTranslationOptionEnabled;
            this.emailText = emailText;
            this.dialog = dialog;
            this.exit = exit;
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            SmartLog.d("FeedBackManager", "Submit clicked");

            try {
                String feedbackText = feedbackTextInput.getText().toString();
                // The text must be longer than 2 characters. Shorter text, including empty text,
                // only shows a toast and leaves the dialog open.
                if (feedbackText.length() > 2) {
                    Map<String, String> params = new HashMap<String, String>();

                    // The app version and SDK version are added to the text on a new line, in the
                    // form "v" + version + " SDK:" + sdk.
                    params.put("feedbackText", feedbackText + "\nv" + Utils.getAppVersion(context) + " SDK:" + Utils.getSdkVersion());

                    String goodBadCategory = "Other";
                    // Each position maps to a category. With the translation entry present,
                    // position 0 is Translation_Error and every other category moves down one. For
                    // example, position 2 is "Bad" with that entry and "Feature request" without
                    // it. Position 5 exists only with the translation entry, and default handles
                    // any other position such as -1 when nothing is selected.
                    switch (spinner.getSelectedItemPosition()) {
                        case 0:
                            if (finalTranslationOptionEnabled) { // Report translation mistakes option
                                goodBadCategory = "Translation_Error";
                            } else {
                                goodBadCategory = "Good";
                            }
                            break;
                        case 1:
                            if (finalTranslationOptionEnabled) {
                                goodBadCategory = "Good";
                            } else {
                                goodBadCategory = "Bad";
                            }
                            break;
                        case 2:
                            if (finalTranslationOptionEnabled) {
                                goodBadCategory = "Bad";
                            } else {
                                goodBadCategory = "Feature request";
                            }
                            break;
                        case 3:
                            if (finalTranslationOptionEnabled) {
                                goodBadCategory = "Feature request";
                            } else {
                                goodBadCategory = "Bug";
                            }
                            break;
                        case 4:
                            if (finalTranslationOptionEnabled) {
                                goodBadCategory = "Bug";
                            } else {
                                goodBadCategory = "Other";
                            }
                            break;
                        case 5: // Other
                            goodBadCategory = "Other";
                            break;
                        default:
                            goodBadCategory = "Other";
                    }

                    params.put("goodBad", goodBadCategory);
                    // The category is saved before the request is sent, so it is kept even if the
                    // send fails.
                    Application.getPreferences().setString("feedbackGoodBad", goodBadCategory);

                    // google analytics
                    Utils.sendEventToGa(context, "app_stats", "feedback", goodBadCategory, null);

                    params.put("email", emailText.getText().toString());

                    PackageInfo pInfo;
                    // getPackageInfo for the app's own package. A NameNotFoundException skips the
                    // send and, in exit mode, finishes the activity.
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    params.put("appVersion", pInfo.versionName);
                    params.put("country", Utils.getCountry(context));

                    // AQuery shows progressDialog while the POST runs and then calls back with the
                    // HTTP status.
                    AQuery androidQuery = new AQuery(context);
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.sending_feedback) + "...");

                    // A failed send says so and keeps the dialog open; otherwise the callback
                    // thanks the user and closes the dialog.
                    androidQuery.progress(progressDialog).ajax("https://places-backend.example/feedback/add/", params, String.class, new AjaxCallback<String>() {

                        @Override
                        public void callback(String url, String json, AjaxStatus status) {
                            if (status.getCode() != 200) {
                                Utils.makeToast(context, context.getString(R.string.Failed_to_connect));
                                return;
                            }

                            Utils.makeToast(context, context.getString(R.string.feedback_received_thank_you));

                            // Dismissing after a successful send also triggers the
                            // OnDismissListener, which in exit mode finishes the activity as well.
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                SmartLog.e(e);
                            }

                            if (exit) {
                                activity.finish();
                            }
                        }
                    });
                } else {
                    Utils.makeToast(context, context.getString(R.string.feedback_can_not_be_empty));
                }

            } catch (PackageManager.NameNotFoundException e) {
                SmartLog.e("FeedBackManager", e);

                if (exit) {
                    activity.finish();
                }
            }
        }
    }
}
