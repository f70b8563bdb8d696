package com.dorvalio.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host that starts the player here, as a TV starts it: `mvn test -Dtest=PlayerHost` with
 * -Dserver (the api.php address), -Dseconds (how long it runs online) and -DofflineSeconds (how
 * long it runs again after a restart without network; 0 for none). Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerHost {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Retrofit and OkHttp call back on the main thread only on a device's VM.
        System.setProperty("java.vm.name", "Dalvik")
        // Frames only as the clock moves: else the ticker's endless animation keeps idleFor running.
        ShadowChoreographer.setPaused(true)
        ShadowLog.stream = System.out
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("serial", "tv-1"))
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("base_url", System.getProperty("server", "http://127.0.0.1:8080/")).commit()
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val online = Robolectric.buildActivity(MainActivity::class.java).setup()
        play(online, System.getProperty("seconds", "60").toInt())
        val offlineSeconds = System.getProperty("offlineSeconds", "0").toInt()
        if (offlineSeconds > 0) {
            online.pause().stop().destroy()
            network()
            println("=== restarted without network ===")
            play(Robolectric.buildActivity(MainActivity::class.java).setup(), offlineSeconds)
        }
    }

    private fun network(vararg transports: Int) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Lets the main looper run in real time, and shows what the screen shows whenever that changes. */
    private fun play(controller: ActivityController<MainActivity>, seconds: Int) {
        val activity = controller.get()
        var shown = ""
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
            val status = activity.findViewById<TextView>(R.id.status_text)
            val subtitle = activity.findViewById<TextView>(R.id.subtitle_text)
            val player = activity.findViewById<StyledPlayerView>(R.id.player_view).player
            val screen = "status " + (if (status.visibility == View.VISIBLE) "'${status.text}'" else "hidden") +
                ", subtitle " + (if (subtitle.visibility == View.VISIBLE) "'${subtitle.text}'" else "hidden") +
                ", playing " + player?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment
            if (screen != shown) println("=== screen: $screen")
            shown = screen
        }
    }
}
