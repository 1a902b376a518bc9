/*
 * Binds each child's full name and a two-letter initials badge to a row. Each holder looks up its
 * two labels once, when it is created.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Child

/**
 * The parent's children in the attendance child chooser. Taps are caught by the list's
 * addOnItemClickListener, so the adapter only binds.
 */
class ChildAdapter(private val childs: List<Child>) : RecyclerView.Adapter<ChildAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSat)
        var lblShortName: TextView = itemView.findViewById(R.id.lblSon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_child_list, parent, false))

    override fun getItemCount(): Int = childs.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text = childs[position].name + " " + childs[position].surname1
        // The initials are the first characters of the name and the first surname, so "Ana" and
        // "Ruiz" give "AR". Starting with "" makes each plus build a String.
        holder.lblShortName.text = "" + childs[position].name[0] + childs[position].surname1[0]
    }
}
