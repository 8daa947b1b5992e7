/*
 * Fills a RecyclerView with one ImageView per drawable id from R.array.screenshots. The ids are
 * read once the adapter is attached, and each tap reports the item's position through click.
 */
package com.solrifen.theme.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.solrifen.theme.R

/**
 * Shows this theme's screenshots (R.array.screenshots), one an item; a tap on item i calls click(i).
 */
class AppAdapter(
    private val layout: Int = R.layout.screen_item,
    private val click: (Int) -> Unit,
) : RecyclerView.Adapter<AppAdapter.Companion.VH>() {
    /**
     * Stays empty until onAttachedToRecyclerView runs, so getItemCount is 0 before then and
     * nothing binds.
     */
    private var shots = IntArray(0)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The TypedArray is read into plain ids and then recycled; an entry that is not a resource
        // becomes id 0.
        val array = recyclerView.resources.obtainTypedArray(R.array.screenshots)
        shots = IntArray(array.length()) { array.getResourceId(it, 0) }
        array.recycle()
    }

    /**
     * The inflated layout's root must be an ImageView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(layout, parent, false) as ImageView)

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.image.setImageResource(shots[position])
        // The listener captures the position it was bound at.
        holder.image.setOnClickListener { click(position) }
    }

    override fun getItemCount(): Int = shots.size

    companion object {
        /**
         * VH sits inside the companion object, which is why the adapter's type argument is
         * AppAdapter.Companion.VH.
         */
        class VH(val image: ImageView) : RecyclerView.ViewHolder(image)
    }
}
