/*
 * Base class for the player tests: it runs MainActivity under Robolectric against a MockWebServer
 * whose dispatcher answers each request from the replies map by its action query parameter and
 * serves the clip for any /media/ path. setUpDevice must finish before start(): it fixes the
 * device serial, starts the server and stores its address as base_url, which the activity reads
 * when it launches. Helpers build the server's JSON, put files in place, switch the network off,
 * and step the main looper until a condition holds.
 */
package com.dorvalio.tv

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts MainActivity as Android does, against a local server that answers each api.php action
 * from [replies] and serves the test clip under /media/, and moves the main looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTest {
    val context: Context = RuntimeEnvironment.getApplication()
    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    val server = MockWebServer()
    /**
     * Filled on MockWebServer's own threads while the test thread reads it, hence a concurrent
     * list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Action name to canned reply; any action not in it gets a 404.
     */
    val replies = mutableMapOf<String, MockResponse>()
    /**
     * One real media clip, served for every /media/ path and written by store for every name.
     */
    val clip = javaClass.getResource("/clip.mp4")!!.readBytes()

    @Before
    fun setUpDevice() {
        // Retrofit and OkHttp call back on the main thread only on a device's VM.
        System.setProperty("java.vm.name", "Dalvik")
        // Frames only as the clock moves: else the ticker's endless animation keeps idleFor running.
        ShadowChoreographer.setPaused(true)
        // The serial tv-1 that the form bodies in the tests expect.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "tv-1")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The file name in the path is ignored: every media request gets the same clip.
                if (request.path!!.startsWith("/media/")) return MockResponse().setBody(Buffer().write(clip))
                // The dispatcher reads the map on each request, so a test can change a reply part
                // way through.
                return replies[request.requestUrl!!.queryParameter("action")] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // url("/") ends in a slash, so it can serve as the base for api.php calls.
        prefs.edit().putString("base_url", server.url("/").toString()).commit()
    }

    @After
    fun stopServer() = server.shutdown()

    fun reply(action: String, json: String) { replies[action] = MockResponse().setBody(json) }

    /**
     * The URL uses only the last path segment of name, so "../x.mp4" would be served at
     * /media/x.mp4 while filename keeps "../".
     */
    fun video(id: Int, name: String, subtitle: String = "") =
        """{"id":$id,"url":"${server.url("/media/" + name.substringAfterLast('/'))}","filename":"$name","expiry_date":"2030-01-01","subtitle":"$subtitle"}"""

    /**
     * Here id and active are JSON strings, unlike the numeric id in video.
     */
    fun appVideo(id: Int, name: String, active: String = "1") =
        """{"id":"$id","url":"${server.url("/media/$name")}","filename":"$name","active":"$active"}"""

    /**
     * Reads a clone so the recorded body is not used up and form can be called again on the same
     * request.
     */
    fun form(request: RecordedRequest) = request.body.clone().readUtf8()

    /**
     * Fails if the folder does not exist; sorted so the result can be compared with a list.
     */
    fun files(folder: String) = File(context.filesDir, folder).list()!!.sorted()

    fun playing(activity: MainActivity) = activity.findViewById<StyledPlayerView>(R.id.player_view)
        .player?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment

    /** The files that the player starts, in order, until there are [count] of them. */
    fun playOrder(activity: MainActivity, count: Int): List<String> {
        // A new entry is added each time currentMediaItem changes identity, so the same file
        // played again as a new item counts again. Example: a, x, a as three items yields [a, x,
        // a].
        val order = mutableListOf<String>()
        var last: Any? = null
        runUntil {
            val item = activity.findViewById<StyledPlayerView>(R.id.player_view).player?.currentMediaItem
            if (item != null && item !== last) order += playing(activity)!!
            last = item
            order.size >= count
        }
        return order
    }

    /**
     * Media downloads carry no action, so their path stands in.
     */
    fun actions() = requests.map { it.requestUrl!!.queryParameter("action") ?: it.path }

    fun sent(action: String) = requests.filter { it.requestUrl!!.queryParameter("action") == action }

    /**
     * Creates filesDir/folder if needed and writes the clip under each name.
     */
    fun store(folder: String, vararg names: String) = names.forEach {
        File(context.filesDir, folder).apply { mkdirs() }.resolve(it).writeBytes(clip)
    }

    fun offline() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Capabilities with no transport make the active network look disconnected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper, 50 ms of its clock at a time, until [done] or 30 s of real time. */
    fun runUntil(done: () -> Boolean) {
        // Thirty seconds of wall time; the failure message lists every action sent so far.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; requests: ${actions()}" }
            // Each pass moves the looper clock by 50 ms, then sleeps 2 ms so server and download
            // threads can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }
}
