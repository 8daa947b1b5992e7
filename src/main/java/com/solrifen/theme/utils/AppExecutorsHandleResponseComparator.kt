/*
 * Sorts themes newest first: a theme with time 5 comes before one with time 3.
 */
package com.solrifen.theme.utils

import com.solrifen.theme.adapter.MainData

/**
 * Newest theme first.
 */
class AppExecutorsHandleResponseComparator : Comparator<MainData> {
    /**
     * The arguments are swapped to make the order descending.
     */
    override fun compare(a: MainData, b: MainData): Int = b.time.compareTo(a.time)
}
