/*
 * Wraps the User Messaging Platform consent flow in one shared object. gatherConsent first
 * refreshes the consent information and, if that succeeds, loads the consent form and shows it
 * when required. Either path ends by calling the listener with an error or with null.
 */
package alnoria.common.code;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleMobileAdsConsentManager {
    private static final String TAG = "Consent Manager";
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private GoogleMobileAdsConsentManager(Context context) {
        // Only the application context is passed on, whichever context the first getInstance call
        // supplied.
        consentInformation = UserMessagingPlatform.getConsentInformation(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads calling first cannot each build an instance; the context
     * argument of every later call is ignored.
     */
    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> {
                    Log.d(TAG, "Consent information updated");
                    // The form is shown only when consent is required; the listener gets the
                    // form's error, or null.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                            formError -> listener.consentGatheringComplete(formError));
                },
                requestConsentError -> {
                    Log.d(TAG, "Consent information update failed");
                    // A failed refresh skips the form and reports the request error through the
                    // same listener.
                    listener.consentGatheringComplete(requestConsentError);
                });
    }
}
