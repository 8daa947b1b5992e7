/*
 * Runs the Screen activity under Robolectric against a CatalogServer that serves a catalogue from
 * a temporary folder. Each test launches the screen and waits for the background load, both
 * through AppExecutors.running and the main looper. It then checks the grid, the header, the
 * dialogs and the intents the buttons start. Of the catalogue's four themes, the one with this
 * app's own package and the installed one are left out of the grid, leaving New then Old by time.
 */
package com.solrifen.magical.universe.theme

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import catalog.CatalogServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.solrifen.theme.R
import com.solrifen.theme.utils.AppExecutors

import java.io.File
import java.util.Base64

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * This app's own package, which the rate, share and delete buttons are expected to target.
 */
private const val OWN = "com.solrifen.magical.universe.theme"
/**
 * The launcher package; the catalogue's main entry pairs it with the activity class
 * LAUNCHER.Apply.
 */
private const val LAUNCHER = "l.pkg"

/**
 * A tall screen, so that the header and every theme row are laid out as grid children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CatalogServer
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pref", 0)
    private val network get() = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun serve() {
        // Cleared so that loaded() does not wait on a flag left set by an earlier test.
        AppExecutors.running = false
        server = CatalogServer(folder.root)
        AppExecutors.catalogUrl = "${server.url}/main.json"
        // The served catalogue names the launcher as package:activity, Base64-encoded as the main
        // field.
        File(folder.root, "main.json").writeText(catalogue("$LAUNCHER:$LAUNCHER.Apply"))
        // Makes t.installed count as installed, so its theme stays out of the grid.
        install("t.installed")
    }

    @After
    fun stop() = server.stop()

    /**
     * Themes have times 1, 5, 4 and 3; only Own carries downloads and rating, which fill the
     * header.
     */
    private fun catalogue(main: String) = """{"main": "${Base64.getEncoder().encodeToString(main.toByteArray())}",
        "themes": [{"name": "Old", "packageName": "t.old", "time": 1},
        {"name": "Own", "packageName": "$OWN", "downloads": 9000, "rating": 4.1, "time": 5},
        {"name": "Installed", "packageName": "t.installed", "time": 4},
        {"name": "New", "packageName": "t.new", "time": 3}]}"""

    private fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    /**
     * setup() creates, starts and resumes the activity before the wait for the load.
     */
    private fun launch(): Screen =
        Robolectric.buildActivity(Screen::class.java).setup().get().also { loaded() }

    private fun loaded() {
        // Polls for at most 500 × 10 ms = 5 s until the load task clears running, then runs
        // whatever it posted to the main thread.
        repeat(500) { if (AppExecutors.running) Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Screen.grid() = findViewById<RecyclerView>(R.id.gridview)

    /**
     * Starts at 1 because grid child 0 is the header.
     */
    private fun Screen.names() = (1 until grid().childCount).map {
        grid().getChildAt(it).findViewById<TextView>(R.id.name).text.toString()
    }

    private fun Screen.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the next activity started by the click, or null if none was started.
     */
    private fun Screen.press(id: Int): Intent? {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun dialogPress(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // the dialog hands the click on through the main looper
        shadowOf(Looper.getMainLooper()).idle()
        loaded()
    }

    /** Takes the network away; the returned function gives it back. */
    private fun offline(): () -> Unit {
        // The current network is kept, so the returned function can restore it after
        // setActiveNetworkInfo(null).
        val connected = network.activeNetworkInfo
        shadowOf(network).setActiveNetworkInfo(null)
        return { shadowOf(network).setActiveNetworkInfo(connected) }
    }

    @Test
    fun startShowsHeaderAboveGrid() {
        val screen = launch()
        assertTrue(Fresco.hasBeenInitialized())
        val header = screen.grid().getChildAt(0)
        assertEquals("Apply", header.findViewById<TextView>(R.id.bt_action).text)
        assertEquals("9000+", header.findViewById<TextView>(R.id.tv_downloads).text)
    }

    @Test
    fun onlineCatalogueListsOtherThemesNewestFirst() {
        val screen = launch()
        // Own and Installed are dropped, and New (time 3) comes before Old (time 1).
        assertEquals(listOf("New", "Old"), screen.names())
        assertEquals("4.1", screen.text(R.id.tv_ratings))
        assertEquals("9000+", screen.text(R.id.tv_downloads))
        // The body fetched online is also written to main.json in the cache dir.
        assertTrue(File(app.cacheDir, "main.json").readText().contains("t.new"))
    }

    @Test
    fun offlineCatalogueComesFromTheCache() {
        offline()
        // With no network and no cache, the grid holds only the header.
        assertEquals(1, Robolectric.buildActivity(Screen::class.java).setup().get().grid().adapter!!.itemCount)

        // A cached catalogue is then enough to list the themes while offline.
        File(app.cacheDir, "main.json").writeText(catalogue(":"))
        assertEquals(listOf("New", "Old"), launch().names())
    }

    @Test
    fun failedLoadKeepsGridAndRefreshesHeader() {
        val screen = launch()
        // With the server stopped, this second start fails; the themes stay while the header takes
        // the new rating 1.5.
        server.stop()
        AppExecutors.rating = 1.5f
        AppExecutors.start(screen.themeUi)
        loaded()
        assertEquals(listOf("New", "Old"), screen.names())
        assertEquals("1.5", screen.text(R.id.tv_ratings))
    }

    @Test
    fun emptyListKeepsTheThemes() {
        val screen = launch()
        // An empty list leaves the current themes in place.
        screen.themeUi.success(emptyList())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("New", "Old"), screen.names())
    }

    @Test
    fun themeTapAsksForItsStorePage() {
        val screen = launch()
        // Child 1 is the first theme, New.
        screen.grid().getChildAt(1).performClick()
        assertEquals("market://details?id=t.new", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun applyStartsTheLauncherOrAsksForIt() {
        val screen = launch()
        // With the launcher not installed, Apply opens a dialog whose positive button leads to the
        // launcher's store page.
        screen.press(R.id.bt_action)
        dialogPress(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=$LAUNCHER", shadowOf(screen).nextStartedActivity.dataString)

        install(LAUNCHER)
        // Once installed, Apply starts the launcher's Apply activity with this app's package as an
        // extra and records aplytime.
        val started = screen.press(R.id.bt_action)!!
        assertEquals("$LAUNCHER.Apply", started.component!!.className)
        assertEquals(OWN, started.getStringExtra("package"))
        assertTrue(prefs.getLong("aplytime", 0) > 0)
    }

    @Test
    fun applyWithNoLauncherReloadsOnceOnline() {
        // Loads a catalogue whose main is ":" before the screen starts, with the network off.
        AppExecutors.handleResponse(app, catalogue(":"))
        val online = offline()
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        screen.press(R.id.bt_action)
        online()
        // Pressing the dialog's positive button once online reloads the catalogue, which lists the
        // themes and makes Apply start the launcher.
        dialogPress(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("New", "Old"), screen.names())
        install(LAUNCHER)
        assertEquals(LAUNCHER, screen.press(R.id.bt_action)!!.component!!.packageName)
    }

    @Test
    fun screenshotTapOpensOverlayThatBackCloses() {
        val screen = launch()
        // Child 1 is the second screenshot, so the pager opens at item 1.
        screen.findViewById<RecyclerView>(R.id.app_screenshots).getChildAt(1).performClick()
        val overlay = screen.findViewById<View>(R.id.view)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(1, screen.findViewById<ViewPager2>(R.id.viewpager).currentItem)
        // The first back only hides the overlay, and the second back finishes the activity.
        screen.onBackPressed()
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rateAsksForThisAppsStorePageAndCountsIt() {
        assertEquals("market://details?id=$OWN", launch().press(R.id.ret)!!.dataString)
        assertEquals(1, prefs.getInt("retcount", 0))
    }

    @Test
    fun shareOffersThisAppsStoreLink() {
        val chooser = launch().press(R.id.shear)!!
        // The share action is a chooser, whose wrapped intent carries the store link as text.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("details?id=$OWN"))
    }

    @Test
    fun deleteAsksToUninstallThisApp() {
        val delete = launch().press(R.id.dilit)!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:$OWN", delete.dataString)
    }

    @Test
    fun privacyOpensThePolicyPage() {
        assertTrue(launch().press(R.id.tv_privacy)!!.dataString!!.endsWith("privacy.html"))
    }

    @Test
    fun ratePromptFollowsAnApplyOnly() {
        launch()
        // Without aplytime no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // After an apply, the next launch shows the rate prompt; its positive button opens the
        // store and stores rettime and retcount.
        prefs.edit().putLong("aplytime", System.currentTimeMillis()).apply()
        val screen = launch()
        assertEquals("Do you like this Theme?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        dialogPress(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=$OWN", shadowOf(screen).nextStartedActivity.dataString)
        assertTrue(prefs.getLong("rettime", 0) > 0)
        assertEquals(1, prefs.getInt("retcount", 0))
    }
}
