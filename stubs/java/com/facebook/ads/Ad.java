// Stand-in for Facebook Audience Network (ad service, not served here): an ad that reports results.
package com.facebook.ads;

public interface Ad {
}
