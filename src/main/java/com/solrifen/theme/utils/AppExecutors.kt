/*
 * Loads a theme catalogue, decides when a rate prompt may be shown, and opens store, share,
 * uninstall and launcher screens for the app. start chooses a network or disk task by connectivity
 * and uses running to keep loads from overlapping. handleResponse then parses the JSON: it stores
 * a launcher target in launcherPackage and launcherClass, and this app's own download count and
 * rating in dlCount and rating. openApply later reads that launcher target, and a successful
 * launch stamps THEME_APPLY_MILLIS in the shared preferences, which getStatus compares with the
 * popup and rate timestamps.
 */
package com.solrifen.theme.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils.HOUR_IN_MILLIS
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import android.util.Base64
import com.solrifen.theme.MainView
import com.solrifen.theme.adapter.MainData
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

object AppExecutors {

    var running = false

    /**
     * Empty until handleResponse parses a valid two-part value, and openApply treats a blank
     * package as "no launcher target known".
     */
    private var launcherPackage = ""
    private var launcherClass = ""

    /**
     * A single thread, so disk loads run one after another in submission order.
     */
    private val diskIO: Executor = Executors.newSingleThreadExecutor()

    /**
     * Up to three network tasks can run at once; the running guard in start normally keeps it to
     * one load.
     */
    private val networkIO: Executor = Executors.newFixedThreadPool(3)

    val mainThread: Executor = MainThreadExecutor()

    /**
     * Start at the same defaults as get, and are overwritten by the catalogue entry whose package
     * name equals this app's.
     */
    internal var dlCount = 500
    internal var rating = 4.8f

    /** Where the catalogue is loaded from. */
    internal var catalogUrl = "https://theme-maker.example/themes/main.json"

    /**
     * Name of the shared preferences file that every timestamp and counter below lives in.
     */
    const val Application_Preferences = "pref"

    private const val THEME_APPLY_MILLIS = "aplytime"
    private const val RATE_MILLIS = "rettime"
    private const val RATE_COUNT = "retcount"
    const val POPUP_TIME = "sowtime"

    /**
     * Returns true only when all three timing checks pass. The rate and popup timestamps default
     * to 0, so a key never written counts as long ago.
     */
    internal fun getStatus(ac: Activity): Boolean {
        var result = false
        val sharedPreferences = ac.getSharedPreferences(Application_Preferences, MODE_PRIVATE)
        val aMillis = sharedPreferences.getLong(THEME_APPLY_MILLIS, 0)
        val rMillis = sharedPreferences.getLong(RATE_MILLIS, 0)
        val sMillis = sharedPreferences.getLong(POPUP_TIME, 0)
        val count = sharedPreferences.getInt(RATE_COUNT, 0)

        // A rate prompt is considered only if a theme was applied after the last popup time.
        if (aMillis > sMillis) {
            // The wait between rate prompts grows with the number of earlier prompts
            val waitingTime = if (count <= 3) 15 * MINUTE_IN_MILLIS else count * 5 * HOUR_IN_MILLIS

            // For example, with count 4 the wait is 4 × 5 hours = 20 hours since the last rating,
            // while counts 0 to 3 need only 15 minutes.
            if (System.currentTimeMillis() - rMillis > waitingTime) {
                // Keeps at least five minutes between popups, whatever the rate count.
                if (System.currentTimeMillis() - sMillis > 5 * MINUTE_IN_MILLIS) {
                    result = true
                }
            }
        }

        return result
    }

    /**
     * Stamps the rating time and increments the counter before leaving for the store, so getStatus
     * sees the longer wait on its next check.
     */
    internal fun rateFromPopup(ac: Activity) {
        val sharedPreferences = ac.getSharedPreferences(Application_Preferences, MODE_PRIVATE)
        sharedPreferences.edit()
            .putLong(RATE_MILLIS, System.currentTimeMillis())
            .putInt(RATE_COUNT, sharedPreferences.getInt(RATE_COUNT, 0) + 1)
            .apply()

        val packageName = ac.packageName
        openApp(ac, packageName)
    }

    fun start(ui: MainView) {

        // This guard keeps two loads from overlapping. The load tasks set running back to false
        // when they end, so a later start loads again.
        if (running) return
        running = true

        val file = File(ui.ac.cacheDir, "main.json")

        // When online, the network task is preferred. When offline, the cached main.json is used
        // only if it exists; otherwise nothing is loaded, and the guard is released.
        if (internetConnection(ui.ac)) {
            networkIO.execute(StartNetworkTask(file, ui))
        } else if (file.exists()) {
            diskIO.execute(StartDiskTask(file, ui))
        } else {
            running = false
        }
    }

