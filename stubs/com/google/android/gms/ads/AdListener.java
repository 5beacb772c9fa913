// Stand-in for the ad SDK's AdListener: the SDK can't be had here, so its ads are not fetched.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
