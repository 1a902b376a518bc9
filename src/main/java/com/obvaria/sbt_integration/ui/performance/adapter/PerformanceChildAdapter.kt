/*
 * Lists children from the fixed list given at construction, one row each with a full name and
 * two-letter initials. Rows have no click handling.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild

class PerformanceChildAdapter(private val childs: List<PerformanceChild>)
    : RecyclerView.Adapter<PerformanceChildAdapter.ViewHolder>()  {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName : TextView = itemView.findViewById(R.id.lblNameChildSat)
        var lblShortName: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblSon)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemViewHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.item_child_list, parent, false)
        val holder = ViewHolder(itemViewHolder)


        return holder

    }

    override fun getItemCount(): Int {
      return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The full name is name and surname1 joined by one space.
        holder.lblName.text = childs[position].name+" "+childs[position].surname1
        // The leading empty string makes the expression a String, so each Char is appended as
        // text. For example, name "Ab" with surname1 "Cd" gives "AC". Both strings need at least
        // one character.
        holder.lblShortName.text = ""+childs[position].name[0]+childs[position].surname1[0]
    }
}