    /**
     * Never throws from JSON parsing: text that isn't valid JSON gives an empty list, and the
     * finally return hands back whatever was collected, even if "themes" is missing.
     */
    internal fun handleResponse(context: Context, apiResult: String): List<MainData> {
        val list = ArrayList<MainData>()
        val json: JSONObject
        try {
            json = JSONObject(apiResult)
        } catch (e: Exception) {
            return list
        }
        try {
            // "main" holds the Base64 encoded "package:class" of the launcher to open
            val decoded = String(Base64.decode(json.getString("main"), Base64.DEFAULT))
            if (decoded.contains(":")) {
                val split = decoded.split(":")
                // The value is used only when it splits into exactly two parts. Otherwise the
                // earlier launcherPackage and launcherClass are kept.
                if (split.size == 2) {
                    launcherPackage = split[0]
                    launcherClass = split[1]
                }
            }
        } catch (e: Exception) {

        }
        try {
            val packageName = context.packageName
            val themes = json.getJSONArray("themes")

            // A malformed entry is skipped by the inner catch, so one bad item doesn't drop the
            // rest.
            for (i in 0 until themes.length()) {
                try {
                    val theme = themes.getJSONObject(i)
                    val data = get(theme)
                    // This app's own entry is not listed; it only supplies dlCount and rating.
                    // Other themes are listed only if their package is not installed.
                    if (data.packageName != packageName) {
                        if (!queryPackage(context, data.packageName)) {
                            list.add(data)
                        }
                    } else {
                        dlCount = data.downloads
                        rating = data.rating
                    }
                } catch (ignore: JSONException) {
                }
            }
            // Sorting is skipped for zero or one item, since the order can't change.
            if (list.size > 1) {
                list.sortWith(AppExecutorsHandleResponseComparator())
            }
        } finally {
            return list
        }
    }

    /**
     * Every field is optional. Missing name, thumbnail or package become empty strings, downloads
     * 500, rating 4.8 and time 0.
     */
    fun get(json: JSONObject): MainData {
        val name = json.optString("name", "")
        val url = json.optString("urlThumb", "")
        val packageName = json.optString("packageName", "")
        val downloads = json.optInt("downloads", 500)
        val rating = json.optDouble("rating", 4.8).toFloat()
        val timeMillis = json.optLong("time")

        return MainData(name, url, packageName, downloads, rating, timeMillis)
    }

    /**
     * Picks one of three outcomes: no known launcher shows an error dialog, an installed launcher
     * is opened, and a known but missing launcher offers a store install.
     */
    fun openApply(view: MainView) {
        val ac = view.ac
        when {
            // A blank launcherPackage means no launcher target was parsed from the response. When
            // offline, the dialog offers a reload instead.
            launcherPackage.isBlank() -> {
                if (internetConnection(ac)) {
                    AlertDialog.Builder(ac)
                        .setTitle("Oops!!It seems an error has occurred")
                        .setMessage("We can't locate an supported launcher installed on your smartphone\nTry again later")
                        .setPositiveButton("Ok", null)
                        .create().show()
                } else {
                    AlertDialog.Builder(ac)
                        .setTitle("Oops!!It seems an error has occurred")
                        .setMessage("We're unable to find an supported launcher installed on your smartphone\nPlease connect to the internet at once and try to reload it once again")
                        .setPositiveButton("Reload", OpenApplyReloadListener(view))
                        .setNegativeButton("Cancel", null)
                        .create().show()
                }
            }
            // The explicit class from the response is started, and this app's package is passed as
            // the "package" extra.
            queryPackage(ac, launcherPackage) -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setClassName(launcherPackage, launcherClass)
                    intent.putExtra("package", ac.packageName)
                    ac.startActivity(intent)

                    // Written only after startActivity returns, so a failed launch leaves the
                    // apply time unchanged and getStatus won't react to it.
                    ac.getSharedPreferences(Application_Preferences, MODE_PRIVATE)
                        .edit()
                        .putLong(THEME_APPLY_MILLIS, System.currentTimeMillis())
                        .apply()

                } catch (e: Exception) {
                }
            }
            else -> {
                AlertDialog.Builder(ac)
                    .setTitle("We can not find supported Launcher in phone")
                    .setMessage("Oh,You don't seem to have suitable Launcher app installed in your mobile\nWill you install this same launcher,if so I can redirect to the Play store?")
                    .setPositiveButton("Yes", OpenApplyInstallListener(ac, launcherPackage))
                    .setNegativeButton("No", null)
                    .create().show()
            }
        }
    }

    /**
     * Tries the market scheme first. If no activity handles it, the web store page is opened
     * instead, and an error from that second call is not caught here.
     */
    fun openApp(ac: Activity, p: String) {
        try {
            ac.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$p")))
        } catch (e: Exception) {
            ac.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$p")
                )
            )
        }
    }

    fun openPrivacy(ac: Activity) {
        try {
            ac.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://theme-maker.example/2020/12/privacy.html")
                )
            )
        } catch (ignore: Exception) {
        }
    }

    internal fun deleteApp(ac: Activity) {
        try {
            ac.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + ac.packageName)))
        } catch (e: Exception) {
        }
    }

    fun openShare(ac: Activity) {
        try {
            val packageName = ac.packageName
            val sub =
                "Hey!!\nI've got this unique themes to decorate my phone, you should try it once, it's free on Google Play, Download Now https://play.google.com/store/apps/details?id=$packageName"
            ac.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, sub), "Share using..."
                )
            )
        } catch (e: Exception) {
        }
    }

    @Suppress("DEPRECATION")
    internal fun internetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as offline, because the comparison with true is false for
        // null.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't found, which maps to
     * false; other exceptions are not caught.
     */
    internal fun queryPackage(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Lets background tasks hand results back to the UI thread through the main looper.
     */
    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // The command is queued on the main thread's message queue and runs later, never
            // inline on the calling thread.
            mainThreadHandler.post(command)
        }
    }

}
