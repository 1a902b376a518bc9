package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.squareup.picasso.Picasso

/**
 * Shows one image per Achievement. The list is held by reference, so changes to it need a matching
 * notify call to show up.
 */
class AchievementAdapter(
    private val achievements: ArrayList<Achievement>,
    val context: Context
) :
    RecyclerView.Adapter<AchievementAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievements, parent, false)

        // The click listener is attached once per holder, not on every bind, so recycled rows do
        // not stack listeners.
        val holder = ViewHolder(view)
        // The position is read when the click happens, so the item passed is the one the row shows
        // now. Clicks do nothing until setClickListener is called.
        view.setOnClickListener { v ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                clickListener?.onAchievementClick(
                    v,
                    position,
                    achievements[position]
                )
            }
        }
        return holder
    }

    // Return the size of your dataSet (invoked by the layout manager)
    override fun getItemCount() = achievements.size

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your dataSet at this position and replace the contents of the view
        // with that element
        Picasso.get().load(achievements[position].image).into(holder.imgAch)
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: Achievement)
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so binds skip findViewById.
         */
        var imgAch: ImageView = itemView.findViewById(R.id.imgAch)
    }
}
