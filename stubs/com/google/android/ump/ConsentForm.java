/*
 * Stand-in for Google's User Messaging Platform (see UserMessagingPlatform): a plain dialog with
 * one button, which records the consent as obtained.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public final class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("We and our partners use your data to personalise ads.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    ConsentInformation.state(activity).edit().putBoolean("obtained", true).commit();
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
