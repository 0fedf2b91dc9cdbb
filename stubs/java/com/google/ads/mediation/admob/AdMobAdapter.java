// Stand-in for the AdMob SDK (ad service, not served here): names the adapter whose extras a
// request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
