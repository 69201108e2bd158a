package com.velvovik.internal

/**
 * The consent settings that the app's server sends. A flowMode of -1 or below keeps the current
 * mode.
 */
internal class ConsentData(val flowMode: Int)
