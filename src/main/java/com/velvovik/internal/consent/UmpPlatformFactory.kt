/*
 * Creates a new UmpConsentPlatform for the given context on every call.
 */
package com.velvovik.internal.consent

import android.content.Context

internal object UmpPlatformFactory {
    fun create(context: Context): ConsentPlatform = UmpConsentPlatform(context)
}
