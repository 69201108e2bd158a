/*
 * Base for consent platforms run as a Runnable on the main thread: run calls requestInfo until
 * ready is set, then checkStatus. Subclasses end each attempt through finish, which may repost for
 * a retry, drop the activity, or pass the status to the manager's cancelFlow. Each entry point
 * first checks that the manager's platform is this instance, so a replaced or cancelled platform
 * ignores late callbacks and delayed reposts. ConsentManager.launchFlow fills the fields, and
 * fallbackToSimple copies them to a replacement.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.FullscreenAdState
import com.velvovik.internal.services.ConsentServices
import com.velvovik.sdk.base.MainThread
import flow.ConsentFlow

internal abstract class ConsentPlatform : Runnable {

    var ready: Boolean = false
    var forceShow: Boolean = false
    var forceTesting: Boolean = false
    var retries: Int = 0
    var detail: String? = null
    var activity: Activity? = null
    var callback: ConsentFlow.ResultCallback? = null
    var dismissable: Boolean = true
    var geography: Int = 1

    /**
     * Uses the flow's activity, else the host's current one. It finishes with 12 when the activity
     * is missing, has no window, is destroyed, or a fullscreen ad is showing; an accepted activity
     * is kept in activity.
     */
    fun findActivity(): Activity? {
        val activity = this.activity ?: ConsentServices.activityHost.currentActivity()
        if (activity == null) {
            Log.e("CAS.AI", "Consent Flow: Activity is null")
            finish(12)
            return null
        }
        if (activity.window == null) {
            Log.e("CAS.AI", "Consent Flow: Activity with null windows is passed in.")
            finish(12)
            return null
        }
        if (activity.isDestroyed) {
            Log.e("CAS.AI", "Consent Flow: Activity is destroyed")
            finish(12)
            return null
        }
        if (FullscreenAdState.currentAd != null
            || activity.javaClass.name == "com.google.android.gms.ads.AdActivity") {
            Log.w("CAS.AI", "Consent Flow: Fullscreen Ad is visible")
            finish(12)
            return null
        }
        this.activity = activity
        return activity
    }

    abstract fun requestInfo()

    abstract fun checkStatus()

    override fun run() {
        val manager = ConsentServices.manager
        if (manager.platform != this) return
        if (ready) {
            checkStatus()
        } else {
            requestInfo()
        }
    }

    /**
     * Status 11 is reposted after 1000 ms while retries remain; for example, retries=3 allows
     * three reposts, and the fourth 11 cancels. Other statuses, and 12 on a platform that is not
     * dismissable, cancel the flow and clear the activity and callback.
     */
    open fun finish(status: Int) {
        val manager = ConsentServices.manager
        if (manager.platform != this) return
        when (status) {
            11 -> {
                // Retry after a delay while attempts remain
                if (retries > 0) {
                    retries--
                    MainThread.postDelayed(1000, this)
                    return
                }
            }

            12 -> {
                // A dismissable platform only drops its activity here. Nothing is reported and it
                // stays the manager's platform, so new launches are rejected with 13.
                if (dismissable) {
                    activity = null
                    return
                }
            }
        }
        manager.cancelFlow(status, callback)
        activity = null
        callback = null
    }

    /**
     * An existing simple platform has nothing to fall back to, so the flow ends with 10. Otherwise
     * mode becomes 1, and a SimpleGdprPlatform copying every setting, including remaining retries,
     * replaces this instance and runs at once on the current thread. Later callbacks to this
     * instance are then ignored.
     */
    fun fallbackToSimple() {
        val manager = ConsentServices.manager
        if (manager.platform != this) return

        if (this is SimpleGdprPlatform) {
            manager.cancelFlow(10, callback)
        } else {
            manager.mode = 1
            if (ConsentServices.debugEnabled) {
                Log.d("CAS.AI", "Consent Flow: Create Simple GDPR platform")
            }

            val newPlatform = SimpleGdprPlatform()
            newPlatform.callback = callback
            newPlatform.activity = activity
            newPlatform.detail = detail
            newPlatform.dismissable = dismissable
            newPlatform.forceShow = forceShow
            newPlatform.forceTesting = forceTesting
            newPlatform.geography = geography
            newPlatform.retries = retries

            manager.platform = newPlatform
            newPlatform.run()
        }
    }
}
