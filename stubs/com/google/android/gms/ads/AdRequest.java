// Stand-in for the ad SDK's AdRequest (not served here): an empty request, nothing is fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
