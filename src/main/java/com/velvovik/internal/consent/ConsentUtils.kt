/*
 * Shared consent helpers: the default SharedPreferences of the host's application context, cached
 * through a weak reference, and a lookup from numeric consent management platform ids to display
 * names.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.ConsentServices
import java.lang.ref.WeakReference

@Suppress("DEPRECATION")
internal object ConsentUtils {

    /**
     * Held weakly so the cache does not keep the preferences alive; when it has been cleared, the
     * getter fetches them again.
     */
    private var cachedPrefs: WeakReference<SharedPreferences>? = null

    val preferences: SharedPreferences
        get() {
            var prefs = cachedPrefs?.get()
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(
                    ConsentServices.activityHost.context.applicationContext)
                cachedPrefs = WeakReference(prefs)
            }
            return prefs
        }

    /**
     * Ids not listed return "Unknown Id: " followed by the number, so the result is never empty.
     */
    fun getCmpName(id: Int): String {
        return when (id) {
            300 -> "Google UMP"
            2 -> "SFBX"
            3 -> "Liveramp"
            5 -> "Usercentrics"
            6 -> "Sourcepoint Dialogue"
            7 -> "Didomi"
            10 -> "Quantcast Choices"
            21 -> "Traffective"
            28 -> "Onetrust / Cookiepro"
            31 -> "Consentmanager"
            35 -> "BurdaForward GmbH"
            76 -> "Sibbo"
            90 -> "Commanders Act"
            123 -> "Iubenda"
            171 -> "Viber Media"
            303 -> "Impala"
            306 -> "mobile.de"
            309 -> "Kleinanzeigen"
            318 -> "Seven.One Entertainment"
            348 -> "Outfit7"
            397 -> "Autoscout24"

            else -> "Unknown Id: $id"
        }
    }
}
