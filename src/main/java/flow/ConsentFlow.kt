/*
 * Collects a flow's settings through chainable setters, each returning the same flow, and on show
 * hands the flow to ConsentServices.manager, which reads them back through the getters.
 */
package flow

import android.app.Activity
import com.velvovik.internal.services.ConsentServices

/**
 * The app's handle on one consent flow. A disabled flow is dropped when it would be presented
 * automatically.
 */
class ConsentFlow(private val isEnabled: Boolean = true) {

    fun interface ResultCallback {
        fun onResult(status: Int)
    }

    private var activity: Activity? = null
    private var callback: ResultCallback? = null
    private var detail: String? = null
    /**
     * Defaults to 1; in the tests a flow set to 2 reports 4, consent not required.
     */
    private var geography = 1
    private var forceTesting = false
    /**
     * Unlike the other settings it has no getter; show passes it straight to launchFlow.
     */
    private var forceShow = false

    fun setActivity(activity: Activity?) = apply { this.activity = activity }

    fun setCallback(callback: ResultCallback?) = apply { this.callback = callback }

    /**
     * The privacy policy address that the simple dialog shows.
     */
    fun setDetail(detail: String?) = apply { this.detail = detail }

    fun setGeography(geography: Int) = apply { this.geography = geography }

    fun setForceTesting(forceTesting: Boolean) = apply { this.forceTesting = forceTesting }

    fun setForceShow(forceShow: Boolean) = apply { this.forceShow = forceShow }

    fun activity() = activity

    fun callback() = callback

    fun detail() = detail

    fun geography() = geography

    fun forceTesting() = forceTesting

    /**
     * Reflects only the constructor's isEnabled; no setter changes it.
     */
    fun isValid() = isEnabled

    fun show() {
        ConsentServices.manager.launchFlow(this, forceShow, false)
    }
}
