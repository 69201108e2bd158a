/*
 * Asks for GDPR consent with an AlertDialog and keeps the answer under one preferences key. Both
 * entry points end in checkStatus, which reads ConsentServices.settings and
 * ConsentUtils.preferences together with the forceShow and detail inherited from ConsentPlatform,
 * and reports each outcome through finish.
 */
package com.velvovik.internal.consent

import android.app.AlertDialog
import android.content.DialogInterface
import com.velvovik.internal.services.ConsentServices

/**
 * Consent platform without the User Messaging Platform: a plain dialog whose decision is stored in
 * the preferences.
 */
internal class SimpleGdprPlatform : ConsentPlatform() {

    override fun requestInfo() {
        // Nothing to fetch
        ready = true
        checkStatus()
    }

    /**
     * Not available gives 4, and a stored decision without forceShow gives 3. Only then is the
     * dialog shown; either answer is stored and gives 3.
     */
    override fun checkStatus() {
        if (!ConsentServices.settings.isAvailable) {
            finish(4)
            return
        }
        val preferences = ConsentUtils.preferences
        // Only the key's presence counts, so a stored Decline skips the dialog just as an Accept
        // does; forceShow asks again and overwrites it.
        if (!forceShow && preferences.contains("consent_gdpr_accepted")) {
            finish(3)
            return
        }
        val activity = findActivity() ?: return
        val onAnswer = DialogInterface.OnClickListener { _, which ->
            preferences.edit()
                .putBoolean("consent_gdpr_accepted", which == DialogInterface.BUTTON_POSITIVE)
                .apply()
            finish(3)
        }
        var message = "We and our partners use your data to personalise ads and measure their " +
            "performance. Do you agree?"
        detail?.let { message += "\n\nPrivacy policy: $it" }
        // Not cancelable, so Back or a tap outside cannot close it without storing an answer.
        AlertDialog.Builder(activity)
            .setTitle("Your privacy")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Accept", onAnswer)
            .setNegativeButton("Decline", onAnswer)
            .show()
    }
}
