package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK AdListener: empty callbacks that callers override.
 */
public class AdListener {

    public void onAdLoaded() {
    }
}
