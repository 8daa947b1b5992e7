// Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: it shows no ad.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    /**
     * Does nothing with context or appId, unlike the SDK's init.
     */
    fun init(context: Context, appId: String) {}
}

object StartAppAd {
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig) {}

    fun onBackPressed(activity: Activity) {}
}
