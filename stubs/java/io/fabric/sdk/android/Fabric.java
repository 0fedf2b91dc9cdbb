// Stand-in for Fabric (crash reporting and analytics host; its servers can't be had): starts the
// kits it is given; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static Fabric with(Fabric fabric) {
        instance = fabric;
        return fabric;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Builder logger(SilentLogger logger) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
