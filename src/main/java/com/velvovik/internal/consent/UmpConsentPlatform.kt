/*
 * Drives the Google User Messaging Platform for a flow. requestInfo asks for a consent info
 * update, and its success marks the platform ready and calls checkStatus. checkStatus finishes
 * early when consent is not required, no form is available, or consent was obtained without
 * forceShow. Otherwise it shows an already loaded form or loads one, and the load callback shows
 * it. Dismissal and every UMP error end in finish, except server-response and
 * publisher-misconfiguration errors, which switch to the simple platform.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.ConsentServices
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import testing.TestDeviceRegistry

internal class UmpConsentPlatform(context: Context)
    : ConsentPlatform(), UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * Obtained once from the construction context; consentStatus is read again at each check and
     * on dismissal.
     */
    val consentInfo: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    /**
     * A form that was loaded but not shown because no activity was accepted. A later checkStatus
     * shows it instead of loading again.
     */
    var loadedForm: ConsentForm? = null
    /**
     * Blocks a second update request while one is in flight; both update callbacks clear it.
     */
    var requesting = false

    override fun requestInfo() {
        if (requesting) return
        val activity = findActivity() ?: return

        // Only an underAgeCode of 1 in settings sets the under-age tag.
        val consentRequestParameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(ConsentServices.settings.underAgeCode == 1)
        val deviceIds = TestDeviceRegistry.instance.testDeviceIds()
        // Debug geography and test device hashes are attached only when testing is forced or test
        // devices are registered.
        if (forceTesting || deviceIds.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(geography)
                .setForceTesting(forceTesting)
            for (deviceId in deviceIds) {
                debugSettings.addTestDeviceHashedId(deviceId)
            }
            consentRequestParameters.setConsentDebugSettings(debugSettings.build())
        }
        requesting = true
        consentInfo.requestConsentInfoUpdate(
            activity,
            consentRequestParameters.build(),
            this,
            this
        )
    }

    /**
     * The order of checks matters: NOT_REQUIRED is tested before form availability, and OBTAINED
     * skips the form only when forceShow is false.
     */
    override fun checkStatus() {
        val status = consentInfo.consentStatus
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            finish(4)
            return
        }
        if (!consentInfo.isConsentFormAvailable) {
            finish(5)
            return
        }
        if (!forceShow &&
            status == ConsentInformation.ConsentStatus.OBTAINED) {
            finish(3)
            return
        }
        val form = loadedForm
        if (form != null) {
            findActivity()?.let {
                loadedForm = null
                if (ConsentServices.debugEnabled) {
                    Log.d("CAS.AI", "Consent Flow: Show Google UMP form")
                }
                form.show(it, this)
            }
        } else {
            UserMessagingPlatform.loadConsentForm(
                ConsentServices.activityHost.context, this, this
            )
        }
    }

    /**
     * Maps UMP errors to flow statuses: internet and timeout errors become 11, which finish
     * retries; a destroyed activity becomes 12; anything else becomes 10. An invalid server
     * response or a publisher misconfiguration switches to the simple platform and returns without
     * calling finish.
     */
    fun handleError(error: FormError) {
        DebugLog.log("Consent Flow", ": ", error.message, Log.ERROR, "CAS.AI")
        val status = when (error.errorCode) {
            FormError.ErrorCode.INTERNAL_ERROR -> {
                if (error.message.startsWith("Invalid response from server")) {
                    fallbackToSimple()
                    return
                } else 10
            }
            FormError.ErrorCode.INTERNET_ERROR -> 11
            FormError.ErrorCode.INVALID_OPERATION -> {
                if (error.message == "Activity is destroyed.") {
                    12
                } else if (error.message.startsWith("Publisher misconfiguration: ")) {
                    fallbackToSimple()
                    return
                } else 10
            }
            FormError.ErrorCode.TIME_OUT -> 11
            else -> 10
        }
        finish(status)
    }

    /**
     * Once ready is set, later reposted runs skip the info request and go straight to checkStatus.
     */
    override fun onConsentInfoUpdateSuccess() {
        requesting = false
        ready = true
        checkStatus()
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        requesting = false
        handleError(error)
    }

    /**
     * The form is stored first so that, if findActivity rejects the activity, the next checkStatus
     * can still show it.
     */
    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        loadedForm = form
        findActivity()?.let {
            loadedForm = null
            if (ConsentServices.debugEnabled) {
                Log.d("CAS.AI", "Consent Flow: Show Google UMP form")
            }
            form.show(it, this)
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleError(error)
    }

    /**
     * With consent obtained, the flow ends as 3 even if an error arrived, and forceShow is
     * cleared. Otherwise a dismissal without an error reports 4, and an error goes through
     * handleError.
     */
    override fun onConsentFormDismissed(error: FormError?) {
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                DebugLog.log("Consent Flow", ": ", "Dismissed with error: ${error.message}", Log.ERROR, "CAS.AI")
            }
            forceShow = false
            finish(3)
        } else {
            if (error == null) {
                finish(4)
            } else {
                handleError(error)
            }
        }
    }
}
