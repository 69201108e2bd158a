/*
 * Keeps the application context strongly and the activity weakly; currentContext returns the
 * activity itself, so it too is null once the activity is collected.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * Holds the attached activity weakly, so the host never keeps it alive.
 */
internal class ActivityHost(activity: Activity) {
    val context: Context = activity.applicationContext
    private val activity = WeakReference(activity)

    fun currentActivity(): Activity? = activity.get()

    fun currentContext(): Context? = currentActivity()
}
