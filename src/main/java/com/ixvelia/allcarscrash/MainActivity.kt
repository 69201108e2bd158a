/*
 * Starts consent handling as the activity is created, setting debug logging first so that any flow
 * the initialize call presents already follows the build type.
 */
package com.ixvelia.allcarscrash

import android.app.Activity
import android.os.Bundle
import com.velvovik.internal.ConsentData
import com.velvovik.internal.services.ConsentServices

/**
 * The app's start. ConsentData(2) stands for the settings that the app's server would send: the
 * User Messaging Platform mode, which presents the pending consent flow.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConsentServices.debugEnabled = BuildConfig.DEBUG
        ConsentServices.initialize(this, ConsentData(2))
    }
}
