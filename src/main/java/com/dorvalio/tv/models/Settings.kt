/*
 * Subtitle display settings nested in the subtitle response, each kept as a string.
 */
package com.dorvalio.tv.models

data class Settings(
    val subtitle_bg_color: String,
    val subtitle_type: String,
    val logo_url: String
)
