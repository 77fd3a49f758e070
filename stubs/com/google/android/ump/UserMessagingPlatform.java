// Stand-in for the User Messaging Platform SDK (not available here): consent information updates
// succeed at once and no consent form is ever required, so none is shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = (activity, params, successListener, failureListener) ->
            successListener.onConsentInfoUpdateSuccess();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // Never shows a form, unlike the SDK.
        listener.onConsentFormDismissed(null);
    }
}
