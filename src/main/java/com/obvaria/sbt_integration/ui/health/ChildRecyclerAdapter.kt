package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The parent's children as a strip; a tap selects the child and draws its health card.
 */
class ChildRecyclerAdapter(
    private val activity: HealthActivity,
    private val list: ArrayList<ChildHealth>,
    c: Class<HealthActivity.ViewHolderImpl>
) : RecyclerAdapter<HealthActivity.ViewHolderImpl>(list, R.layout.item_child_health, c) {

    override fun onBindViewHolder(viewHolder: HealthActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblTitle.text = list[position].name
        viewHolder.view.setOnClickListener {
            activity.childSelected = position
            activity.drawData(list[position], true)
        }
    }
}
