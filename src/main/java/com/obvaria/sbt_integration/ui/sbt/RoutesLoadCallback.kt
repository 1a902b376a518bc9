/*
 * On success the reply replaces routes.element and refills, in place, the names list behind
 * adapterRoute. A non-success reply changes nothing and shows nothing; only a transport failure
 * shows the connect-error toast.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.widget.ArrayAdapter
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.utils.showFailToast
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fills the route spinner of the manual route picker. The first route is then the selected one;
 * RouteSelectListener loads its stops.
 */
class RoutesLoadCallback(
    private val routes: Ref.ObjectRef<ArrayList<RouteShort>>,
    private val names: ArrayList<String>,
    private val routeIndex: Ref.IntRef,
    private val adapterRoute: ArrayAdapter<String>
) : Callback<ArrayList<RouteShort>> {

    override fun onResponse(call: Call<ArrayList<RouteShort>>, response: Response<ArrayList<RouteShort>>) {
        if (response.isSuccessful) {
            // A successful reply with a null body throws here.
            routes.element = response.body()!!
            names.clear()
            routes.element.forEach { names.add(it.route) }
            // Index 0 matches the first route listed; an empty reply leaves the index at 0 with no
            // routes.
            routeIndex.element = 0
            adapterRoute.notifyDataSetChanged()
        }
    }

    override fun onFailure(call: Call<ArrayList<RouteShort>>, t: Throwable) {
        // The adapter's context is used for the toast, since this callback holds no activity.
        showFailToast(adapterRoute.context, adapterRoute.context.getString(R.string.connect_error))
    }
}
