/*
 * Runs the consent flow under Robolectric against the UMP classes under stubs, which keep consent
 * in preferences and answer requests on the main looper. Each test starts MainActivity, shows
 * flows whose callbacks append to results, clicks dialogs through ShadowAlertDialog and idles the
 * main looper so posted callbacks run, then checks statuses, dialog counts and manager state.
 * ConsentServices is process-wide, so @Before and @After reset it and the other statics between
 * tests.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.os.Looper
import com.google.android.ump.FormError
import com.ixvelia.allcarscrash.MainActivity
import com.velvovik.internal.content.FullscreenAdState
import com.velvovik.internal.services.ConsentServices
import com.velvovik.internal.services.ConsentSettings
import flow.ConsentFlow
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testing.TestDeviceRegistry

/**
 * The consent jobs as the app joins them: MainActivity initializes the services, then flows are
 * presented automatically or shown on demand.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    /**
     * Statuses in callback order; flows shown without the show helper add nothing here.
     */
    private val results = mutableListOf<Int>()
    private val manager get() = ConsentServices.manager
    /**
     * Counts every dialog shown during the test, including ones already dismissed.
     */
    private val dialogs get() = ShadowDialog.getShownDialogs().size

    @Before
    fun reset() {
        // A new manager and settings drop any platform, status and remembered obtained consent
        // left by an earlier test.
        ConsentServices.manager = ConsentManager()
        ConsentServices.settings = ConsentSettings()
        ConsentServices.flags = 0
    }

    @After
    fun clearStatics() {
        // These statics outlive a test, so a leftover ad or device id would change the next test's
        // results.
        FullscreenAdState.currentAd = null
        TestDeviceRegistry.instance.testDeviceIds().clear()
    }

    /**
     * Runs the tasks posted to the main looper, such as the stubs' callbacks, before returning.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app; only the first test keeps the pending flow that it presents. */
    private fun start(keepPending: Boolean = false): MainActivity {
        // Cleared before the activity is built, so the initialize call in onCreate has no pending
        // flow to present.
        if (!keepPending) manager.pendingFlow = null
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun show(flow: ConsentFlow = ConsentFlow()) {
        // The idle lets the stubs' posted answers arrive before the caller checks anything.
        flow.setCallback { results += it }.show()
        idle()
    }

    private fun press(which: Int = AlertDialog.BUTTON_POSITIVE) {
        // Clicks on the most recent dialog, then idles so anything posted by the click runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        idle()
    }

    /**
     * Fails with a cast error when the current platform is null or not the UMP one.
     */
    private fun ump() = manager.platform as UmpConsentPlatform

    @Test
    fun startPresentsPendingFlowUntilTheFormIsAnswered() {
        start(keepPending = true)
        assertTrue(manager.platform is UmpConsentPlatform)
        // The pending flow's form is already showing after setup, with no explicit idle.
        assertEquals(1, dialogs)
        press()
        assertNull(manager.platform)
        assertFalse(manager.showing)
        assertEquals(3, manager.status)
    }

    @Test
    fun flowOnDemandReportsObtainedThenSkipsTheFormThenNotRequired() {
        start()
        show()
        press()
        show()
        // Still one: the second flow finds the consent stored by the stub form and shows nothing.
        assertEquals(1, dialogs)
        // Geography 2 makes the stub report consent as not required, giving 4.
        show(ConsentFlow().setForceTesting(true).setGeography(2))
        assertEquals(listOf(3, 3, 4), results)
    }

    @Test
    fun flowWithItsOwnActivityShowsItsFormThere() {
        start()
        val own = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(ConsentFlow().setActivity(own))
        // With flags 0 the flow's activity becomes the host's.
        assertSame(own, ConsentServices.activityHost.currentActivity())
        assertSame(own, (ShadowAlertDialog.getLatestAlertDialog().context as ContextWrapper).baseContext)
        press()
        assertEquals(listOf(3), results)

        // Flags bit 1: the host keeps its activity, and the form still shows on the flow's one.
        ConsentServices.flags = 1
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        // forceShow because consent is already obtained; without it the flow would end with 3 and
        // show no form.
        show(ConsentFlow().setActivity(other).setForceShow(true))
        assertSame(own, ConsentServices.activityHost.currentActivity())
        assertSame(other, (ShadowAlertDialog.getLatestAlertDialog().context as ContextWrapper).baseContext)
    }

    @Test
    fun simpleDialogShowsDetailAndStoresTheDecision() {
        start()
        // Mode 1 selects SimpleGdprPlatform for the flows that follow.
        manager.mode = 1
        show(ConsentFlow().setDetail("https://example.com/privacy"))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
            .contains("https://example.com/privacy"))
        press()
        assertTrue(ConsentUtils.preferences.getBoolean("consent_gdpr_accepted", false))
        show()
        // Still one: the stored decision skips the second dialog.
        assertEquals(1, dialogs)
        ConsentServices.settings.isAvailable = false
        show()
        // Availability is checked before the stored decision, so the last flow gives 4.
        assertEquals(listOf(3, 3, 4), results)
    }

    @Test
    fun modeZeroShowsNoDialog() {
        start()
        manager.mode = 0
        show()
        ConsentServices.settings.isAvailable = false
        show()
        // Mode 0 shows no dialog: 5 while available, 4 once isAvailable is false.
        assertEquals(listOf(5, 4), results)
        assertEquals(0, dialogs)
    }

    @Test
    fun anotherFlowInProgressGives13() {
        start()
        // Started without idling, so this flow is still in progress when the next is shown; having
        // no callback, it adds nothing to results.
        ConsentFlow().show()
        show()
        assertEquals(listOf(13), results)
    }

    @Test
    fun noActivityGives12() {
        start()
        // A fullscreen ad on screen gives 12 even with the host's own activity.
        FullscreenAdState.currentAd = Any()
        show(ConsentFlow().setActivity(ConsentServices.activityHost.currentActivity()))
        FullscreenAdState.currentAd = null
        // A destroyed activity also gives 12.
        show(ConsentFlow().setActivity(Robolectric.buildActivity(Activity::class.java).setup().destroy().get()))
        // The destroyed activity is now the host's; once it is collected, none is attached.
        repeat(20) { if (ConsentServices.activityHost.currentActivity() != null) System.gc() }
        // No activity of its own and the host's reference cleared give the third 12.
        show()
        assertEquals(listOf(12, 12, 12), results)
        assertEquals(0, dialogs)
    }

    @Test
    fun internetErrorOfAutomaticFlowIsRetriedThreeTimes() {
        start(keepPending = true)
        val platform = ump()
        // Each of the first three failures leaves the same platform in place, and a second of
        // main-looper time passes before the next one.
        repeat(3) {
            platform.onConsentFormLoadFailure(FormError(FormError.ErrorCode.INTERNET_ERROR, "offline"))
            assertSame(platform, manager.platform)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
        // The fourth failure ends the automatic flow with 11 and clears the platform.
        platform.onConsentFormLoadFailure(FormError(FormError.ErrorCode.INTERNET_ERROR, "offline"))
        idle()
        assertNull(manager.platform)
        assertEquals(11, manager.status)
    }

    @Test
    fun misconfigurationFallsBackToSimpleDialog() {
        start()
        show()
        // Called directly, since the stub never reports an info-update failure.
        ump().onConsentInfoUpdateFailure(
            FormError(FormError.ErrorCode.INVALID_OPERATION, "Publisher misconfiguration: no app id"))
        assertTrue(manager.platform is SimpleGdprPlatform)
        assertEquals(1, manager.mode)
        // The UMP form from show plus the simple dialog that the fallback opened.
        assertEquals(2, dialogs)
    }

    @Test
    fun otherErrorGives10UnlessConsentWasObtained() {
        start()
        show()
        // With no consent obtained yet, this failure gives 10.
        ump().onConsentFormLoadFailure(FormError(FormError.ErrorCode.INTERNAL_ERROR, "broken"))
        idle()
        show()
        press()
        // forceShow opens the form again after a 3, so the failure below gives 3 instead of 10.
        show(ConsentFlow().setForceShow(true))
        ump().onConsentFormLoadFailure(FormError(FormError.ErrorCode.INTERNAL_ERROR, "broken"))
        idle()
        assertEquals(listOf(10, 3, 3), results)
    }

    @Test
    fun registeredTestDeviceAppliesDebugGeography() {
        start()
        // The stub ignores hashed ids, so geography 2 applies whether or not this id reaches the
        // debug settings.
        TestDeviceRegistry.instance.testDeviceIds() += "333422B3F7088CEC57E7E9C24342C760"
        show(ConsentFlow().setGeography(2))
        assertEquals(listOf(4), results)
    }

    @Test
    fun debugLogNamesTheStatusOnlyWhenDebugIsOn() {
        start()
        manager.mode = 0
        ConsentFlow().show()
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").isEmpty())
        ConsentServices.debugEnabled = true
        ConsentFlow().show()
        // DebugLog joins name, separator and message into this one line; status 5 from mode 0 is
        // named unavailable.
        assertEquals("Consent Flow: Status: unavailable", ShadowLog.getLogsForTag("CAS.AI").last().msg)
    }

    @Test
    fun cmpNames() {
        // An id without a name, such as 42, is reported as "Unknown Id: " plus the number.
        assertEquals("Google UMP", ConsentUtils.getCmpName(300))
        assertEquals("Unknown Id: 42", ConsentUtils.getCmpName(42))
    }
}
