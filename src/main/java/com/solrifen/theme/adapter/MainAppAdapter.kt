/*
 * Feeds the main grid. Position 0 is always the header holder AppH, which has app actions, stats
 * and a screenshot strip. Each later position is a MainH showing one MainData image and title.
 * MainView supplies the data through setList, and header taps call into MainView and AppExecutors.
 */
package com.solrifen.theme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.solrifen.theme.MainView
import com.solrifen.theme.R
import com.solrifen.theme.utils.AppExecutors

class MainAppAdapter(
    private val view: MainView,
) :
    RecyclerView.Adapter<MainAppAdapter.Companion.VH>() {
    /**
     * Holds only the non-header rows, so the item at index i appears at adapter position i + 1.
     */
    private val items = mutableListOf<MainData>()
    override fun getItemViewType(position: Int): Int =
        if (position == 0) APP else MAIN

    /**
     * MAIN inflates R.layout.app for an item; any other type, in practice APP, builds the header
     * from R.layout.app_view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        when (viewType) {
            MAIN -> MainH(
                LayoutInflater.from(parent.context).inflate(R.layout.app, parent, false)
            )
            else -> AppH(
                view,
                LayoutInflater.from(parent.context).inflate(R.layout.app_view, parent, false)
            )
        }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (holder is AppH) {
            holder.invalidate()
        } else if (holder is MainH) {
            // position 0 is the header, so items are shifted by one
            val data = items[position - 1]
            holder.invalidate(data)
            // The listener is set on every bind because recycled holders show different rows, and
            // the lambda captures this row's packageName.
            holder.itemView.setOnClickListener {
                AppExecutors.openApp(view.ac, data.packageName)
            }
        }
    }

    /**
     * The extra row is the header, so an empty list still shows one row.
     */
    override fun getItemCount(): Int = items.size + 1
    internal fun setList(list: List<MainData>) {
        // An empty result keeps the previous items and only rebinds the header.
        if (list.isEmpty())
            notifyItemChanged(0)
        else {
            items.clear()
            items.addAll(list)
            // Uses a full refresh because both the length and the contents may change; for
            // example, 3 items become 4 adapter rows.
            notifyDataSetChanged()
        }
    }

    companion object {
        const val MAIN = 1
        const val APP = 2

        open class VH(itemView: View) : RecyclerView.ViewHolder(itemView)
        /**
         * Wires its listeners in init because they never depend on bound data.
         */
        class AppH(view: MainView, itemView: View) : VH(itemView) {
            private val privacy = itemView.findViewById<TextView>(R.id.tv_privacy)
            private val rating = itemView.findViewById<TextView>(R.id.tv_ratings)
            private val downloads = itemView.findViewById<TextView>(R.id.tv_downloads)
            private val btn = itemView.findViewById<Button>(R.id.bt_action)
            private val screenshots = itemView.findViewById<RecyclerView>(R.id.app_screenshots)
            private val rate = itemView.findViewById<ImageButton>(R.id.ret)
            private val delete = itemView.findViewById<ImageButton>(R.id.dilit)
            private val share = itemView.findViewById<ImageButton>(R.id.shear)

            init {
                // A screenshot tap passes its position to openView, which shows the overlay pager
                // at that index.
                screenshots.adapter = AppAdapter {
                    view.openView(it)
                }

                btn.setOnClickListener {
                    AppExecutors.openApply(view)
                }
                privacy.setOnClickListener {
                    AppExecutors.openPrivacy(view.ac)
                }
                share.setOnClickListener {
                    AppExecutors.openShare(view.ac)
                }

                delete.setOnClickListener {
                    AppExecutors.deleteApp(view.ac)
                }

                rate.setOnClickListener {
                    AppExecutors.rateFromPopup(view.ac)
                }
            }

            /**
             * Reads AppExecutors.rating and dlCount at bind time, so each rebind shows their
             * current values; a dlCount of 500 displays as "500+".
             */
            fun invalidate() {
                rating.text = AppExecutors.rating.toString()
                downloads.text = "${AppExecutors.dlCount}+"
                screenshots.adapter?.notifyDataSetChanged()
            }
        }

        class MainH(itemView: View) : VH(itemView) {
            private val name = itemView.findViewById<TextView>(R.id.name)
            private val screen = itemView.findViewById<SimpleDraweeView>(R.id.screen)

            fun invalidate(data: MainData) {
                // The URI is loaded through the Fresco pipeline configured in App.
                screen.setImageURI(data.url)
                name.text = data.title
            }
        }
    }
}
