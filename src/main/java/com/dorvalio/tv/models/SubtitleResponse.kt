/*
 * Body of the subtitle endpoint: the subtitle lines plus their shared display settings.
 */
package com.dorvalio.tv.models

data class SubtitleResponse(
    val subtitles: List<String>,
    val settings: Settings
)
