package com.solrifen.theme.adapter

/**
 * One theme of the catalogue: its title, thumbnail url, package, downloads, rating and time.
 */
data class MainData(
    val title: String,
    val url: String,
    val packageName: String,
    val downloads: Int,
    val rating: Float,
    val time: Long,
)
