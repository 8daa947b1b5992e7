/*
 * Activity that hands its layout and its Back handling to MainView.
 */
package com.solrifen.magical.universe.theme

import android.app.Activity
import android.os.Bundle

import com.solrifen.theme.MainView

class Screen : Activity() {
    lateinit var themeUi: MainView
    override fun onCreate(savedInstanceState: Bundle?) {
        // MainView is built before super.onCreate, so its constructor runs StartAppSDK.init first.
        themeUi = MainView(this)
        super.onCreate(savedInstanceState)
        themeUi.init(savedInstanceState)
    }

    override fun onBackPressed() {
        if (themeUi.shouldBack())
            super.onBackPressed()
    }
}
