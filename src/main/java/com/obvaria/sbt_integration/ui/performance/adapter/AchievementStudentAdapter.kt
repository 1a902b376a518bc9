package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild

/**
 * One row per student, showing the full name and how many achievements they have.
 */
class AchievementStudentAdapter(
    private val achievements: List<AchievementChild>, val context: Context
) :
    RecyclerView.Adapter<AchievementStudentAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_child_achieve, parent, false)
        val holder = ViewHolder(view)
        // Passes the inflated row view itself. The item is looked up by the position at click
        // time.
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                clickListener?.onAchievementClick(
                    view,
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


        holder.lblTitle.text =
            achievements[position].name + " " + achievements[position].surname1
        // The number_ach string takes the size of the child's achievements list as its argument;
        // three achievements give an argument of 3.
        holder.lblMark.text = String.format(
            context.getString(R.string.number_ach),
            achievements[position].achievements.size
        )
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: AchievementChild)
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This id comes from the brighton R class, not the app R.
         */
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val lblMark: TextView = itemView.findViewById(R.id.lblMark)
    }
}
