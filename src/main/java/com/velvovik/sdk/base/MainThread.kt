/*
 * Runs actions on the main looper, either at once or posted, optionally after a delay in
 * milliseconds.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

internal object MainThread {

    /**
     * Each access creates a new Handler on the main looper; all of them post to the same queue.
     */
    private val handler: Handler
        get() = Handler(Looper.getMainLooper())

    fun postAction(action: Runnable) {
        handler.post(action)
    }

    /**
     * Runs the action at once when called on the main thread, otherwise posts it there.
     */
    fun execute(action: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run()
        } else {
            postAction(action)
        }
    }

    fun postDelayed(delayMillis: Long, action: Runnable) {
        handler.postDelayed(action, delayMillis)
    }
}
