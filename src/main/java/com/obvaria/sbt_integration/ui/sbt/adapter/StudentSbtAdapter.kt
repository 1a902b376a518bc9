/*
 * Shows a list of ChildBus entries as rows whose only content is the child's name followed by the
 * first surname. It sets no click handling and keeps no state beyond the list and the context.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import java.util.Random

class StudentSbtAdapter(private val childs: List<ChildBus>, val context: Context) :
    RecyclerView.Adapter<StudentSbtAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_student_bus, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Joins the two parts with one space, so name A and surname1 B give "A B".
        holder.lblName.text = childs[position].name + " " + childs[position].surname1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView

        init {
            // The row uses the lblTextSpinner view id from the item_student_bus layout.
            lblName = itemView.findViewById(R.id.lblTextSpinner)
        }
    }

    // Random value within the range, both ends included
    fun ClosedRange<Int>.random() =
        Random().nextInt((endInclusive + 1) - start) + start
}
