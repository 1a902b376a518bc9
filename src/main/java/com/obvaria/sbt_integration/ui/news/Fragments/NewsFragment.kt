/*
 * Shows news items fetched from the server in a RecyclerView, with a label that appears when the
 * server returns an empty list. After the activity is created, the views are looked up and getNews
 * sends an asynchronous request. On success the result is stored in the shared newsList and
 * wrapped in a new NewsAdapter. On failure a styled toast reports a connection error. onResume
 * asks any existing adapter to rebind its rows from the list it holds.
 */
package com.obvaria.sbt_integration.ui.news.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Adapters.NewsAdapter
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.newsList
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var lblEmptyNews: TextView
    var allNews = arrayListOf<News>()
    private var newsAdapter: NewsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.news_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // requireView throws if the fragment has no view, so these lookups only work once
        // onCreateView has returned the inflated layout.
        recyclerView = requireView().findViewById(R.id.news_recycler_view)
        lblEmptyNews = requireView().findViewById(R.id.lblEmptyNews)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)
        getNews()
    }

    private fun getNews() {
        // The client is forced non-null with !!, so a null from buildApiClient throws here before
        // any request is sent.
        val api = buildApiClient(requireContext())!!
        api.getNews().enqueue(object : Callback<List<News>> {
            override fun onResponse(
                call: Call<List<News>>,
                response: Response<List<News>>
            ) {
                // A response that is not successful leaves the screen unchanged, with no adapter
                // and no toast.
                if (response.isSuccessful) {
                    // This assignment runs before the isAdded check, so the shared newsList is
                    // updated even when the fragment has already been detached.
                    newsList = response.body()!!
                    // The callback can arrive after the fragment is detached, and requireContext
                    // would then throw, so work on the UI stops here.
                    if (!isAdded) return
                    newsAdapter = NewsAdapter(newsList,requireContext())
                    recyclerView.adapter = newsAdapter
                    if (newsList.isEmpty()) {
                        lblEmptyNews.visibility = View.VISIBLE
                    } else {
                        lblEmptyNews.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<News>>, t: Throwable) {
                if (!isAdded) return
                StyleableToast.Builder(requireContext())
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // The adapter stays null until the first successful response, so calls made earlier do
        // nothing.
        newsAdapter?.notifyDataSetChanged()
    }
}
