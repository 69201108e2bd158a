/*
 * Loads a class by name with Class.forName and turns ClassNotFoundException into null; other
 * errors still propagate.
 */
package com.velvovik.internal

internal object ClassUtils {

    /**
     * Returns the class of that name, or null when the build does not include it.
     */
    fun findClass(name: String): Class<*>? {
        return try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            null
        }
    }
}
