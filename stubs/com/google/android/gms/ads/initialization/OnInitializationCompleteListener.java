// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members MainActivity calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
