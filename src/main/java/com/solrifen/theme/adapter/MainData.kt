package com.solrifen.theme.adapter

/**
 * One theme of the catalogue: its title, thumbnail url, package, downloads, rating and time.
 */
data class MainData(
    val title: String,
    val url: String,
    val p: String,
    val don: Int,
    val rating: Float,
    val time: Long,
)
