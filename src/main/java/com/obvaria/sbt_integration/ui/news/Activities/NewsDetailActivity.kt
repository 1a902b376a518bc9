/*
 * Shows one news item and lets the user toggle their like on it. The item is looked up in the
 * shared newsList, and the like button sends postLike. Only a successful answer flips userLike and
 * the like count on that same object, after which the local drawLikes helper rewrites both labels.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.newsList
import com.obvaria.sbt_integration.utils.showFailToast
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_news_detail.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One news item in full, found by its extra "id" in the shared newsList that NewsFragment loaded.
 * A like is sent to the server and then changed in place, so the list shows it on return.
 */
class NewsDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)

        // A missing extra reads as 0, and an id that matches no loaded item closes the screen at
        // once.
        val news = newsList.firstOrNull { it.idNews == intent.getIntExtra("id", 0) }
        if (news == null) {
            finish()
            return
        }
        lblNewsTitle.text = news.title
        lblNewsDate.text = news.date
        lblNewsContent.text = news.content
        // An empty image string leaves imgNews without a load.
        if (news.image.isNotEmpty()) Picasso.get().load(news.image).into(imgNews)

        fun drawLikes() {
            lblLikes.text = getString(R.string.likes, news.likes)
            btnLike.text = getString(if (news.userLike) R.string.unlike else R.string.like)
        }
        drawLikes()

        imgClose.setOnClickListener { finish() }
        btnLike.setOnClickListener {
            // The button stays disabled until the answer arrives, so a second tap cannot send
            // another like while one is in flight; both callbacks enable it again.
            btnLike.isEnabled = false
            buildApiClient(this)?.postLike(news.idNews)?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    btnLike.isEnabled = true
                    if (response.isSuccessful) {
                        news.userLike = !news.userLike
                        // Example: with 4 likes and no like from the user, a success gives
                        // userLike true and 5 likes; a second success goes back to 4.
                        news.likes += if (news.userLike) 1 else -1
                        drawLikes()
                    } else showFailToast(this@NewsDetailActivity, getString(R.string.connect_error))
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    btnLike.isEnabled = true
                    showFailToast(this@NewsDetailActivity, getString(R.string.connect_error))
                }
            })
        }
    }
}
