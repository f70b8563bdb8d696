/*
 * Checks the subtitle ticker for each subtitle_type the server can return: site lines over the
 * configured colour, gold prices, the video's own subtitle, disabled, and no ticker while an app
 * video plays. ticker() scripts the type and one regular video that has its own line, starts the
 * activity and waits until a.mp4 plays.
 */
package com.dorvalio.tv

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleTest : PlayerTest() {

    private fun ticker(type: String): Pair<MainActivity, TextView> {
        reply("get_subtitle_type", """{"subtitle_type":"$type"}""")
        reply("get_videos", "[${video(1, "a.mp4", "the video's own line")}]")
        val activity = start().get()
        runUntil { playing(activity) == "a.mp4" }
        return activity to activity.findViewById(R.id.subtitle_text)
    }

    /**
     * null means the ticker is not visible.
     */
    private fun shown(text: TextView) = if (text.visibility == View.VISIBLE) text.text.toString() else null

    @Test
    fun siteLinesRotateOnTheSettingsColour() {
        // The colour string "#FF00FF00" should end up as the background drawable's colour.
        reply("get_subtitles", """{"subtitles":["one","two"],"settings":{"subtitle_bg_color":"#FF00FF00","subtitle_type":"site","logo_url":""}}""")
        val (activity, text) = ticker("site")
        runUntil { shown(text) == "one" }
        runUntil { shown(text) == "two" }
        // The hex literal is a Long because it exceeds Int range; toInt gives the same 32-bit ARGB
        // value.
        assertEquals(0xFF00FF00.toInt(), (activity.findViewById<View>(R.id.subtitle_background).background as ColorDrawable).color)
    }

    @Test
    fun goldPricesShowTheLastEntry() {
        val price = """{"id":%d,"domestic_gold":"%s","international_gold":"2","dollar":"3","bitcoin":"4","ethereum":"5","coin":"6"}"""
        // Two entries with ids 1 and 2; only the values of id 2 (domestic 100) appear on screen,
        // never "old".
        reply("get_gold_prices", "[${price.format(1, "old")},${price.format(2, "100")}]")
        val (_, text) = ticker("gold_price")
        // The lines alternate: first the domestic and international gold values 100 and 2, then
        // the dollar and bitcoin values 3 and 4.
        runUntil { shown(text) == "طلای داخلی: 100 تومان  |  طلای جهانی: 2 دلار" }
        runUntil { shown(text) == "دلار: 3 تومان  |  بیت‌کوین: 4 دلار" }
    }

    @Test
    fun videoTypeShowsEachVideosOwnSubtitle() {
        val (_, text) = ticker("video")
        // Shown as soon as a.mp4 plays, without waiting.
        assertEquals("the video's own line", shown(text))
    }

    @Test
    fun disabledHidesTheTicker() {
        val (activity, text) = ticker("disabled")
        assertEquals(null, shown(text))
        // Disabled hides the background as well as the text.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subtitle_background).visibility)
    }

    @Test
    fun appVideosShowNoTicker() {
        // Delay 1 puts one regular video before the app video, so the order is a, x, a. Going back
        // to a.mp4 brings its line back.
        reply("get_videodelay", """{"appvideodelay":"1"}""")
        reply("get_appvideo", "[${appVideo(10, "x.mp4")}]")
        val (activity, text) = ticker("video")
        runUntil { playing(activity) == "x.mp4" }
        assertEquals(null, shown(text))
        runUntil { playing(activity) == "a.mp4" }
        assertEquals("the video's own line", shown(text))
    }
}
