/*
 * Stand-in for Google's User Messaging Platform, which no registry here serves: only the members
 * that UmpConsentPlatform calls. It fetches nothing; its consent form is a plain dialog.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers a form on the main thread; the stand-in has no failure to report. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> success.onConsentFormLoadSuccess(new ConsentForm()));
    }
}
