package com.obvaria.sbt_integration.ui.late

import android.view.View
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Route
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The late routes for the selected child. The route the child is on (idRoute) offers to unassign
 * the child; every other route opens the assign dialog.
 */
class RouteAdapter(
    private val activity: LateRouteActivity,
    private val idRoute: Int,
    private val routes: ArrayList<Route>,
    c: Class<LateRouteActivity.ViewHolderImpl>
) : RecyclerAdapter<LateRouteActivity.ViewHolderImpl>(routes, R.layout.item_late_route, c) {

    override fun onBindViewHolder(viewHolder: LateRouteActivity.ViewHolderImpl, position: Int) {
        val route = routes[position]
        viewHolder.lblTitle.text = route.name
        if (route.idRoute == idRoute) {
            viewHolder.btnCancel.visibility = View.VISIBLE
            viewHolder.imgRight.visibility = View.GONE
            viewHolder.btnCancel.setOnClickListener { activity.showDialogDelete(route.idRoute) }
            viewHolder.clRoute.setOnClickListener(null)
        } else {
            viewHolder.btnCancel.visibility = View.GONE
            viewHolder.imgRight.visibility = View.VISIBLE
            viewHolder.clRoute.setOnClickListener { activity.showDialogAssign(route) }
        }
    }
}
