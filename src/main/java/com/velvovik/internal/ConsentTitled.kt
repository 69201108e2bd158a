/*
 * Declares one read-only title string for the types that implement it.
 */
package com.velvovik.internal

internal interface ConsentTitled {
    val title: String
}
