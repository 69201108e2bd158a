/*
 * Joins name, separator and message into one logcat line at the given priority and tag.
 */
package com.velvovik.internal.consent

import android.util.Log

internal object DebugLog {
    fun log(name: String, separator: String, message: String, priority: Int, tag: String) {
        Log.println(priority, tag, name + separator + message)
    }
}
