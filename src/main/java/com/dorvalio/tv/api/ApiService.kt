/*
 * Declares the HTTP endpoints of one backend script, each picked by a fixed action query value in
 * its path. Retrofit builds the implementation. Each method only returns a Call, so no request is
 * sent until the caller executes or enqueues it.
 */
package com.dorvalio.tv.api

import com.dorvalio.tv.models.AppVideoItem
import com.dorvalio.tv.models.GoldPrice
import com.dorvalio.tv.models.SubtitleResponse
import com.dorvalio.tv.models.VideoItem
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The GET methods send no body, while the POST methods are form-encoded and send their parameters
 * as fields. getVideos leaves out the serial query when it is null. registerDevice hands back the
 * raw response body without converting it.
 */
interface ApiService {

    // VIDEOS
    @GET("api.php?action=get_videos")
    fun getVideos(@Query("serial") serial: String? = null): Call<List<VideoItem>>

    // SUBTITLES
    @GET("api.php?action=get_subtitles")
    fun getSubtitles(): Call<SubtitleResponse>

    // APP VIDEOS
    @GET("api.php?action=get_appvideo")
    fun getAppVideos(): Call<List<AppVideoItem>>

    // DEVICE REGISTRATION
    @FormUrlEncoded
    @POST("api.php?action=register_device")
    fun registerDevice(
        @Field("serial") serial: String
    ): Call<ResponseBody>

    // UPDATE PLAY COUNT
    @FormUrlEncoded
    @POST("api.php?action=update_playcount")
    fun updatePlayCount(
        @Field("video_id") videoId: Int,
        @Field("increment") increment: Int,
        @Field("serial") serial: String
    ): Call<Map<String, String>>

    // SUBTITLE TYPE
    @GET("api.php?action=get_subtitle_type")
    fun getSubtitleType(): Call<Map<String, String>>

    // VIDEO DELAY SETTINGS
    @GET("api.php?action=get_videodelay")
    fun getVideoDelay(): Call<Map<String, String>>

    // GOLD PRICES
    @GET("api.php?action=get_gold_prices")
    fun getGoldPrices(): Call<List<GoldPrice>>
}
