// Stand-in for the MoPub SDK (ad service, not served here): why a banner did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    CANCELLED
}
