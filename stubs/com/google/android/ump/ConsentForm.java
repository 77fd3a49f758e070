// Stand-in for the User Messaging Platform SDK (not available here): only the listener told when
// the consent form is closed (error null when none occurred).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
