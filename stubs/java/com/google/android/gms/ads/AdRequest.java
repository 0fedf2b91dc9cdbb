// Stand-in for the AdMob SDK (ad service, not served here): a request with its extras and tags.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final Map<Class<?>, Bundle> networkExtras;
    final boolean childDirected;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
        childDirected = builder.childDirected;
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private boolean childDirected;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
