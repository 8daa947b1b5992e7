// Stand-in for the StartApp ad SDK's splash settings: the stand-in shows no splash ad.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { ASHEN_SKY }

    /**
     * This stub drops the theme; the SDK's class keeps it.
     */
    fun setTheme(theme: Theme): SplashConfig = this
}
