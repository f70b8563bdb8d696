/*
 * Holds one app video entry, with every field, including active, kept as a string.
 */
package com.dorvalio.tv.models

data class AppVideoItem(
    val id: String,
    val url: String,
    val filename: String,
    val active: String
)
