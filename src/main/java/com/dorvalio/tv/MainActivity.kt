/*
 * Runs a full-screen video player that syncs its playlist with a server and loops it. On start it
 * reads the stored IDs, pending play counts and delay, builds a Retrofit client and runs one chain
 * of asynchronous steps. The chain fetches the delay, then the subtitle mode and its text, then
 * syncs the regular and app video folders, and each step starts the next one. It ends in
 * loadAndPlayVideos, which plays the folders' files in name order and puts one app video after
 * every videoDelay regular ones. Each finished video adds a play to a stored count that is sent to
 * the server when online. A ten-minute timer repeats registration, count sending and delay
 * fetching.
 */
package com.dorvalio.tv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.dorvalio.tv.api.ApiService
import com.dorvalio.tv.models.AppVideoItem
import com.dorvalio.tv.models.GoldPrice
import com.dorvalio.tv.models.Settings
import com.dorvalio.tv.models.SubtitleResponse
import com.dorvalio.tv.models.VideoItem
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit delivers callbacks on the Android main thread, and downloadVideo hands its callback to
 * runOnUiThread. So the maps, lists and indices below are only read and changed on the main
 * thread, without locking.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var playerView: StyledPlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var subtitleBackground: View
    private lateinit var apiService: ApiService
    private lateinit var deviceSerial: String
    private lateinit var handler: Handler
    /**
     * This reads prefs on first use, so it must not be touched before prefs is assigned in
     * onCreate. A value stored under "base_url" replaces the built-in address, and Retrofit
     * requires it to end with a slash.
     */
    private val baseUrl by lazy { prefs.getString("base_url", null) ?: "https://api.example/" }
    /**
     * Holds the regular videos, one file per server filename. A file that is in this folder but
     * not in the server's list is deleted on the next online sync.
     */
    private val localVideoDir: File by lazy{ File(filesDir, "videos") }
    private var currentVideoIndex = 0
    private lateinit var exoPlayer: ExoPlayer
    /**
     * These are rebuilt from the folder listing in loadAndPlayVideos and sorted by name, so
     * playback order is alphabetical rather than the server's order.
     */
    private val videoFiles = mutableListOf<File>()
    /**
     * Maps a filename to the subtitle shown for it when subtitleType is "video". A null or empty
     * value hides the subtitle bar.
     */
    private val videoSubtitles = mutableMapOf<String, String?>()
    /**
     * Maps a filename to its server ID, which is needed to count a finished play. It is stored as
     * JSON under "video_ids", so counting also works offline after a restart.
     */
    private val videoIds = mutableMapOf<String, Int>()
    /**
     * Stored under "pending_plays" after every change. A count only goes down when the server
     * confirms it, so plays made offline are kept until a later send succeeds.
     */
    private val pendingPlays = mutableMapOf<Int, Int>() // videoId -> playCount
    /**
     * Kept only in memory. It holds the IDs that have a request in flight, and each callback
     * removes its own ID.
     */
    private val sendingPlays = mutableSetOf<Int>() // videoIds whose count is being sent
    private lateinit var prefs: SharedPreferences

    // تنظیمات و لیست سوابق
    var settings: Settings? = null
    /**
     * Holds the lines that rotate in the subtitle bar for the "site" and "gold_price" modes. It
     * stays empty when neither fetch has filled it.
     */
    var subtitles: List<String> = emptyList()
    /**
     * The modes acted on are "site", "gold_price", "video" and "disabled". Any other value leaves
     * the subtitle views as they were when a video starts.
     */
    var subtitleType: String = "disabled"
    /**
     * The position of the next line to show in subtitles. It carries on across videos instead of
     * starting again at 0.
     */
    private var currentSubtitleIndex = 0
    private var globalSubtitle: String = ""

    // AppVideoItem variables
    private val appVideoFiles = mutableListOf<File>()
    private val appVideoSubtitles = mutableMapOf<String, String?>()
    /**
     * Maps an app video filename to its ID. The server sends IDs as strings, and one that does not
     * parse is stored as 0. The map is saved under "app_video_ids".
     */
    private val appVideoIds = mutableMapOf<String, Int>()
    private val appVideoDir: File by lazy{ File(filesDir, "app_videos") }
    private var currentAppVideoIndex = 0
    /**
     * Counts the regular videos finished since the last app video. A regular file that is missing
     * also counts, because playNextVideo adds to it either way.
     */
    private var playCounter = 0
    /**
     * True while an app video is playing. The end-of-video listener uses it to pick the ID map and
     * the index for counting.
     */
    private var isAppVideoTurn = false
    /**
     * The number of regular videos played between two app videos. For example, 2 plays two regular
     * videos and then one app video, while 1 or less alternates them.
     */
    private var videoDelay = 2 // Default value, will be overridden by API
    /**
     * This is kept apart from handler so that clearing subtitle callbacks on every video switch
     * never cancels the ten-minute registration timer.
     */
    private val subtitleHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("SplashDebug", "Installing SplashScreen")
        // The splash library needs installSplashScreen to run before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        Log.d("SplashDebug", "Setting KeepOnScreenCondition")
        var isSplashVisible = true
        // The splash screen polls this condition on each frame and stays up while it returns true.
        splashScreen.setKeepOnScreenCondition {
            Log.d("SplashDebug", "SplashScreen is visible")
            // SplashScreen تا زمانی باقی می‌مونه که ددلاین تموم نشه
            isSplashVisible
        }

        // مدیریت ددلاین
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        // The splash screen always stays up for seven seconds from launch, whether or not content
        // has loaded by then.
        coroutineScope.launch {
            delay(7000)
            if (isSplashVisible) {
                isSplashVisible = false
            }
        }

        setContentView(R.layout.activity_main)
        // This stops the display from sleeping while videos loop.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        playerView = findViewById(R.id.player_view)
        progressBar = findViewById(R.id.progress_bar)
        statusText = findViewById(R.id.status_text)
        subtitleText = findViewById(R.id.subtitle_text)
        subtitleBackground = findViewById(R.id.subtitle_background)
        // The controller is turned off and hidden so the player shows video only, with no
        // on-screen controls.
        playerView.useController = false
        playerView.controllerShowTimeoutMs = 0
        playerView.hideController()

        // If the folder cannot be created, an error text is shown but start-up carries on.
        // updateLocalAppVideos tries again before downloading.
        if (!appVideoDir.exists()) {
            val success = appVideoDir.mkdirs()
            Log.d("AppVideos", "Creating app_videos directory, path: ${appVideoDir.absolutePath}, success: $success")
            if (!success) {
                Log.e("AppVideos", "Failed to create app_videos directory")
                showError("خطا در ایجاد پوشه ویدئوهای اپ")
            }
        }

        // If the font cannot be loaded, only the error is logged and the subtitle keeps the
        // default typeface.
        try {
            val typeface = ResourcesCompat.getFont(this, R.font.rastin)
            subtitleText.typeface = typeface
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to load font: ${e.message}")
        }

        if (!localVideoDir.exists()) localVideoDir.mkdirs()

        // The device's ANDROID_ID is sent as the device identity in the registration, video list
        // and play count requests.
        deviceSerial = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        handler = Handler(Looper.getMainLooper())
        // prefs must be assigned before the four loads below and before baseUrl is first read
        // while building Retrofit.
        prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        // The stored IDs and counts are loaded before any network step, so plays finished during
        // this run add to the counts saved by earlier runs.
        loadVideoIds()
        loadAppVideoIds()
        loadPendingPlays()
        loadVideoDelay()

        // This client serves only the API calls. Video files use the client built in
        // downloadVideo, which has longer timeouts.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        apiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)

        // When offline, the periodic timer below makes the first registration and count send once
        // it finds a network.
        if (isOnline()) {
            registerDevice()
            sendPendingPlays()
        }
        // The first timer tick comes ten minutes after launch. The content chain starts right away
        // and does not wait for it.
        startPeriodicRegistration()
        fetchAndUpdateContent()
    }

    /**
     * The server sends the delay as a string under "appvideodelay". A reply that succeeds but has
     * no valid value, such as "abc", gives 2, and that 2 is saved. A failed reply or request falls
     * back to the stored value instead. onComplete runs on every path, which is what the start-up
     * chain relies on.
     */
    private fun fetchVideoDelay(onComplete: () -> Unit) {
        apiService.getVideoDelay().enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                if (response.isSuccessful) {
                    videoDelay = response.body()?.get("appvideodelay")?.toIntOrNull() ?: 2
                    saveVideoDelay()
                    Log.d("delay", "Fetched video delay: $videoDelay")
                } else {
                    videoDelay = prefs.getInt("video_delay", 2)
                    Log.e("delay", "Failed to fetch video delay: ${response.code()}")
                }
                onComplete()
            }

            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                videoDelay = prefs.getInt("video_delay", 2)
                Log.e("delay", "Failed to fetch video delay: ${t.message}")
                onComplete()
            }
        })
    }

    private fun saveVideoDelay() {
        prefs.edit {
            putInt("video_delay", videoDelay)
        }
        Log.d("Storage", "Saved video delay: $videoDelay")
    }

    private fun loadVideoDelay() {
        videoDelay = prefs.getInt("video_delay", 2)
        Log.d("Storage", "Loaded video delay: $videoDelay")
    }

    /**
     * A network counts as online when the active one has a Wi-Fi, cellular or Ethernet transport.
     * The check does not test whether the server can be reached, so requests made after it can
     * still fail.
     */
    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        val isConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        Log.d("Network", "isOnline: $isConnected")
        return isConnected
    }

    /**
     * Both results are ignored. The server only learns that the device exists, and nothing here
     * waits for the answer.
     */
    private fun registerDevice() {
        apiService.registerDevice(deviceSerial).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }

    /**
     * This re-posts itself every 600000 ms (10 × 60 × 1000), whether or not the device is online.
     * The chain only ends when onDestroy clears the handler.
     */
    private fun startPeriodicRegistration() {
        handler.postDelayed({
            if (isOnline()) {
                registerDevice()
                sendPendingPlays()
                fetchVideoDelay { /* No UI update here */ }
            }
            startPeriodicRegistration()
        }, 10 * 60 * 1000)
    }

    /**
     * When offline, the stored delay is used and the chain skips the subtitle steps. Subtitles
     * then stay empty and subtitleType stays "disabled".
     */
    private fun fetchAndUpdateContent() {
        showLoading("در حال دریافت اطلاعات...")
        Log.d("MainActivity", "Starting fetchAndUpdateContent, isOnline: ${isOnline()}")
        if (isOnline()) {
            // Online start-up order: delay, then the subtitle type with its subtitles or gold
            // prices, then videos, then app videos, then playback. Every failure branch still
            // calls the next step, so playback is always reached.
            fetchVideoDelay {
                Log.d("MainActivity", "fetchVideoDelay completed, calling fetchSubtitleType")
                fetchSubtitleType()
            }
        } else {
            Log.d("MainActivity", "Offline mode: Using local videos")
            videoDelay = prefs.getInt("video_delay", 2)
            fetchVideosAndAppVideos()
        }
    }

    /**
     * This follows the same video-list path as fetchVideos, but on a failed reply it shows no
     * error text. Every branch, including an exception thrown while building the request, ends in
     * fetchAppVideos.
     */
    fun fetchVideosAndAppVideos() {
        Log.d("MainActivity", "Starting fetchVideosAndAppVideos, isOnline: ${isOnline()}")
        try {
            if (isOnline()) {
                apiService.getVideos(deviceSerial).enqueue(object : Callback<List<VideoItem>> {
                    override fun onResponse(call: Call<List<VideoItem>>, response: Response<List<VideoItem>>) {
                        try {
                            if (response.isSuccessful) {
                                val videos = response.body() ?: emptyList()
                                videoSubtitles.clear()
                                videoIds.clear()
                                videos.forEach {
                                    videoSubtitles[it.filename] = it.subtitle
                                    videoIds[it.filename] = it.id
                                }
                                Log.d("Videos", "Fetched videos: ${videos.size}, IDs: $videoIds")
                                updateLocalVideos(videos) {
                                    Log.d("MainActivity", "updateLocalVideos completed, calling fetchAppVideos")
                                    fetchAppVideos()
                                }
                            } else {
                                Log.e("Videos", "Failed to fetch videos: ${response.code()} - ${response.message()}")
                                Log.e("Videos", "Videos error body: ${response.errorBody()?.string()}")
                                Log.d("MainActivity", "Failed to fetch videos, calling fetchAppVideos")
                                fetchAppVideos()
                            }
                        } catch (e: Exception) {
                            Log.e("Videos", "Exception in getVideos response: ${e.message}", e)
                            Log.d("MainActivity", "Exception in getVideos, calling fetchAppVideos")
                            fetchAppVideos()
                        }
                    }

                    override fun onFailure(call: Call<List<VideoItem>>, t: Throwable) {
                        Log.e("Videos", "Failed to fetch videos: ${t.message}", t)
                        Log.d("MainActivity", "Failed to fetch videos, calling fetchAppVideos")
                        fetchAppVideos()
                    }
                })
            } else {
                Log.d("Videos", "Offline mode: Using local videos")
                Log.d("MainActivity", "Offline mode, calling fetchAppVideos")
                fetchAppVideos()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Exception in fetchVideosAndAppVideos: ${e.message}", e)
            fetchAppVideos()
        }
    }

    /**
     * This is the last network step before playback, and every path ends in loadAndPlayVideos.
     * That happens either directly or through updateLocalAppVideos.
     */
    private fun fetchAppVideos() {
        Log.d("AppVideos", "Starting fetchAppVideos, isOnline: ${isOnline()}")
        try {
            if (isOnline()) {
                Log.d("AppVideos", "Sending request to API: ${baseUrl}api.php?action=get_appvideo")
                apiService.getAppVideos().enqueue(object : Callback<List<AppVideoItem>> {
                    override fun onResponse(call: Call<List<AppVideoItem>>, response: Response<List<AppVideoItem>>) {
                        try {
                            Log.d("AppVideos", "Received response for getAppVideos, code: ${response.code()}, body: ${response.body()}")
                            if (response.isSuccessful) {
                                val appVideos = response.body() ?: emptyList()
                                // Only items whose active field is exactly the string "1" are
                                // kept. Any other value means the item is neither downloaded nor
                                // kept on disk.
                                val activeVideos = appVideos.filter { it.active == "1" }
                                Log.d("AppVideos", "Fetched all app videos: ${appVideos.size}, Active videos: ${activeVideos.size}")
                                Log.d("AppVideos", "Active AppVideoItems: ${activeVideos.joinToString { "${it.filename} (ID: ${it.id}, URL: ${it.url})" }}")
                                // When nothing is active, the folder is not synced, so app videos
                                // downloaded earlier stay on disk and keep playing.
                                if (activeVideos.isEmpty()) {
                                    Log.w("AppVideos", "No active app videos found, proceeding to load and play")
                                    loadAndPlayVideos()
                                    return
                                }
                                appVideoSubtitles.clear()
                                appVideoIds.clear()
                                activeVideos.forEach {
                                    // A non-numeric ID becomes 0, so plays of that file are
                                    // counted and sent under ID 0.
                                    appVideoIds[it.filename] = it.id.toIntOrNull() ?: 0
                                    Log.d("AppVideos", "Added ID for ${it.filename}: ${it.id}")
                                }
                                Log.d("AppVideos", "App video IDs: $appVideoIds")
                                val existingFiles = appVideoDir.listFiles()?.joinToString(", ") { it.name } ?: "none"
                                Log.d("AppVideos", "Existing files in app_videos before update: $existingFiles")
                                updateLocalAppVideos(activeVideos)
                            } else {
                                Log.e("AppVideos", "Failed to fetch app videos: ${response.code()} - ${response.message()}")
                                Log.e("AppVideos", "Response body: ${response.errorBody()?.string()}")
                                showError("خطا در دریافت ویدئوهای اپ")
                                loadAndPlayVideos()
                            }
                        } catch (e: Exception) {
                            Log.e("AppVideos", "Exception in onResponse: ${e.message}", e)
                            showError("خطا در پردازش پاسخ ویدئوهای اپ: ${e.message}")
                            loadAndPlayVideos()
                        }
                    }

                    override fun onFailure(call: Call<List<AppVideoItem>>, t: Throwable) {
                        Log.e("AppVideos", "Failed to fetch app videos: ${t.message}", t)
                        showError("خطا در دریافت ویدئوهای اپ: ${t.message}")
                        loadAndPlayVideos()
                    }
                })
            } else {
                Log.d("AppVideos", "Offline mode: Using local app videos")
                val existingFiles = appVideoDir.listFiles()?.joinToString(", ") { it.name } ?: "none"
                Log.d("AppVideos", "Existing files in app_videos (offline): $existingFiles")
                loadAndPlayVideos()
            }
        } catch (e: Exception) {
            Log.e("AppVideos", "Exception in fetchAppVideos: ${e.message}", e)
            showError("خطا در دریافت ویدئوهای اپ: ${e.message}")
            loadAndPlayVideos()
        }
    }

    /**
     * The sync keeps only active remote filenames in the folder and downloads the missing ones one
     * at a time. It saves the ID map and then starts playback. A failed download does not stop the
     * sync; that file just stays absent and is not played.
     */
    private fun updateLocalAppVideos(remoteAppVideos: List<AppVideoItem>) {
        showLoading("در حال به‌روزرسانی ویدئوهای اپ...")
        Log.d("AppVideos", "Starting updateLocalAppVideos, count: ${remoteAppVideos.size}")
        Log.d("AppVideos", "App videos directory path: ${appVideoDir.absolutePath}, exists: ${appVideoDir.exists()}")

        try {
            if (!appVideoDir.exists()) {
                val success = appVideoDir.mkdirs()
                Log.d("AppVideos", "Creating app_videos directory, success: $success")
                if (!success) {
                    Log.e("AppVideos", "Failed to create app_videos directory")
                    showError("خطا در ایجاد پوشه ویدئوهای اپ")
                    loadAndPlayVideos()
                    return
                }
            }

            val localFiles = appVideoDir.listFiles()?.toList() ?: emptyList()
            Log.d("AppVideos", "Local app video files: ${localFiles.map { it.name }.toSet().joinToString()}")

            val remoteFilenames = remoteAppVideos.map { it.filename }.toSet()
            // Deleting a file also drops its ID, so the saved map matches what is on disk.
            localFiles.filter { it.name !in remoteFilenames }.forEach {
                Log.d("AppVideos", "Deleting expired app video: ${it.name}")
                it.delete()
                appVideoIds.remove(it.name)
            }

            // Names that would resolve outside the folder are left out, so they are neither
            // checked nor downloaded.
            val missingVideos = remoteAppVideos.filter { isInsideDir(appVideoDir, it.filename) && !File(appVideoDir, it.filename).exists() }
            Log.d("AppVideos", "Missing app videos to download: ${missingVideos.size}, files: ${missingVideos.joinToString { it.filename }}")

            if (missingVideos.isEmpty()) {
                Log.d("AppVideos", "No app videos to download, proceeding to load and play")
                saveAppVideoIds()
                loadAndPlayVideos()
                return
            }

            var downloaded = 0
            Log.d("AppVideos", "Starting download for ${missingVideos.size} videos")
            // Each download starts only after the previous one has called back. Once the index
            // passes the last item, the IDs are saved and playback starts once. For example, with
            // three missing files the calls go 0, 1, 2 and then 3 ends the chain.
            fun downloadNext(index: Int) {
                if (index >= missingVideos.size) {
                    Log.d("AppVideos", "All downloads completed, proceeding to load and play")
                    saveAppVideoIds()
                    loadAndPlayVideos()
                    return
                }

                val video = missingVideos[index]
                val outputFile = File(appVideoDir, video.filename)
                Log.d("AppVideos", "Starting download for app video: ${video.filename}, URL: ${video.url}")
                // downloadVideo calls back after both success and failure, so the chain always
                // moves on to the next index.
                downloadVideo(video.url, outputFile) {
                    downloaded++
                    Log.d("AppVideos", "Downloaded app video ${video.filename}, $downloaded/${missingVideos.size}, exists: ${outputFile.exists()}, size: ${outputFile.length()} bytes")
                    if (!outputFile.exists()) {
                        Log.e("AppVideos", "Download failed for ${video.filename}, file does not exist")
                    }
                    downloadNext(index + 1)
                }
            }

            downloadNext(0)
        } catch (e: Exception) {
            Log.e("AppVideos", "Exception in updateLocalAppVideos: ${e.message}", e)
            showError("خطا در به‌روزرسانی ویدئوهای اپ: ${e.message}")
            loadAndPlayVideos()
        }
    }

    /**
     * No stored entry leaves the map empty. Stored entries are merged into whatever the map
     * already holds.
     */
    private fun loadAppVideoIds() {
        val idsJson = prefs.getString("app_video_ids", null) ?: return
        val gson = Gson()
        val type = object : TypeToken<MutableMap<String, Int>>() {}.type
        appVideoIds.putAll(gson.fromJson(idsJson, type))
        Log.d("Storage", "Loaded app video IDs: $appVideoIds")
    }

    private fun saveAppVideoIds() {
        prefs.edit {
            val gson = Gson()
            putString("app_video_ids", gson.toJson(appVideoIds))
        }
        Log.d("Storage", "Saved app video IDs: $appVideoIds")
    }

    /**
     * "site" and "gold_price" fetch their text before the videos. Every other value, including
     * "video" and "disabled", and every failure go straight to fetchVideos.
     */
    private fun fetchSubtitleType() {
        apiService.getSubtitleType().enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                if (response.isSuccessful) {
                    subtitleType = response.body()?.get("subtitle_type") ?: "disabled"
                    Log.d("Subtitles", "Subtitle type: $subtitleType")
                    when (subtitleType) {
                        "site" -> fetchSubtitles()
                        "gold_price" -> fetchGoldPrices()
                        else -> fetchVideos()
                    }
                } else {
                    Log.e("API", "Failed to fetch subtitle type: ${response.code()}")
                    fetchVideos()
                }
            }

            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                Log.e("API", "Failed to fetch subtitle type: ${t.message}")
                fetchVideos()
            }
        })
    }

    /**
     * The lines are also joined into globalSubtitle with three spaces between them. The settings
     * object supplies the subtitle background colour used during playback.
     */
    private fun fetchSubtitles() {
        apiService.getSubtitles().enqueue(object : Callback<SubtitleResponse> {
            override fun onResponse(call: Call<SubtitleResponse>, response: Response<SubtitleResponse>) {
                if (response.isSuccessful) {
                    subtitles = response.body()?.subtitles ?: emptyList()
                    settings = response.body()?.settings
                    globalSubtitle = subtitles.joinToString("   ")
                    Log.d("Subtitles", "Fetched subtitles: $subtitles, Settings: $settings, Global subtitle: $globalSubtitle")
                    fetchVideos()
                } else {
                    Log.e("API", "Failed to fetch subtitles: ${response.code()}")
                    fetchVideos()
                }
            }

            override fun onFailure(call: Call<SubtitleResponse>, t: Throwable) {
                Log.e("API", "Failed to fetch subtitles: ${t.message}")
                fetchVideos()
            }
        })
    }

    /**
     * The three lines are built from one price record. An empty list or a failed request leaves
     * subtitles as it was, and every path then calls fetchVideos.
     */
    fun fetchGoldPrices() {
        apiService.getGoldPrices().enqueue(object : Callback<List<GoldPrice>> {
            override fun onResponse(call: Call<List<GoldPrice>>, response: Response<List<GoldPrice>>) {
                if (response.isSuccessful) {
                    val prices = response.body() ?: emptyList()
                    if (prices.isNotEmpty()) {
                        // The last element of the list is treated as the latest record.
                        val latest = prices.last()
                        subtitles = listOf(
                                "طلای داخلی: ${latest.domestic_gold} تومان  |  طلای جهانی: ${latest.international_gold} دلار",
                                "دلار: ${latest.dollar} تومان  |  بیت‌کوین: ${latest.bitcoin} دلار",
                                "اتریوم: ${latest.ethereum} دلار  |  سکه: ${latest.coin} تومان"
                        )
                        Log.d("Subtitles", "Gold price subtitles list: $subtitles")
                    }
                } else {
                    Log.e("API", "Failed to fetch gold prices: ${response.code()}")
                }
                fetchVideos()
            }

            override fun onFailure(call: Call<List<GoldPrice>>, t: Throwable) {
                Log.e("API", "Failed to fetch gold prices: ${t.message}")
                fetchVideos()
            }
        })
    }

    /**
     * The video list replaces both filename maps, so a file removed on the server loses its
     * subtitle and ID right away. fetchAppVideos runs after the folder sync finishes, or at once
     * on failure or when offline.
     */
    private fun fetchVideos() {
        if (isOnline()) {
            apiService.getVideos(deviceSerial).enqueue(object : Callback<List<VideoItem>> {
                override fun onResponse(call: Call<List<VideoItem>>, response: Response<List<VideoItem>>) {
                    try {
                        if (response.isSuccessful) {
                            val videos = response.body() ?: emptyList()
                            videoSubtitles.clear()
                            videoIds.clear()
                            videos.forEach {
                                videoSubtitles[it.filename] = it.subtitle
                                videoIds[it.filename] = it.id
                            }
                            Log.d("Videos", "Fetched videos: ${videos.size}, IDs: $videoIds")
                            // Call fetchAppVideos after updateLocalVideos completes
                            updateLocalVideos(videos) {
                                Log.d("MainActivity", "updateLocalVideos completed in fetchVideos, calling fetchAppVideos")
                                fetchAppVideos()
                            }
                        } else {
                            Log.e("Videos", "Failed to fetch videos: ${response.code()} - ${response.message()}")
                            showError("خطا در دریافت ویدئوها")
                            fetchAppVideos()
                        }
                    } catch (e: Exception) {
                        Log.e("Videos", "Exception in fetchVideos response: ${e.message}", e)
                        showError("خطا در دریافت ویدئوها: ${e.message}")
                        fetchAppVideos()
                    }
                }

                override fun onFailure(call: Call<List<VideoItem>>, t: Throwable) {
                    Log.e("Videos", "Failed to fetch videos: ${t.message}", t)
                    Log.d("MainActivity", "Failed to fetch videos in fetchVideos, calling fetchAppVideos")
                    fetchAppVideos()
                }
            })
        } else {
            Log.d("Videos", "Offline mode: Using local videos")
            Log.d("MainActivity", "Offline mode in fetchVideos, calling fetchAppVideos")
            fetchAppVideos()
        }
    }

    /**
     * The folder is made to match the server list. Expired files are deleted, and all missing
     * files are downloaded at the same time. onComplete runs once: right away when nothing is
     * missing, after the last download callback otherwise, or from the catch block.
     */
    private fun updateLocalVideos(remoteVideos: List<VideoItem>, onComplete: () -> Unit) {
        showLoading("در حال به‌روزرسانی ویدئوها...")
        Log.d("Videos", "Starting updateLocalVideos, count: ${remoteVideos.size}")
        try {
            val localFiles = localVideoDir.listFiles()?.toList() ?: emptyList()
            val localFilenames = localFiles.map { it.name }.toSet()
            val remoteFilenames = remoteVideos.map { it.filename }.toSet()
            // Files whose names are missing from the server list are deleted, and their IDs go
            // with them.
            localFiles.filter { it.name !in remoteFilenames }.forEach {
                Log.d("Videos", "Deleting expired video: ${it.name}")
                it.delete()
                videoIds.remove(it.name)
            }
            // The count and the downloads below both use the same filtered list. If they were
            // based on different lists, the completion check could never match.
            val storableVideos = remoteVideos.filter { isInsideDir(localVideoDir, it.filename) }
            val videosToDownload = storableVideos.count { !File(localVideoDir, it.filename).exists() }
            if (videosToDownload == 0) {
                Log.d("Videos", "No videos to download, saving IDs and completing")
                saveVideoIds()
                onComplete()
                return
            }
            var downloaded = 0
            Log.d("Videos", "Starting download for $videosToDownload videos")
            // The downloads run in parallel, and each callback arrives on the main thread. Since
            // each one calls back exactly once, the counter reaches videosToDownload. For example,
            // with two of five files missing, onComplete runs on the second callback.
            storableVideos.forEach { video ->
                val localFile = File(localVideoDir, video.filename)
                if (!localFile.exists()) {
                    downloadVideo(video.url, localFile) {
                        downloaded++
                        Log.d("Download", "Downloaded ${video.filename}, $downloaded/$videosToDownload")
                        if (downloaded == videosToDownload) {
                            saveVideoIds()
                            Log.d("Videos", "All downloads completed, calling onComplete")
                            onComplete()
                        }
                    }
                } else {
                    // Already present; only missing files count toward completion
                    Log.d("Download", "No Download New: ${video.filename}")
                }
            }
        } catch (e: Exception) {
            Log.e("Videos", "Exception in updateLocalVideos: ${e.message}", e)
            showError("خطا در به‌روزرسانی ویدئوها: ${e.message}")
            onComplete()
        }
    }

    /**
     * Both paths are made canonical, and the name is accepted only if its file sits directly in
     * the folder. For example, "a.mp4" is accepted, while "sub/a.mp4" (parent is the subfolder)
     * and "../a.mp4" (parent is above the folder) are not.
     */
    private fun isInsideDir(dir: File, name: String): Boolean {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        val inside = target.parentFile == base
        if (!inside) Log.e("Download", "Ignoring file name outside ${dir.name}: $name")
        return inside
    }

    /**
     * The file is streamed to the destination, and onComplete then runs on the main thread. This
     * happens exactly once, whatever the outcome. A reply that is not a success writes nothing,
     * and a write error removes the partial file.
     */
    private fun downloadVideo(url: String, destination: File, onComplete: () -> Unit) {
        Log.d("Download", "Attempting to download: $url to ${destination.absolutePath}")
        // Each download builds its own client with 60-second connect and read timeouts, double the
        // API client's.
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.e("Download", "Failed to download ${destination.name}: ${e.message}")
                // OkHttp calls back on a background thread, so the callback is moved to the main
                // thread, where the callers' counters and lists are kept.
                runOnUiThread { onComplete() }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    if (response.isSuccessful) {
                        // The body is copied as a stream rather than loaded into memory. Both
                        // streams are closed by use, even when the copy throws.
                        response.body?.byteStream()?.use { input ->
                            destination.outputStream().use { output -> input.copyTo(output) }
                        }
                        Log.d("Download", "Saved ${destination.absolutePath}")
                    } else {
                        Log.e("Download", "Failed to download ${destination.name}: ${response.code}")
                        response.close()
                    }
                } catch (e: Exception) {
                    Log.e("Download", "Failed to save ${destination.name}: ${e.message}")
                    // A part-written file would pass the callers' existence checks; without it the
                    // next sync downloads the file again.
                    destination.delete()
                }
                runOnUiThread { onComplete() }
            }
        })

    }


    /**
     * Playback uses whatever files are in the two folders now, not the server lists. A file with
     * no entry in its ID map still plays, but its plays are not counted.
     */
    private fun loadAndPlayVideos() {
        videoFiles.clear()
        appVideoFiles.clear()

        // Load VideoItem files
        videoFiles.addAll(localVideoDir.listFiles()?.sortedBy { it.name } ?: emptyList())
        // Load AppVideoItem files
        appVideoFiles.addAll(appVideoDir.listFiles()?.sortedBy { it.name } ?: emptyList())

        Log.d("Playback", "Loaded VideoItem files: ${videoFiles.joinToString { it.name }}")
        Log.d("Playback", "Loaded AppVideoItem files: ${appVideoFiles.joinToString { it.name }}")
        Log.d("Playback", "App videos directory path: ${appVideoDir.absolutePath}, exists: ${appVideoDir.exists()}, files: ${appVideoDir.listFiles()?.size ?: 0}")

        // With no file in either folder, only the error is shown and no player is created. That is
        // why onDestroy checks whether exoPlayer was ever set.
        if (videoFiles.isEmpty() && appVideoFiles.isEmpty()) {
            showError("هیچ ویدئویی در دسترس نیست")
            return
        }

        // Initialize ExoPlayer
        exoPlayer = ExoPlayer.Builder(this).build()
        playerView.player = exoPlayer
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // The finished file is looked up before playNextVideo runs, because that call
                    // changes isAppVideoTurn and both indices.
                    val filename = if (isAppVideoTurn) appVideoFiles.getOrNull(currentAppVideoIndex)?.name else videoFiles.getOrNull(currentVideoIndex)?.name
                    val idMap = if (isAppVideoTurn) appVideoIds else videoIds
                    filename?.let { idMap[it] }?.let { videoId ->
                        pendingPlays[videoId] = (pendingPlays[videoId] ?: 0) + 1
                        savePendingPlays()
                        Log.d("PlayCount", "Incremented play count for video $videoId, total: ${pendingPlays[videoId]}")
                        if (isOnline()) sendPendingPlays()
                    } ?: Log.e("PlayCount", "No video ID found for $filename")
                    playNextVideo()
                }
            }
        })

        // Reset state
        playCounter = 0
        isAppVideoTurn = false
        currentVideoIndex = 0
        currentAppVideoIndex = 0
        // hideLoading runs after the first video has started, so any error text shown while
        // starting it is cleared too.
        playVideoAtIndex(0)
        hideLoading()
    }

    /**
     * The file at the index is played, its subtitle mode is set, and all earlier subtitle timers
     * and animations are stopped first.
     */
    private fun playVideoAtIndex(index: Int) {
        // Any index past the end wraps to 0, which keeps the first call after a reload valid even
        // if the list shrank. With no regular video stored, the app videos play on their own.
        if (videoFiles.isEmpty()) { isAppVideoTurn = true; playAppVideoAtIndex(currentAppVideoIndex); return }
        currentVideoIndex = if (index >= videoFiles.size) 0 else index
        val videoFile = videoFiles[currentVideoIndex]
        // A missing file moves on to the next one. It still adds to playCounter, because
        // playNextVideo sees a regular turn.
        if (!videoFile.exists()) {
            Log.e("Playback", "Video file ${videoFile.name} does not exist")
            showError("فایل ویدئو یافت نشد")
            playNextVideo()
            return
        }

        // Set video
        val mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile))
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.play()
        Log.d("Playback", "Playing video: ${videoFile.name}")

        // Cancel previous subtitle handlers and animations
        subtitleHandler.removeCallbacksAndMessages(null)
        subtitleText.clearAnimation()

        // Set subtitle background color from settings
        subtitleBackground.setBackgroundColor(Color.parseColor(settings?.subtitle_bg_color ?: "#80FF0000"))

        // Handle subtitles
        var subtitle: String? = null
        // Rotation restarts on every video and begins at the current currentSubtitleIndex, so the
        // shown line moves on with each new video.
        when (subtitleType) {
            "gold_price", "site" -> startSubtitleRotation()
            "video" -> {
                subtitle = videoSubtitles[videoFile.name]
                if (!subtitle.isNullOrEmpty()) {
                    subtitleText.text = subtitle
                    subtitleBackground.setBackgroundColor(Color.parseColor(settings?.subtitle_bg_color ?: "#80FF0000"))
                    subtitleBackground.visibility = View.VISIBLE
                    subtitleText.visibility = View.VISIBLE
                    startSubtitleAnimation()
                } else {
                    subtitleBackground.visibility = View.GONE
                    subtitleText.visibility = View.GONE
                }
            }
            "disabled" -> {
                subtitleBackground.visibility = View.GONE
                subtitleText.visibility = View.GONE
            }
        }
        Log.d("Subtitles", "Subtitle type: $subtitleType, Subtitle: $subtitle")
    }

    /**
     * The text moves left to right, from fully off the left edge to fully off the right. For
     * example, with a 1920 px screen and 600 px of text, it travels from −2520 to 2520 px. That is
     * 5040 px in 14 s, or 360 px per second, repeated without end.
     */
    private fun startSubtitleAnimation() {
        subtitleText.clearAnimation()
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val textWidth = subtitleText.paint.measureText(subtitleText.text.toString())

        val animation = TranslateAnimation(
            -screenWidth - textWidth,
            screenWidth + textWidth,
            0f,
            0f
        ).apply {
            duration = 14000
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }
        subtitleText.startAnimation(animation)
        Log.d("Subtitles", "Started subtitle animation, text: ${subtitleText.text}, duration: ${animation.duration}")
    }

    /**
     * Each tick shows one line, restarts the scroll, advances the index and schedules the next
     * tick 15000 ms later. That is one second after a 14000 ms scroll has ended. If subtitles is
     * empty, the runnable does not re-post and the views stay as they were.
     */
    private fun startSubtitleRotation() {
        subtitleHandler.removeCallbacksAndMessages(null)
        if (subtitleType != "site" && subtitleType != "gold_price") return

        subtitleHandler.post(object : Runnable {
            override fun run() {
                if (subtitles.isNotEmpty()) {
                    subtitleText.text = subtitles[currentSubtitleIndex]
                    subtitleBackground.setBackgroundColor(Color.parseColor(settings?.subtitle_bg_color ?: "#80FF0000"))
                    subtitleBackground.visibility = View.VISIBLE
                    subtitleText.visibility = View.VISIBLE
                    startSubtitleAnimation()
                    // The index wraps so it never passes the end. For example, with three lines it
                    // shows 0, 1, 2 and then 0 again.
                    currentSubtitleIndex = (currentSubtitleIndex + 1) % subtitles.size
                    subtitleHandler.postDelayed(this, 15000)
                }
            }
        })
    }

    /**
     * With videoDelay 2 and regular files A, B, C, the order is A, B, app 0, C, A, app 1. After an
     * app video the counter resets, the app index moves on and the regular index continues. With
     * no regular files, this branch ends in playVideoAtIndex, which hands over to the next app
     * video.
     */
    private fun playNextVideo() {
        if (!isAppVideoTurn) {
            playCounter++
            Log.d("Playback", "Play counter: $playCounter, Delay: $videoDelay")
        }

        if (appVideoFiles.isNotEmpty() && playCounter >= videoDelay && !isAppVideoTurn) {
            isAppVideoTurn = true
            Log.d("Playback", "Switching to AppVideoItem")
            playAppVideoAtIndex(currentAppVideoIndex)
        } else {
            if (isAppVideoTurn) {
                isAppVideoTurn = false
                playCounter = 0
                currentAppVideoIndex = (currentAppVideoIndex + 1) % appVideoFiles.size
                Log.d("Playback", "Switching back to VideoItem, next AppVideoItem index: $currentAppVideoIndex")
            }
            // The regular index always moves on by one, wrapping at the end, so no regular video
            // repeats until the list has been played through.
            currentVideoIndex = if (videoFiles.isEmpty()) 0 else (currentVideoIndex + 1) % videoFiles.size
            Log.d("Playback", "Playing VideoItem, index: $currentVideoIndex, file: ${videoFiles.getOrNull(currentVideoIndex)?.name ?: "none"}")
            playVideoAtIndex(currentVideoIndex)
        }
    }

    /**
     * An index past the end wraps to 0. A missing file or a playback error ends the app turn,
     * moves on to the next app video for later, and goes back to the regular sequence through
     * playNextVideo.
     */
    private fun playAppVideoAtIndex(index: Int) {
        currentAppVideoIndex = if (index >= appVideoFiles.size) 0 else index
        val videoFile = appVideoFiles[currentAppVideoIndex]
        // playCounter is reset before playNextVideo adds to it. So after a skipped app video, the
        // count towards the next one starts at 1.
        if (!videoFile.exists()) {
            Log.e("Playback", "App video file ${videoFile.name} does not exist")
            showError("فایل ویدئوی اپ یافت نشد")
            isAppVideoTurn = false
            playCounter = 0
            currentAppVideoIndex = (currentAppVideoIndex + 1) % appVideoFiles.size
            playNextVideo()
            return
        }

        // The ID is read only for the log. Counting uses appVideoIds again when the video ends.
        val videoId = appVideoIds[videoFile.name]
        Log.d("Playback", "Playing AppVideoItem: ${videoFile.name}, ID: $videoId, Path: ${videoFile.absolutePath}")

        // Set video
        try {
            val mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile))
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.play()
        } catch (e: Exception) {
            Log.e("Playback", "Failed to play AppVideoItem ${videoFile.name}: ${e.message}")
            showError("خطا در پخش ویدئوی اپ: ${e.message}")
            isAppVideoTurn = false
            playCounter = 0
            currentAppVideoIndex = (currentAppVideoIndex + 1) % appVideoFiles.size
            playNextVideo()
            return
        }

        // Cancel previous subtitle handlers and animations
        subtitleHandler.removeCallbacksAndMessages(null)
        subtitleText.clearAnimation()

        // Disable subtitles for AppVideoItem
        subtitleBackground.visibility = View.GONE
        subtitleText.visibility = View.GONE
        Log.d("Subtitles", "Subtitles disabled for AppVideoItem")
    }

    /**
     * The subtitle bar is hidden and its scroll stopped while loading. Nothing here brings it
     * back; the next video start does that.
     */
    private fun showLoading(message: String) {
        progressBar.visibility = View.VISIBLE
        statusText.text = message
        statusText.visibility = View.VISIBLE
        subtitleBackground.visibility = View.GONE
        subtitleText.visibility = View.GONE
        subtitleText.clearAnimation()
    }

    /**
     * Only the spinner and the status text are hidden. Subtitle views are left untouched.
     */
    private fun hideLoading() {
        progressBar.visibility = View.GONE
        statusText.visibility = View.GONE
    }

    /**
     * The spinner goes away and the message stays on screen until hideLoading or showLoading
     * replaces it. A running subtitle rotation shows the bar again at its next tick.
     */
    fun showError(message: String) {
        hideLoading()
        statusText.text = message
        statusText.visibility = View.VISIBLE
        subtitleBackground.visibility = View.GONE
        subtitleText.visibility = View.GONE
        subtitleText.clearAnimation()
    }

    /**
     * This is called at start-up, on every timer tick and after each counted play. For example, if
     * pending holds 5→3 and two more plays arrive while 3 is being sent, pending reads 5→5. A
     * success then leaves 5→2.
     */
    private fun sendPendingPlays() {
        if (!isOnline() || pendingPlays.isEmpty()) {
            Log.d("PlayCount", "No pending plays or offline")
            return
        }
        // Iterates over a snapshot, because the callbacks change pendingPlays while the loop's
        // requests are still outstanding. Each video's count is sent as one request, skipped while
        // an earlier one for it is outstanding, and only when the server answers with status
        // "success" is the sent count taken off, so plays added meanwhile stay for the next send.
        pendingPlays.toList().filter { sendingPlays.add(it.first) }.forEach { (videoId, count) ->
            apiService.updatePlayCount(videoId, count, deviceSerial).enqueue(object : Callback<Map<String, String>> {
                override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                    sendingPlays.remove(videoId)
                    if (response.isSuccessful && response.body()?.get("status") == "success") {
                        // The confirmed count is subtracted from the current value instead of
                        // clearing the entry. This keeps the plays added while the request was in
                        // flight.
                        val left = (pendingPlays[videoId] ?: 0) - count
                        if (left > 0) pendingPlays[videoId] = left else pendingPlays.remove(videoId)
                        savePendingPlays()
                        Log.d("PlayCount", "Successfully sent play count for video $videoId: $count")
                    } else {
                        Log.e("PlayCount", "Failed to send play count for video $videoId: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                    sendingPlays.remove(videoId)
                    Log.e("PlayCount", "Failed to send play count for video $videoId: ${t.message}")
                }
            })
        }
    }

    /**
     * The JSON written by saveVideoIds is merged into the in-memory map. No stored entry leaves
     * the map unchanged.
     */
    private fun loadVideoIds() {
        val idsJson = prefs.getString("video_ids", null) ?: return
        val gson = Gson()
        val type = object : TypeToken<MutableMap<String, Int>>() {}.type
        videoIds.putAll(gson.fromJson(idsJson, type))
        Log.d("Storage", "Loaded video IDs: $videoIds")
    }

    /**
     * The whole map is written each time, replacing the stored copy.
     */
    private fun saveVideoIds() {
        prefs.edit {
            val gson = Gson()
            putString("video_ids", gson.toJson(videoIds))
        }
        Log.d("Storage", "Saved video IDs: $videoIds")
    }

    /**
     * Gson writes the Int keys as JSON strings, and this TypeToken turns them back into Int IDs.
     */
    private fun loadPendingPlays() {
        val json = prefs.getString("pending_plays", null) ?: return
        val gson = Gson()
        val type = object : TypeToken<MutableMap<Int, Int>>() {}.type
        pendingPlays.putAll(gson.fromJson(json, type))
        Log.d("Storage", "Loaded pending plays: $pendingPlays")
    }

    /**
     * This is called after every increment and every confirmed send, so an app restart loses at
     * most a count change still in progress.
     */
    private fun savePendingPlays() {
        prefs.edit {
            val gson = Gson()
            putString("pending_plays", gson.toJson(pendingPlays))
        }
        Log.d("Storage", "Saved pending plays: $pendingPlays")
    }

    /**
     * The player exists only if loadAndPlayVideos found files. Clearing both handlers stops the
     * registration timer and the subtitle rotation.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::exoPlayer.isInitialized) exoPlayer.release()
        handler.removeCallbacksAndMessages(null)
        subtitleHandler.removeCallbacksAndMessages(null)
        subtitleText.clearAnimation()
    }
}
