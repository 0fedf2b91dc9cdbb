// Stand-in for the Facebook SDK (analytics; its servers can't be had): initialises at once.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
