/*
 * Checks how MainActivity syncs its content: the saved video delay, downloading and pruning
 * regular and app video files, and the name-to-id maps kept in prefs. Each test seeds local files
 * or prefs, scripts the server (sometimes by wrapping its dispatcher to cut or delay a download),
 * starts the activity, and checks the folders, the media requests and the prefs.
 */
package com.dorvalio.tv

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : PlayerTest() {

    /**
     * Clears earlier requests so that only this start is seen. get_subtitle_type is the step after
     * get_videodelay, so by then the delay is saved. -1 means it was never saved.
     */
    private fun delayAfterStart(): Int {
        requests.clear()
        start()
        runUntil { sent("get_subtitle_type").isNotEmpty() }
        return prefs.getInt("video_delay", -1)
    }

    @Test
    fun videoDelayIsSavedFallsBackToTwoAndSurvivesAnHttpError() {
        reply("get_videodelay", """{"appvideodelay":"3"}""")
        assertEquals(3, delayAfterStart())
        // A 500 leaves the saved 3 in place.
        replies["get_videodelay"] = MockResponse().setResponseCode(500)
        assertEquals(3, delayAfterStart())
        // A value that is not a number falls back to 2.
        reply("get_videodelay", """{"appvideodelay":"soon"}""")
        assertEquals(2, delayAfterStart())
    }

    @Test
    fun videoSyncDownloadsWhatIsMissingDeletesWhatIsUnlistedAndSkipsOutsideNames() {
        store("videos", "a.mp4", "old.mp4")
        // old.mp4 is not listed; ../x.mp4 would reach outside the folder; cut.mp4's download drops
        // part way through its body.
        reply("get_videos", "[${video(1, "a.mp4")},${video(2, "b.mp4")},${video(3, "../x.mp4")},${video(4, "cut.mp4")}]")
        val serve = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve.dispatch(request)
                .apply { if (request.path == "/media/cut.mp4") setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        }
        start()
        runUntil { sent("get_appvideo").isNotEmpty() }
        // old.mp4 was deleted, the cut download left no file, and a.mp4 was kept without a new
        // download.
        assertEquals(listOf("a.mp4", "b.mp4"), files("videos"))
        // Only b and cut were requested: a.mp4 was already present and the ../x.mp4 entry was
        // never fetched.
        assertEquals(listOf("/media/b.mp4", "/media/cut.mp4"), actions().filter { it!!.startsWith("/media/") }.sortedBy { it })
        assertFalse(context.filesDir.resolve("x.mp4").exists())
        // Only the a and b ids are checked, as a fragment of the stored JSON.
        assertTrue(prefs.getString("video_ids", "")!!.contains(""""a.mp4":1,"b.mp4":2"""))
    }

    @Test
    fun onlyActiveAppVideosAreDownloadedOneAfterAnother() {
        store("videos", "a.mp4")
        store("app_videos", "old.mp4")
        // z.mp4 has active "0" and must not be downloaded.
        reply("get_appvideo", "[${appVideo(10, "x.mp4")},${appVideo(11, "y.mp4")},${appVideo(12, "z.mp4", "0")}]")
        val times = mutableMapOf<String, Long>()
        val serve = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Records when each path is first requested.
                times.putIfAbsent(request.path!!, System.nanoTime())
                return serve.dispatch(request).apply { if (request.path == "/media/x.mp4") setBodyDelay(300, TimeUnit.MILLISECONDS) }
            }
        }
        start()
        runUntil { files("app_videos") == listOf("x.mp4", "y.mp4") && prefs.contains("app_video_ids") }
        // y.mp4 was requested at least 300 ms (300,000,000 ns) after x.mp4, so its download waited
        // for x's slowed body to finish.
        assertTrue(times["/media/y.mp4"]!! - times["/media/x.mp4"]!! >= 300_000_000)
        // Only the active app videos get ids, and old.mp4 is gone from the folder.
        assertEquals("""{"x.mp4":10,"y.mp4":11}""", prefs.getString("app_video_ids", null))
    }

    @Test
    fun withNoActiveAppVideoTheLocalAppFilesStay() {
        store("videos", "a.mp4")
        store("app_videos", "old.mp4")
        // The only app video is inactive, so the server lists no active app video.
        reply("get_appvideo", "[${appVideo(12, "z.mp4", "0")}]")
        val activity = start().get()
        // Waits until playback starts, by which time the sync has run.
        runUntil { playing(activity) != null }
        assertEquals(listOf("old.mp4"), files("app_videos"))
    }
}
