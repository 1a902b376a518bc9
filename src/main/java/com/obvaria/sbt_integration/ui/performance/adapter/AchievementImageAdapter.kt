package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.squareup.picasso.Picasso

/**
 * Same row layout and click wiring as AchievementAdapter, but the items are Image entries.
 */
class AchievementImageAdapter(
    private val achievements: ArrayList<Image>,
    val context: Context
) :
    RecyclerView.Adapter<AchievementImageAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievements, parent, false)

        // The listener is set once here and reads adapterPosition on each click, so it matches the
        // row's current item rather than the one it was created for.
        val holder = ViewHolder(view)
        // With no listener set, the click is ignored.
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
        /**
         * The item passed is the Image at the clicked row's current position.
         */
        fun onAchievementClick(v: View, position: Int, achievement: Image)
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAch: ImageView = itemView.findViewById(R.id.imgAch)
    }
}
