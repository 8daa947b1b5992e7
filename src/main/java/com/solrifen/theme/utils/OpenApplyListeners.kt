package com.solrifen.theme.utils

import android.app.Activity
import android.content.DialogInterface

import com.solrifen.theme.MainView

/**
 * Reload: loads the catalogue, and with it the launcher to apply with, again.
 */
class OpenApplyReloadListener(private val view: MainView) : DialogInterface.OnClickListener {
    /**
     * Both arguments are ignored, so any button wired to this listener reloads.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) = AppExecutors.start(view)
}

/**
 * Yes: opens the launcher's store page.
 */
class OpenApplyInstallListener(private val ac: Activity, private val packageName: String) :
    DialogInterface.OnClickListener {
    /**
     * packageName is fixed when the listener is made, not read at click time.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) = AppExecutors.openApp(ac, packageName)
}
