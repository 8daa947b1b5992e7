package com.solrifen.theme.utils

import com.solrifen.theme.MainView
import java.io.File
import java.net.URL

/**
 * Loads the catalogue from AppExecutors.catalogUrl, keeps it in [file] and hands the themes to
 * [ui]; any failure calls ui.error() instead.
 */
class StartNetworkTask(private val file: File, private val ui: MainView) : Runnable {
    override fun run() {
        try {
            val body = URL(AppExecutors.catalogUrl).readText()
            // Cached before parsing, so even a body yielding no themes replaces the cache.
            file.writeText(body)
            val list = AppExecutors.handleResponse(ui.ac, body)
            AppExecutors.mainThread.execute { ui.success(list) }
        } catch (e: Exception) {
            AppExecutors.mainThread.execute { ui.error() }
        } finally {
            // Reset on every outcome.
            AppExecutors.running = false
        }
    }
}

/**
 * Hands the themes of the cached catalogue [file] to [ui].
 */
class StartDiskTask(private val file: File, private val ui: MainView) : Runnable {
    override fun run() {
        try {
            // There is no catch, so an unreadable file throws out of run, and ui gets neither
            // success nor error.
            val list = AppExecutors.handleResponse(ui.ac, file.readText())
            AppExecutors.mainThread.execute { ui.success(list) }
        } finally {
            AppExecutors.running = false
        }
    }
}
