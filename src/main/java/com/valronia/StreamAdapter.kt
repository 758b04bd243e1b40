/*
 * Draws each Stream as a row with a name, a subtitle and an HD badge, and passes the tapped Stream
 * to the click callback. ListAdapter compares old and new lists with the callbacks below, so only
 * rows that changed are rebound.
 */
package com.valronia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.sydafen.sportmanager.Stream
import com.valronia.databinding.ItemStreamBinding

class StreamAdapter(
    private val onClick: (Stream) -> Unit
) : ListAdapter<Stream, StreamAdapter.VH>(object : DiffUtil.ItemCallback<Stream>() {
    /**
     * Rows keep their identity by embed URL, so two streams with the same URL count as one item.
     */
    override fun areItemsTheSame(a: Stream, b: Stream): Boolean = a.embedUrl == b.embedUrl
    override fun areContentsTheSame(a: Stream, b: Stream): Boolean = a == b
}) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemStreamBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val s = getItem(position)
        // Provider name when we have it; otherwise the stream's number.
        holder.b.name.text =
            if (s.source.isNotBlank()) s.source else "Stream ${s.streamNo}"
        // A viewer count of zero or less shows "Live Stream" instead of a number.
        holder.b.sub.text =
            if (s.viewers > 0) "${s.viewers} watching" else "Live Stream"
        holder.b.hd.visibility = if (s.hd) View.VISIBLE else View.GONE
        // The listener is set again on every bind, so a reused row always reports its current
        // stream.
        holder.itemView.setOnClickListener { onClick(s) }
    }

    class VH(val b: ItemStreamBinding) : RecyclerView.ViewHolder(b.root)
}
