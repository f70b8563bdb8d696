/*
 * One entry of the video list; the expiry date and subtitle stay unparsed strings.
 */
package com.dorvalio.tv.models

data class VideoItem(
    val id: Int,
    val url: String,
    val filename: String,
    val expiry_date: String,
    val subtitle: String
)
