/*
 * Shows the app's privacy policy as styled text sections, each filled from a string resource into
 * its own TextView. They sit under a toolbar with the launcher logo, whose first child acts as a
 * back control. An underlined, tappable line opens the online policy through Utils.openWebsite
 * with the application context.
 */
package com.solvirio.topplaces.mainscreen;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.log.SmartLog;

public final class PrivacyPolicyActivity extends AppBaseActivity {


    /**
     * Being static, the listener holds no reference to the activity and uses the application
     * context instead.
     */
    private static class OnlinePrivacyPolicyLinkListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Utils.openWebsite(Application.getContext(), "https://app-policy.example/privacy-policy");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
        setTitle(R.string.p_policy_1_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);

        //make the toolbar's first child go back

        try {
            // Whichever view is the toolbar's first child gets the back handler. If there is none,
            // the resulting exception is only logged and the screen still opens.
            toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } catch ( Throwable e) {
            SmartLog.e("PrivacyPolicyActivity", e);
        }
        toolbar.setSubtitleTextColor(Color.WHITE);
        // Clears any subtitle, leaving the title set above.
        toolbar.setSubtitle(null);
        View mainLayout = findViewById(R.id.mainRl);
        htmlize(mainLayout, R.id.p_policy_1_0, R.string.p_policy_1_0);
        htmlize(mainLayout, R.id.p_policy_1_1, R.string.p_policy_1_1);
        htmlize(mainLayout, R.id.p_policy_2_0, R.string.p_policy_2_0);
        htmlize(mainLayout, R.id.p_policy_2_1, R.string.p_policy_2_1);
        htmlize(mainLayout, R.id.p_policy_2_2, R.string.p_policy_2_2);
        htmlize(mainLayout, R.id.p_policy_2_3, R.string.p_policy_2_3);
        htmlize(mainLayout, R.id.p_policy_3_0, R.string.p_policy_3_0);
        htmlize(mainLayout, R.id.p_policy_3_1, R.string.p_policy_3_1);
        htmlize(mainLayout, R.id.p_policy_3_2, R.string.p_policy_3_2);
        htmlize(mainLayout, R.id.p_policy_4_0, R.string.p_policy_4_0);
        htmlize(mainLayout, R.id.p_policy_5_0, R.string.p_policy_5_0);
        htmlize(mainLayout, R.id.p_policy_5_1, R.string.p_policy_5_1);
        htmlize(mainLayout, R.id.p_policy_6_0, R.string.p_policy_6_0);
        htmlize(mainLayout, R.id.p_policy_7_0, R.string.p_policy_7_0);
        htmlize(mainLayout, R.id.p_policy_8_0, R.string.p_policy_8_0);
        htmlize(mainLayout, R.id.p_policy_9_0, R.string.p_policy_9_0);
        htmlize(mainLayout, R.id.p_policy_10_0, R.string.p_policy_10_0);

        final TextView tv = (TextView) mainLayout.findViewById(R.id.online_privacy_policy);
        // ORing in the flag adds the underline and keeps the existing paint flags.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new OnlinePrivacyPolicyLinkListener());
    }

    /**
     * getText keeps the styling spans of the string resource, such as bold or italic, which
     * getString would drop. A view id missing from the layout is skipped without error.
     */
    private void htmlize(View rootView, int tvId, int id) {
        TextView tv = (TextView) rootView.findViewById(tvId);
        if (tv != null)
            tv.setText(getText(id));
    }

}
