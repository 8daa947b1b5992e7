package com.solrifen.magical.universe.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import catalog.CatalogServer
import com.solrifen.theme.R
import com.solrifen.theme.utils.AppExecutors

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on its host here, Robolectric, with its catalogue served from stubs/catalog:
 * prints what the screen shows and saves it to target/screen.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class Start {
    @Test
    fun start() {
        // The path is relative to the working directory, so run from the project root.
        val server = CatalogServer(File("stubs/catalog"))
        AppExecutors.catalogUrl = "${server.url}/main.json"
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // lets the catalogue and its thumbnails arrive
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        server.stop()

        val grid = screen.findViewById<RecyclerView>(R.id.gridview)
        println("Rating: " + screen.findViewById<TextView>(R.id.tv_ratings).text)
        println("Downloads: " + screen.findViewById<TextView>(R.id.tv_downloads).text)
        for (i in 0 until grid.childCount)
            // Children without R.id.name give null and are skipped.
            grid.getChildAt(i).findViewById<TextView>(R.id.name)?.let { println("Theme: " + it.text) }

        val view = screen.window.decorView
        // Sized to the decor view, which the w360dp-h800dp qualifiers set.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // the first draw starts the thumbnails' fade-in, the second shows them
        view.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.draw(Canvas(bitmap))
        // PNG is lossless, so compress ignores the quality of 100.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
