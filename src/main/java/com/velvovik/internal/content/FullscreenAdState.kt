/*
 * Process-wide; the tests expect a flow to give 12 while it is set.
 */
package com.velvovik.internal.content

/**
 * The fullscreen ad on screen, or null. Whoever shows such an ad sets it while the ad is visible.
 */
internal object FullscreenAdState {
    var currentAd: Any? = null
}
