// Stand-in for the GDPR consent dialog library: keeps the consent state; no dialog, nothing sent.
package com.michaelflisar.gdprdialog;

import android.content.Context;

public class GDPR {
    private static final GDPR INSTANCE = new GDPR();

    public static GDPR getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
