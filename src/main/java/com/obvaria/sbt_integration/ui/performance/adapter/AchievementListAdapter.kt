package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.squareup.picasso.Picasso

/**
 * When assign is true, each row also shows a remove icon that reports to onRemoveAchievement.
 */
class AchievementListAdapter(
    private val achievements: List<Achievement>,
    val assign: Boolean, val context: Context
) :
    RecyclerView.Adapter<AchievementListAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievement_details, parent, false)
        val holder = ViewHolder(v)
        // Reads adapterPosition at click time, so the item stays right after the list shifts.
        v.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) clickListener?.onAchievementClick(v, pos, achievements[pos])
        }
        return holder
    }

    // Return the size of your dataSet (invoked by the layout manager)
    override fun getItemCount() = achievements.size

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your dataSet at this position and replace the contents of the view
        // with that element

        if (assign) {
            // Only ever made visible here. When assign is false the icon keeps the visibility set
            // in item_achievement_details.
            holder.imgRemove.visibility = View.VISIBLE
            // This listener is replaced on every bind. It uses the bind-time position, unlike the
            // row click above, so it can be off if the list changes without a rebind.
            holder.imgRemove.setOnClickListener {
                clickListener?.onRemoveAchievement(
                    position,
                    achievements[position]
                )
            }
        }
        Picasso.get().load(achievements[position].image).into(holder.imgPhoto)
        holder.lblTitle.text = achievements[position].title
        holder.lblDescription.text = achievements[position].description
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: Achievement)
        /**
         * Gets the row position and item so the caller can remove it and notify the adapter.
         */
        fun onRemoveAchievement(position: Int, achievement: Achievement)
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView
        val lblDescription: TextView
        val imgPhoto: ImageView
        val imgRemove: ImageView

        init {
            // lblTitle and imgPhoto resolve through the brighton R class, while the other ids use
            // the app R. Both must exist in the inflated layout.
            lblTitle = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
            lblDescription = itemView.findViewById(R.id.lblDescription)
            imgPhoto = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgPhoto)
            imgRemove = itemView.findViewById(R.id.imgRemove)
        }
    }
}
