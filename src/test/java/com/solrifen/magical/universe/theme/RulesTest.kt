/*
 * Checks two rules of AppExecutors on a Robolectric activity. The first is when getStatus allows
 * the rate prompt, given the times and counts kept in the "pref" preferences. The second is how
 * handleResponse treats JSON it cannot read and a launcher entry it cannot split.
 */
package com.solrifen.magical.universe.theme

import android.app.Activity

import com.solrifen.theme.utils.AppExecutors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    /**
     * Writes aplytime as now, sowtime popupAgo before it, rettime rateAgo before it and retcount
     * as rates, then returns getStatus.
     */
    private fun status(popupAgo: Long, rateAgo: Long, rates: Int): Boolean {
        // One instant is taken so that every stored time is measured from the same now.
        val now = System.currentTimeMillis()
        // apply() updates the in-memory preferences at once, so getStatus sees these values
        // without waiting for the disk write.
        activity.getSharedPreferences("pref", 0).edit().putLong("aplytime", now)
            .putLong("sowtime", now - popupAgo).putLong("rettime", now - rateAgo)
            .putInt("retcount", rates).apply()
        return AppExecutors.getStatus(activity)
    }

    @Test
    fun ratePromptWaits() {
        val minute = 60000L
        val hour = 60 * minute
        // With the last rating 16 minutes back and three ratings, the result turns from true to
        // false when the last prompt moves from 6 to 4 minutes ago.
        assertTrue(status(6 * minute, 16 * minute, 3))
        assertFalse(status(4 * minute, 16 * minute, 3))
        // With four ratings, a rating 19 hours back still blocks the prompt and one 21 hours back
        // does not.
        assertFalse(status(6 * minute, 19 * hour, 4))
        assertTrue(status(6 * minute, 21 * hour, 4))
    }

    private fun launcher(): String {
        // launcherPackage is private, so the test reads it by reflection.
        val field = AppExecutors::class.java.getDeclaredField("launcherPackage")
        field.isAccessible = true
        return field.get(AppExecutors) as String
    }

    @Test
    fun handleResponseSkipsWhatItCannotRead() {
        // Text that is not JSON gives an empty list rather than an exception.
        assertEquals(emptyList<Any>(), AppExecutors.handleResponse(activity, "not json"))

        // The element 7 is not an object and is skipped; B has no time and is still read.
        val themes = AppExecutors.handleResponse(activity, """{"main": "YTpi",
            "themes": [{"name": "A", "packageName": "a", "time": 1}, 7, {"name": "B", "packageName": "b"}]}""")
        // Titles come from "name", and the input order is kept here, without sorting.
        assertEquals(listOf("A", "B"), themes.map { it.title })
        assertEquals("a", launcher())

        // "a:b:c" does not split in two
        AppExecutors.handleResponse(activity, """{"main": "YTpiOmM="}""")
        // The launcher from the earlier response survives a main entry that does not split in two.
        assertEquals("a", launcher())
    }
}
