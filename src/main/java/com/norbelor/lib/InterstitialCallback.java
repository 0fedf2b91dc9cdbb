package com.norbelor.lib;

// Currently there are no methods that we want to get notifications about.
public interface InterstitialCallback {
}
