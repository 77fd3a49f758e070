// Stand-in for the Google Mobile Ads SDK (not available here): the status passed when
// initialization completes; it holds nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
