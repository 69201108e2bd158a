/*
 * Stand-in for Google's User Messaging Platform (see UserMessagingPlatform). The one consent state
 * is kept in the app's preferences, where ConsentForm records it.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /**
     * The UMP SDK also has UNKNOWN, 0, which this stub never returns.
     */
    public interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    private final SharedPreferences state;
    private boolean notRequired;

    ConsentInformation(Context context) {
        state = state(context);
    }

    /** Consent is not required where the debug settings give geography 2 (outside the EEA). */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        notRequired = parameters.debugSettings != null && parameters.debugSettings.geography == 2;
        // Always posts success and never calls failure, which the UMP SDK uses for network and
        // configuration errors.
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        if (notRequired) return ConsentStatus.NOT_REQUIRED;
        return state.getBoolean("obtained", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return !notRequired;
    }
}
