/*
 * Binds a list of PosterItem values into poster cards in a RecyclerView. It loads the artwork with
 * Glide and passes the tapped item to onClick. submit replaces the list as a whole and redraws
 * every row.
 */
package com.valronia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class PosterAdapter(
    private var items: List<PosterItem> = emptyList(),
    private val onClick: (PosterItem) -> Unit
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    /**
     * Looks up the card's views once for each holder, so binding only sets values on them.
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val title: TextView = view.findViewById(R.id.title)
        val rating: TextView = view.findViewById(R.id.rating)
        val year: TextView = view.findViewById(R.id.year)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_poster_card, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = items[pos]
        h.title.text = item.title
        // Rounds to one decimal place in the default locale, so 8.46 shows as "8.5", or as "8,5"
        // where the locale uses a decimal comma.
        h.rating.text = String.format("%.1f", item.rating)
        h.year.text = item.year
        // The load is tied to the poster view, and a gray placeholder shows until the image
        // arrives.
        Glide.with(h.poster)
            .load(Config.tmdbImage(item.posterPath, "w342"))
            .placeholder(android.R.color.darker_gray)
            .centerCrop()
            .into(h.poster)
        // Each bind replaces the listener, so a recycled row reports its current item.
        h.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size

    fun submit(newItems: List<PosterItem>) {
        items = newItems
        // Redraws every row without item animations.
        notifyDataSetChanged()
    }
}
