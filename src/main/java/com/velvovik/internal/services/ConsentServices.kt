/*
 * Process-wide consent state: the manager, settings, flags and the host of the attached activity.
 * initialize has to run before anything reads activityHost, since it is lateinit and reading it
 * unset throws.
 */
package com.velvovik.internal.services

import android.app.Activity
import com.velvovik.internal.ConsentData
import com.velvovik.internal.consent.ConsentManager
import java.lang.ref.WeakReference

internal object ConsentServices {
    var debugEnabled = false

    /**
     * Bit 1 keeps a flow's own activity from being attached; bit 2 forces the automatic flow to
     * show.
     */
    var flags = 0
    var manager = ConsentManager()
    var settings = ConsentSettings()
    lateinit var activityHost: ActivityHost
    val pendingSessions = mutableListOf<Any>()
    val sessions = mutableMapOf<String, WeakReference<Any>>()

    private var ready = false

    fun attachActivity(activity: Activity) = ActivityHost(activity)

    fun bindActivity(host: ActivityHost) {
        activityHost = host
    }

    /**
     * Attaches the activity, then hands the loaded settings to the manager, which presents the
     * pending flow.
     */
    fun initialize(activity: Activity, data: ConsentData) {
        bindActivity(attachActivity(activity))
        // Set before onSettingsLoaded, so isReady is already true while the manager handles the
        // settings.
        ready = true
        manager.onSettingsLoaded(data)
    }

    fun isReady() = ready

    /**
     * For example, flags 3 has bit 2 set and gives true; flags 1 gives false.
     */
    fun shouldAutoShow() = (flags and 2) != 0
}
