/*
 * Drives the theme screen. init shows a splash ad, sets the layout, and builds a two-column grid
 * with a full-width header, plus an overlay pager. Loading begins with AppExecutors.start. success
 * fills the grid, and error only rebinds the header. A screenshot tap calls openView to show the
 * overlay, and shouldBack closes the overlay before Back can leave the activity.
 */
package com.solrifen.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.solrifen.theme.adapter.AppAdapter
import com.solrifen.theme.adapter.MainAppAdapter
import com.solrifen.theme.adapter.MainData
import com.solrifen.theme.utils.AppExecutors
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import kotlin.random.Random

class MainView(
    val ac: Activity,
) {
    private lateinit var view: FrameLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var mainList: RecyclerView
    private lateinit var adapter: MainAppAdapter
    /**
     * Set in init from AppExecutors.getStatus and cleared by showUserPromptForRate, so the rating
     * prompt appears at most once per init.
     */
    private var showRateAlertDialog = false

    init {
        StartAppSDK.init(ac, "YOUR_STARTAPP_APP_ID")
    }

    fun init(args: Bundle?) {
        StartAppAd.showSplash(
            ac, args, SplashConfig().setTheme(
                SplashConfig.Theme.ASHEN_SKY
            )
        )

        ac.setContentView(R.layout.main_view)

        view = ac.findViewById(R.id.view)
        viewPager = ac.findViewById(R.id.viewpager)
        // The pager's callback hides the overlay again; only openView makes it visible.
        viewPager.adapter = AppAdapter(R.layout.screen_view) {
            view.visibility = View.INVISIBLE
        }
        mainList = ac.findViewById(R.id.gridview)
        adapter = MainAppAdapter(this)
        val manager = GridLayoutManager(ac, 2)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // the header row spans both columns
            override fun getSpanSize(position: Int): Int = if (position == 0) 2 else 1
        }
        mainList.layoutManager = manager
        mainList.adapter = adapter

        showRateAlertDialog = AppExecutors.getStatus(ac)
        AppExecutors.start(this)
    }

    fun success(items: List<MainData>) {
        adapter.setList(items)
        if (showRateAlertDialog)
            showUserPromptForRate()
    }

    fun error() {
        // Rebinds only the header row; grid items already shown stay unchanged.
        adapter.notifyItemChanged(0)
    }

    internal fun openView(position: Int) {
        view.visibility = View.VISIBLE
        viewPager.setCurrentItem(position)
    }

    private fun showUserPromptForRate() {
        // The flag is cleared first so a later success cannot open a second dialog, and the time
        // is saved whether or not the user rates.
        showRateAlertDialog = false
        // Stores when the prompt was shown, under POPUP_TIME.
        ac.getSharedPreferences(AppExecutors.Application_Preferences, MODE_PRIVATE).edit()
            .putLong(AppExecutors.POPUP_TIME, System.currentTimeMillis()).apply()

        val builder = AlertDialog.Builder(ac)
            .setTitle("Do you like this Theme?")
            .setMessage(
                "If you think that this theme deserves a higher rating," +
                        "\nPlease give us the time to rate this theme with your encouraging words,Thanks:)"
            )
            .setPositiveButton("Rate") { _, _ -> AppExecutors.rateFromPopup(ac) }
            .setNegativeButton("Not Now", null)
        builder.create().show()
    }

    fun shouldBack(): Boolean {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.INVISIBLE
            // nextInt(4) yields 0 to 3, so the ad call runs on about one in four overlay closes.
            if (Random.nextInt(4) == 2)
                StartAppAd.onBackPressed(ac)
            // Returning false keeps the activity open, because this Back press only closed the
            // overlay.
            return false
        }
        return true
    }
}
