/*
 * Binds a list of Match items to rows that show the title, kickoff and category, team badges and a
 * reminder bell. ListAdapter diffs submitted lists by id and equality. Row taps go to onClick, and
 * bell taps reach onReminder only for matches whose start time is still in the future. The bell
 * state is read from MatchReminders at each bind, so a row shows a changed state only once it is
 * rebound.
 */
package com.valronia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sydafen.sportmanager.Match
import com.sydafen.sportmanager.SportsFormat
import com.valronia.databinding.ItemMatchBinding

class MatchAdapter(
    private val onClick: (Match) -> Unit,
    private val onReminder: (Match) -> Unit
) : ListAdapter<Match, MatchAdapter.VH>(object : DiffUtil.ItemCallback<Match>() {
    /**
     * A shared id marks the same row, and equals then decides whether that row needs rebinding.
     */
    override fun areItemsTheSame(oldItem: Match, newItem: Match): Boolean = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Match, newItem: Match): Boolean = oldItem == newItem
}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemMatchBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val binding = holder.b
        val liveWindow = SportsFormat.isLiveWindow(item.date)

        binding.title.text = item.title
        binding.meta.text = "${kickoffText(item.date)} · ${item.category}"
        // The meta text is red while SportsFormat reports the match inside its live window, and
        // yellow otherwise.
        binding.meta.setTextColor(if (liveWindow) 0xFFFF4D4D.toInt() else 0xFFE5B800.toInt())

        // A missing team or a blank badge URL hides that badge.
        binding.homeBadge.badge(item.home?.badge)
        binding.awayBadge.badge(item.away?.badge)

        val appContext = binding.root.context
        val scheduled = MatchReminders.isScheduled(appContext, item.id)
        binding.reminderBell.text = if (scheduled) "🔔" else "🔕"
        binding.reminderBell.contentDescription = if (scheduled) {
            "Cancel match start notification"
        } else {
            "Notify me when match starts"
        }
        binding.reminderBell.setOnClickListener {
            // item.date is compared against epoch milliseconds; a start time at or before now
            // shows a toast instead of calling onReminder.
            if (item.date <= System.currentTimeMillis()) {
                Toast.makeText(binding.root.context, "This match has already started", Toast.LENGTH_SHORT).show()
            } else {
                onReminder(item)
            }
        }

        // Listeners are replaced on every bind so they capture the item currently in this recycled
        // holder.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    // Visibility is set in both branches because holders are recycled, so a badge hidden for one
    // row must be shown again for the next.
    private fun ImageView.badge(url: String?) {
        if (url.isNullOrBlank()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            Glide.with(this).load(url).into(this)
        }
    }

    class VH(val b: ItemMatchBinding) : RecyclerView.ViewHolder(b.root)
}
