/*
 * Checks the order in which MainActivity plays regular and app videos, and how it counts plays,
 * using PlayerTest's scripted server, stored files and stepped looper clock. Each test either
 * scripts replies or goes offline and stores files, then starts the activity and reads back
 * playOrder, the status text or the pending_plays preference.
 */
package com.dorvalio.tv

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : PlayerTest() {

    @Test
    fun appVideosTakeTurnsAfterEveryDelayRegularVideos() {
        // A delay of 2 puts two regular videos before each app video. The regular list comes back
        // as c, a, b but plays as a, b, c, so it is ordered by file name.
        reply("get_videodelay", """{"appvideodelay":"2"}""")
        reply("get_videos", "[${video(1, "c.mp4")},${video(2, "a.mp4")},${video(3, "b.mp4")}]")
        reply("get_appvideo", "[${appVideo(10, "x.mp4")},${appVideo(11, "y.mp4")}]")
        val activity = start().get()
        // Trace: a, b, then app x; c, a, then app y; then b. The regular list wraps after c and
        // the app videos alternate x, y.
        assertEquals(listOf("a.mp4", "b.mp4", "x.mp4", "c.mp4", "a.mp4", "y.mp4", "b.mp4"), playOrder(activity, 7))
    }

    @Test
    fun withNoRegularVideoTheAppVideosPlayInTurn() {
        // Offline no fetch happens, so only the files stored below can play.
        offline()
        store("app_videos", "x.mp4", "y.mp4")
        // With no regular file the app videos simply repeat in turn: x, y, x.
        assertEquals(listOf("x.mp4", "y.mp4", "x.mp4"), playOrder(start().get(), 3))
    }

    @Test
    fun aVanishedFileShowsAnErrorAndIsSkipped() {
        offline()
        store("videos", "a.mp4", "b.mp4", "c.mp4")
        val activity = start().get()
        // Deleted after start, so b.mp4 was listed when the activity began but is gone when its
        // turn comes.
        context.filesDir.resolve("videos/b.mp4").delete()
        // playOrder records only items that become current, so b.mp4 never appears between a and
        // c.
        assertEquals(listOf("a.mp4", "c.mp4"), playOrder(activity, 2))
        assertEquals("فایل ویدئو یافت نشد", activity.findViewById<TextView>(R.id.status_text).text.toString())
    }

    @Test
    fun playsAreCountedAndKeptUntilTheServerAnswersSuccess() {
        reply("get_videos", "[${video(7, "a.mp4")}]")
        // A reply other than success leaves the count pending.
        reply("update_playcount", """{"status":"failed"}""")
        val activity = start().get()
        runUntil { sent("update_playcount").isNotEmpty() }
        // The first report carries one play and the serial that setup put in ANDROID_ID.
        assertEquals("video_id=7&increment=1&serial=tv-1", form(sent("update_playcount")[0]))
        // The single video loops, so two unacknowledged plays build up to 2 for id 7.
        runUntil { prefs.getString("pending_plays", null) == """{"7":2}""" }
        reply("update_playcount", """{"status":"success"}""")
        runUntil { prefs.getString("pending_plays", null) == "{}" }
        // Once success arrives, the three pending plays go up as one increment of 3 and the map is
        // emptied.
        assertTrue(sent("update_playcount").any { form(it) == "video_id=7&increment=3&serial=tv-1" })
        assertEquals("a.mp4", playing(activity))
    }

    @Test
    fun offlineThePlayerUsesTheSavedDelayFilesAndIdsAndKeepsCounting() {
        offline()
        store("videos", "a.mp4", "b.mp4")
        store("app_videos", "x.mp4")
        // Saved state from an earlier run: delay 1 and the file-name-to-id maps used for counting.
        prefs.edit().putInt("video_delay", 1).putString("video_ids", """{"a.mp4":1,"b.mp4":2}""")
            .putString("app_video_ids", """{"x.mp4":10}""").commit()
        val activity = start().get()
        // Delay 1 puts one regular video before each app video: a, x, b, x.
        assertEquals(listOf("a.mp4", "x.mp4", "b.mp4", "x.mp4"), playOrder(activity, 4))
        // Ids 1, 10 and 2 have one play each, so the second x.mp4, which has only just started, is
        // not yet counted.
        assertEquals("""{"1":1,"10":1,"2":1}""", prefs.getString("pending_plays", null))
        assertTrue(requests.isEmpty())
    }
}
