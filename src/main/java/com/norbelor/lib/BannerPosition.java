package com.norbelor.lib;

/**
 * Where a placed banner goes relative to the activity's content.
 */
public enum BannerPosition {
    TOP,
    BOTTOM
}
