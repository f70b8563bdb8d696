/*
 * Checks what MainActivity does from launch to teardown: the splash and keep-screen-on flag, the
 * offline empty state, going through every fetch even when each one fails, registering and
 * reporting plays again every ten minutes, and releasing the player and timers on stop. Each test
 * starts the activity, steps the looper clock, and checks views, window state or the requests the
 * server recorded.
 */
package com.dorvalio.tv

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : PlayerTest() {

    @Test
    fun splashStaysUpForSevenSecondsAtMostWhileTheContentLoads() {
        // The first fetch never gets an answer, so the content is still loading throughout the
        // test.
        replies["get_videodelay"] = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        val activity = start().get()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val status = activity.findViewById<TextView>(R.id.status_text)
        // After 1 s the loading message shows.
        assertEquals("در حال دریافت اطلاعات...", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val observer = activity.window.decorView.viewTreeObserver
        // dispatchOnPreDraw returns true when a listener cancels the draw, so the splash still
        // holds the first frame at 1 s.
        assertTrue("splash holds the first frame", observer.dispatchOnPreDraw())
        // Another 6 s takes the clock to 7 s, after which nothing holds the frame.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        assertFalse("splash is gone after 7 s", observer.dispatchOnPreDraw())
    }

    @Test
    fun offlineWithNothingStoredSaysNoVideoIsAvailable() {
        offline()
        val activity = start().get()
        val status = activity.findViewById<TextView>(R.id.status_text)
        // Offline with no files, the status line shows the empty-state message, the player view is
        // still in place, and no request is made.
        assertEquals("هیچ ویدئویی در دسترس نیست", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue(activity.findViewById<View>(R.id.player_view) is StyledPlayerView)
        assertTrue(requests.isEmpty())
    }

    @Test
    fun failedFetchesGoOnThroughEveryStep() {
        // No reply is scripted, so every action gets a 404.
        val activity = start().get()
        val status = activity.findViewById<TextView>(R.id.status_text)
        runUntil { status.text.toString() == "هیچ ویدئویی در دسترس نیست" }
        // distinct keeps each action's first appearance, so this checks the order of the fetch
        // steps. register_device is filtered out so that its timing does not affect the order.
        assertEquals(
            listOf("get_videodelay", "get_subtitle_type", "get_videos", "get_appvideo"),
            actions().filter { it != "register_device" }.distinct())
    }

    @Test
    fun registersAtStartAndEveryTenMinutesWithLeftoverCounts() {
        // A count left over from an earlier run.
        prefs.edit().putString("pending_plays", """{"5":2}""").commit()
        start()
        runUntil { sent("update_playcount").size == 1 && sent("get_appvideo").isNotEmpty() }
        assertEquals("serial=tv-1", form(sent("register_device").single()))
        // The leftover count is sent as it was stored, with the serial.
        assertEquals("video_id=5&increment=2&serial=tv-1", form(sent("update_playcount")[0]))
        // Ten minutes of clock start the next round: register again, fetch again, and resend the
        // count, which stayed pending because its report got a 404.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES)
        runUntil { sent("register_device").size == 2 && sent("update_playcount").size == 2 && sent("get_videodelay").size == 2 }
    }

    @Test
    fun stopReleasesThePlayerAndTheTimers() {
        // Site subtitles give the ticker a rotating text whose change would show if a timer were
        // still running.
        reply("get_subtitle_type", """{"subtitle_type":"site"}""")
        reply("get_subtitles", """{"subtitles":["one","two","three"],"settings":{"subtitle_bg_color":"#FF000000","subtitle_type":"site","logo_url":""}}""")
        reply("get_videos", "[${video(1, "a.mp4")}]")
        val controller = start()
        runUntil { playing(controller.get()) == "a.mp4" }
        val player = controller.get().findViewById<StyledPlayerView>(R.id.player_view).player!!
        val ticker = controller.get().findViewById<TextView>(R.id.subtitle_text)
        val line = ticker.text.toString()
        controller.pause().stop().destroy()
        // After destroy the player is back in the idle state.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // Eleven minutes of clock, plus real time for any network thread. Only the first
        // registration exists and the ticker text is unchanged, so no timer fired after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.MINUTES)
        Thread.sleep(200)
        assertEquals(1, sent("register_device").size)
        assertEquals(line, ticker.text.toString())
    }
}
