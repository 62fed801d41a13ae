/*
 * Stand-in for Google's ads SDK, which can't be had here: a plain ad request.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
