package com.evdadex.remote

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.evdadex.remote.stubs.PcStandIn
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
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var activity: MainActivity? = null
    private val pc = PcStandIn()

    @After fun tearDown() { Session.disconnect(); pc.close() }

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

    private fun glasses() = ShadowDialog.getShownDialogs().filterIsInstance<GlassesPresentation>().singleOrNull { it.isShowing }

    /** Fills the form with the stand-in's address and PIN and taps Pair, as the user does. */
    private fun tapPair() {
        val (address, pin) = views(screen()).filterIsInstance<EditText>()
        address.setText("127.0.0.1:${pc.port}"); pin.setText(pc.pin)
        tap(screen(), R.string.pair_connect)
    }

    private fun pair() {
        tapPair()
        waitFor("connected") { Session.state == Session.State.CONNECTED && has(screen(), pc.name) }
    }

    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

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

    @Test fun pairingFormPairsAndRefusesEmptyFields() {
        launch()
        tap(screen(), R.string.pair_connect)
        assertEquals(app.getString(R.string.pair_ip_hint), views(screen()).filterIsInstance<EditText>()[0].error)
        assertEquals(Session.State.IDLE, Session.state)
        pair()
        assertTrue(has(screen(), app.getString(R.string.status_connected)))
        assertEquals(listOf("127.0.0.1"), Store.paired(app)!!.ips)
    }

    @Test fun pairingAttemptShowsUntilItEnds() {
        launch()
        pc.pairing = false
        tapPair()
        waitFor("refused") { has(screen(), "E_NOT_PAIRING") && has(screen(), app.getString(R.string.pair_title)) }
        pc.pairing = true; pc.confirms = false
        tapPair()
        waitFor("waiting") { has(screen(), "127.0.0.1") && has(screen(), app.getString(R.string.status_waiting_confirm)) }
        assertTrue(!has(screen(), "E_NOT_PAIRING"))
        tap(screen(), R.string.disconnect)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Session.State.IDLE, Session.state)
        assertTrue(has(screen(), app.getString(R.string.pair_title)))
        assertNull(Store.paired(app))
    }

    @Test fun disconnectConnectAndForgetAskFirst() {
        launch(); pair()
        tap(screen(), R.string.disconnect)
        assertEquals(app.getString(R.string.disconnect_confirm_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Session.State.IDLE, Session.state)
        assertTrue(has(screen(), app.getString(R.string.status_idle)))
        tap(screen(), R.string.connect)
        waitFor("reconnected") { has(screen(), app.getString(R.string.status_connected)) }
        tap(screen(), R.string.disconnect)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        tap(screen(), R.string.forget)
        assertEquals(app.getString(R.string.forget_confirm_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertNull(Store.paired(app))
        assertTrue(has(screen(), app.getString(R.string.pair_title)))
    }

    @Test fun statusCodesStatsAndMissingGlassesShow() {
        launch(); pair()
        assertTrue(has(screen(), app.getString(R.string.status_no_glasses) + "\n" + app.getString(R.string.no_glasses_hint)))
        pc.status("E_BUSY")
        waitFor("code") { has(screen(), "E_BUSY") }
        waitFor("stats") { views(screen()).any { it is TextView && it.text.startsWith("recv=") } }
        pc.dropLink()
        waitFor("stored key") { "auth" in pc.modes && Session.state == Session.State.CONNECTED }
        pc.dropLink()
        waitFor("retrying") { has(screen(), app.getString(R.string.status_retrying)) }
        waitFor("back") { has(screen(), app.getString(R.string.status_connected)) }
    }

    @Test fun glassesShowHintsCoverAndFollowPlugging() {
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        launch()
        val decor = glasses()!!.window!!.decorView
        val cover = (views(decor).filterIsInstance<SurfaceView>().single().parent as ViewGroup).getChildAt(1)
        assertTrue(has(decor, app.getString(R.string.connect_hint_suffix)))
        pair()
        assertTrue(has(decor, app.getString(R.string.start_hint_line1)))
        assertTrue(has(screen(), app.getString(R.string.start_hint)))
        assertEquals(View.VISIBLE, cover.visibility)
        pc.startStream()
        waitFor("picture") { cover.visibility == View.GONE }
        assertTrue(!has(decor, app.getString(R.string.start_hint_line1)))
        tap(screen(), R.string.screen_off)
        assertEquals(View.VISIBLE, cover.visibility)
        tap(screen(), R.string.screen_off)
        assertEquals(View.GONE, cover.visibility)
        assertEquals(Session.State.CONNECTED, Session.state)
        ShadowDisplayManager.removeDisplay(id); idle()
        assertNull(glasses())
        assertTrue(has(screen(), app.getString(R.string.status_no_glasses) + "\n" + app.getString(R.string.no_glasses_hint)))
    }

    @Test fun trackpadKeyboardAndRecenterSendInput() {
        launch(); pair()
        val pad = find(screen(), app.getString(R.string.hint_trackpad))
        var t = SystemClock.uptimeMillis()
        touch(pad, MotionEvent.ACTION_DOWN, 50f, 50f, t); touch(pad, MotionEvent.ACTION_MOVE, 60f, 45f, t)
        touch(pad, MotionEvent.ACTION_UP, 60f, 45f, t)
        t = SystemClock.uptimeMillis()
        touch(pad, MotionEvent.ACTION_DOWN, 20f, 20f, t); touch(pad, MotionEvent.ACTION_UP, 20f, 20f, t)
        tap(screen(), R.string.keyboard)
        val kb = views(screen()).filterIsInstance<KeyboardView>().single()
        find(kb, "a").performClick(); find(kb, "⏎").performClick(); find(kb, "⌫").performClick()
        val handle = kb.getChildAt(0)
        t = SystemClock.uptimeMillis()
        touch(handle, MotionEvent.ACTION_DOWN, 5f, 400f, t); touch(handle, MotionEvent.ACTION_MOVE, 5f, 100f, t)
        touch(handle, MotionEvent.ACTION_UP, 5f, 100f, t)
        assertEquals(kb.height + 300, kb.layoutParams.height)
        assertEquals(kb.layoutParams.height, Store.keyboardHeight(app))
        tap(screen(), R.string.recenter_pointer)
        val sent = listOf("move 10,-5", "click", "text a", "key enter", "key backspace", "recenter")
        waitFor("inputs") { pc.inputs == sent }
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
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        launch()
        tap(screen(), R.string.settings)
        find(dialogView(), "ไทย").performClick(); idle()
        assertEquals("th", Store.language(app))
        assertTrue(has(screen(), "จับคู่กับพีซีของคุณ"))
        assertTrue(has(glasses()!!.window!!.decorView, "บนโทรศัพท์เพื่อเชื่อมต่อกับพีซี"))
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

