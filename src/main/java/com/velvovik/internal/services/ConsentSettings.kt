/*
 * Holds per-process consent settings; resolveStatus also remembers whether consent was obtained.
 */
package com.velvovik.internal.services

internal class ConsentSettings {
    /**
     * False when consent does not apply to this user.
     */
    var isAvailable = true

    /**
     * 1 when the user is under the age of consent.
     */
    var underAgeCode = 0
    private var obtained = false

    /**
     * Once a flow in this process has obtained consent (3), a later failure (10 and above)
     * resolves to 3. Any other status is returned as it is.
     */
    fun resolveStatus(status: Int): Int {
        if (status == 3) obtained = true
        // For example, 10 before any 3 stays 10, but after a 3 it gives 3; 5 is returned as is and
        // sets nothing.
        return if (status >= 10 && obtained) 3 else status
    }
}
