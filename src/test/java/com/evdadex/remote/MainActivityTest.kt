package com.evdadex.remote

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.evdadex.remote.stubs.ReportStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var activity: MainActivity? = null

    @After fun tearDown() {
        Session.disconnect()
        activity?.let { Robolectric.buildActivity(MainActivity::class.java) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20); idle() }
    }

    /** Launches the app and accepts the EULA, as a user does on first run. */
    private fun launch(acceptEula: Boolean = true): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity = a
        if (acceptEula) { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
        return a
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun screen() = activity!!.window.decorView
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun find(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text } as TextView
    private fun has(root: View, text: String) = views(root).any { it is TextView && it.isShown && it.text.toString() == text }
    private fun tap(root: View, res: Int) { find(root, app.getString(res)).performClick(); idle() }

    @Test fun firstLaunchAsksForTheEulaOnceThenRemembersIt() {
        val a = launch(acceptEula = false)
        val eula = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(eula.isShowing)
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).title)
        eula.onBackPressed()
        assertTrue(eula.isShowing)
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(Store.eulaAccepted(a))
        ShadowAlertDialog.reset()
        launch(acceptEula = false)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(has(screen(), app.getString(R.string.pair_title)))
    }

    private fun openSettings(item: Int) { tap(screen(), R.string.settings); tap(dialogView(), item) }

    @Test fun avOffsetSliderSetsLabelSessionAndStore() {
        launch()
        tap(screen(), R.string.settings)
        val bar = views(dialogView()).filterIsInstance<SeekBar>().single()
        assertEquals(100, bar.progress)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 80, true)
        assertEquals(-100L, Session.avOffsetMs)
        assertEquals(-100L, Store.avOffset(app))
        assertTrue(has(dialogView(), app.getString(R.string.av_offset) + ": -100 ms"))
    }

    @Test fun thaiChosenInSettingsShowsAtOnce() {
        launch()
        tap(screen(), R.string.settings)
        find(dialogView(), "ไทย").performClick(); idle()
        assertEquals("th", Store.language(app))
        assertTrue(has(screen(), activity!!.getString(R.string.pair_title)))
        assertTrue(activity!!.getString(R.string.pair_title) != "Pair with your PC")
    }

    @Test fun aboutShowsVersionLicencesAndEula() {
        launch()
        openSettings(R.string.about)
        val about = dialogView()
        assertTrue(has(about, app.getString(R.string.version, "1.0.0")))
        tap(about, R.string.licenses)
        assertTrue(has(dialogView(), app.getString(R.string.licenses_body)))
        tap(about, R.string.eula_read)
        assertTrue(has(dialogView(), app.getString(R.string.eula_body)))
    }

    @Test fun problemReportIsSentRefusedWhenEmptyAndFailsWithoutServer() {
        val server = ReportStandIn()
        Store.setReportUrl(app, server.url)
        launch()
        openSettings(R.string.report_problem)
        val fields = views(dialogView()).filterIsInstance<EditText>()
        tap(dialogView(), R.string.report_send)
        assertTrue(has(dialogView(), app.getString(R.string.report_fill)))
        fields[0].setText("me@example.com"); fields[1].setText("the picture froze")
        views(dialogView()).filterIsInstance<CheckBox>().single().isChecked = true
        FileLog.log("log line for the report")
        tap(dialogView(), R.string.report_send)
        waitFor("sent") { has(dialogView(), app.getString(R.string.report_sent)) }
        val r = server.reports.single()
        assertEquals("the picture froze", r.getString("message"))
        assertTrue(r.getString("log").contains("log line for the report"))
        server.stop()
        tap(dialogView(), R.string.report_send)
        waitFor("failed") { has(dialogView(), app.getString(R.string.report_failed)) }
    }
}
