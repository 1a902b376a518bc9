/*
 * Loads the school's photo list when the view is created, hands it to a GalleryAdapter on the
 * grid, and shows the empty label when the list is empty. Both callbacks check isAdded because the
 * answer can arrive after the fragment has left its activity, when requireContext and
 * requireActivity would throw.
 */
package com.obvaria.sbt_integration.ui.news.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Adapters.GalleryAdapter
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The gallery tab of NewsActivity: the school's photos in a grid. A tap opens the photo full
 * screen (GalleryAdapter).
 */
class GalleryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching it; the fragment system adds it to the
        // container.
        return inflater.inflate(R.layout.gallery_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val grid = view.findViewById<GridView>(R.id.gridGallery)
        val lblEmpty = view.findViewById<TextView>(R.id.lblEmptyGallery)
        // With no API client nothing is requested, and the grid and label keep their layout state.
        buildApiClient(requireContext())?.getGallery()?.enqueue(object : Callback<List<Gallery>> {
            override fun onResponse(call: Call<List<Gallery>>, response: Response<List<Gallery>>) {
                if (response.isSuccessful && isAdded) {
                    val photos = response.body()!!
                    grid.adapter = GalleryAdapter(photos, requireActivity())
                    lblEmpty.visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
                }
            }

            override fun onFailure(call: Call<List<Gallery>>, t: Throwable) {
                if (isAdded) showFailToast(requireContext(), getString(R.string.connect_error))
            }
        })
    }
}
