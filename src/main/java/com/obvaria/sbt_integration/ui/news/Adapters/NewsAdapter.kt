/*
 * A RecyclerView adapter for the news list. onCreateViewHolder inflates a row and gives the holder
 * the same context and list the adapter holds. onBindViewHolder fills in the title, content text
 * and image for a position. The holder handles taps itself by sending the tapped item's idNews to
 * NewsDetailActivity under the "id" key.
 */
package com.obvaria.sbt_integration.ui.news.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.NewsDetailActivity
import com.obvaria.sbt_integration.ui.news.Model.News
import com.squareup.picasso.Picasso

class NewsAdapter(val array: List<News>,val context: Context)
    : RecyclerView.Adapter<NewsAdapter.NewsHolder>(){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.news_item_row, parent, false)
        return NewsHolder(view, context, array)
    }

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onBindViewHolder(holder: NewsHolder, position: Int) {
        val item = array[position]
        // The image string is parsed into a Uri for Picasso. The title and description come
        // straight from the item's fields.
        val uri = Uri.parse(item.image)
        holder.titleTv.text = item.title
        holder.descriptionTv.text = item.content
        Picasso.get().load(uri).centerCrop().fit().into(holder.imageIv)
    }

    class NewsHolder(itemView: View, val context: Context, val array: List<News>) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * The holder is built only when the context is an Activity. Any other context fails this
         * cast as soon as the first row is created.
         */
        val activity: Activity = context as Activity
        val titleTv: TextView = itemView.findViewById(R.id.item_news_title_tv)
        val descriptionTv: TextView = itemView.findViewById(R.id.item_news_description_tv)
        val imageIv: ImageView = itemView.findViewById(R.id.item_news_image)

        init{
            // The click listener is registered once per holder, not on every bind, so the row is
            // found from adapterPosition at the moment of the tap.
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val intent = Intent(activity, NewsDetailActivity::class.java)
            // adapterPosition is read when the tap happens, so a recycled holder opens the news
            // item it currently displays.
            intent.putExtra("id", array.get(adapterPosition).idNews)
            activity.startActivity(intent)

        }
    }
}
