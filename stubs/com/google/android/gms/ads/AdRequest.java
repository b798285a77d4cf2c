package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK AdRequest (not served here): an empty request that the
 * placeholder ad views accept. Nothing reaches a network.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
