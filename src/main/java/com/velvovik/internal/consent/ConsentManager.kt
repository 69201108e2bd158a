/*
 * Coordinates one consent flow at a time. launchFlow picks a platform: Google UMP when mode 2
 * allows it and the library class is present, otherwise SimpleGdprPlatform. It then configures
 * that platform from the ConsentFlow and posts it to run on the main thread. The platform field
 * marks the active platform; cancelFlow clears it, and ConsentPlatform methods compare against it
 * to ignore instances that are no longer active. onSettingsLoaded applies the loaded flow mode and
 * starts any flow held in pendingFlow, and results reach callers only through reportResult.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.ConsentData
import com.velvovik.internal.ConsentTitled
import com.velvovik.internal.services.ConsentServices
import com.velvovik.sdk.base.MainThread
import flow.ConsentFlow

internal class ConsentManager : ConsentTitled {
    override val title: String = "Consent Flow"

    /**
     * Flow presented automatically once settings load. Both onSettingsLoaded and launchFlow null
     * it, so an explicit launch before settings arrive drops the automatic one and it starts at
     * most once.
     */
    var pendingFlow: ConsentFlow? = ConsentFlow()
    /**
     * Flow mode: 2 tries Google UMP before the simple platform, 0 shows no UI and reports 5 or 4,
     * and fallbackToSimple sets 1. It is replaced by ConsentData.flowMode when that value is
     * non-negative.
     */
    var mode = 2
    var platform: ConsentPlatform? = null
    var showing = false
    /**
     * Last resolved status; it starts at 3, which reportResult logs as obtained.
     */
    var status: Int = 3

    /**
     * Logs the status name when debugging is on, then posts the callback to the main thread; a
     * null callback only gets the log. Exceptions thrown by the callback are caught and logged
     * inside the posted action.
     */
    fun reportResult(status: Int, callback: ConsentFlow.ResultCallback?) {
        if (ConsentServices.debugEnabled) {
            DebugLog.log("Consent Flow", ": ", "Status: ${when (status) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                11 -> "no internet connection"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            }}", Log.DEBUG, "CAS.AI")
        }
        if (callback == null) return
        MainThread.postAction {
            try {
                callback.onResult(status)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "Consent Flow on dismiss listener error: ${e.javaClass.name}", e)
            }
        }
    }

    /**
     * Frees the platform slot immediately so a following launch is not rejected with 13, while
     * status resolution and the callback go through MainThread.execute.
     */
    fun cancelFlow(status: Int, callback: ConsentFlow.ResultCallback?) {
        platform = null
        showing = false
        MainThread.execute { finishFlow(status, callback) }
    }

    /**
     * The incoming status is mapped through settings.resolveStatus before it is stored and
     * reported, so callers may receive a different code from the one the platform finished with.
     */
    private fun finishFlow(status: Int, callback: ConsentFlow.ResultCallback?) {
        val resolvedStatus = ConsentServices.settings.resolveStatus(status)
        this.status = resolvedStatus
        showing = false
        reportResult(resolvedStatus, callback)
        if (!ConsentServices.isReady()) {
            ConsentServices.pendingSessions.clear()
            for ((_, reference) in ConsentServices.sessions) {
                reference.get()
            }
        }
    }

    /**
     * forced becomes the platform's forceShow. retry gives the platform three retries for status
     * 11; otherwise the platform is dismissable only when the flow has no activity of its own.
     */
    fun launchFlow(flow: ConsentFlow, forced: Boolean, retry: Boolean) {
        pendingFlow = null

        // Only one platform may be active. A second launch reports 13 without touching the running
        // one.
        if (platform != null) {
            reportResult(13, flow.callback())
            return
        }

        // Mode 0 shows nothing: the status is 5 when settings report availability, else 4.
        // cancelFlow runs without a callback, and the flow's own callback gets the status computed
        // here.
        if (mode == 0) {
            cancelFlow(5, null)
            val status = if (ConsentServices.settings.isAvailable) {
                5
            } else 4
            this.status = status
            reportResult(status, flow.callback())
            return
        }

        // Bit 1 of the flags disables attaching the flow's activity
        if ((ConsentServices.flags and 1) != 1) {
            // When the flow supplies its own activity and the host does not hold it yet, the launch
            // moves to the main thread through openFlow, which attaches it and launches again.
            val newActivity = flow.activity()
            if (newActivity != null && newActivity != ConsentServices.activityHost.currentActivity()) {
                MainThread.execute { openFlow(newActivity, flow, forced, retry) }
                return
            }
        }

        // Without a context no platform can be built, so 12 is reported to the host through
        // cancelFlow and separately to the flow's callback.
        val context = ConsentServices.activityHost.currentContext()
        if (context == null) {
            cancelFlow(12, null)
            reportResult(12, flow.callback())
            return
        }

        var newPlatform: ConsentPlatform? = null
        if (mode == 2) {
            // The UMP class is probed by name, so builds without that library fall through to the
            // simple platform; an exception from the factory also leaves newPlatform null.
            if (ClassUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                if (ConsentServices.debugEnabled) {
                    Log.d("CAS.AI", "Consent Flow: Create Google User Messaging platform")
                }
                try {
                    newPlatform = UmpPlatformFactory.create(context)
                } catch (e: Exception) {
                    Log.e("CAS.AI", "Consent Flow: Failed: $e")
                }
            }
            if (newPlatform == null && ConsentServices.debugEnabled) {
                Log.d("CAS.AI", "Consent Flow: Google User Messaging platform not included in build")
            }
        }

        // The simple platform covers every mode other than 2 and any failure to create the UMP
        // platform.
        if (newPlatform == null) {
            if (ConsentServices.debugEnabled) {
                Log.d("CAS.AI", "Consent Flow: Create Simple GDPR platform")
            }
            newPlatform = SimpleGdprPlatform()
        }

        with(newPlatform) {
            forceShow = forced
            this.activity = flow.activity()
            this.callback = flow.callback()
            this.detail = flow.detail()
            geography = flow.geography()
            forceTesting = flow.forceTesting()
            if (retry) {
                retries = 3
            } else {
                dismissable = flow.activity() == null
            }
            // This is set before posting because ConsentPlatform.run returns early unless it is
            // the manager's current platform.
            platform = newPlatform
            showing = true
            MainThread.postAction(newPlatform)
        }
    }

    /**
     * A flowMode below 0 keeps the current mode. The pending flow is consumed even when invalid,
     * so it is never tried again.
     */
    fun onSettingsLoaded(data: ConsentData) {
        data.flowMode.let {
            if (it > -1) mode = it
        }
        val flow = pendingFlow ?: return
        pendingFlow = null
        if (!flow.isValid()) return

        if (mode == 0) {
            status = if (ConsentServices.settings.isAvailable) {
                5
            } else 4
            reportResult(status, flow.callback())
            return
        }

        if (ConsentServices.shouldAutoShow()) {
            flow.setForceShow(true)
        }
        if (ConsentServices.debugEnabled) {
            Log.d("CAS.AI", "Consent Flow: Presented automatically")
        }
        // showing is set before the posted launch runs. resumeFlow always launches with retry,
        // giving the platform three retries on connection failures.
        showing = true
        MainThread.postAction { resumeFlow(flow) }
    }

    private fun resumeFlow(flow: ConsentFlow) {
        launchFlow(flow, forced = false, retry = true)
    }

    /**
     * Runs on the main thread. Unless flag value 1 is set, it attaches and binds the flow's
     * activity as the host, so the repeated launchFlow sees that activity as current and proceeds
     * past the activity check.
     */
    private fun openFlow(activity: Activity, flow: ConsentFlow, forceShow: Boolean, retry: Boolean) {
        if ((ConsentServices.flags and 1) != 1) {
            val activityHost = ConsentServices.attachActivity(activity)
            ConsentServices.bindActivity(activityHost)
        }
        ConsentServices.manager.launchFlow(flow, forceShow, retry)
    }
}
