/*
 * Supplies the cells of an image grid from a list of Gallery items. Each cell loads its item's
 * image with a rounded-corner transform, center-cropped to the view's measured size. Tapping a
 * cell opens ShowImageActivity with that item's image URL. The context must be an Activity,
 * because inflation casts it to one.
 */
package com.obvaria.sbt_integration.ui.news.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.ui.news.View.RoundedCornersTransform
import com.obvaria.sbt_integration.ui.news.View.SquareImageView
import com.squareup.picasso.Picasso

class GalleryAdapter(var array: List<Gallery>, var context: Context) : BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View  {
        // Reuse the recycled row when there is one
        val layout = convertView ?: (context as Activity).layoutInflater.inflate(R.layout.gallery_item_row, parent, false)

        val itemImage = layout.findViewById<SquareImageView>(R.id.item_galery_image)

        // fit() waits until the view is measured and resizes to it, which gives centerCrop the
        // target size it needs.
        Picasso
            .get()
            .load(array[position].image)
            .transform(RoundedCornersTransform())
            .centerCrop()
            .fit()
            .into(itemImage)

        // The listener is set again on every getView call, so a recycled row opens the image of
        // the position it now shows, not the one it was first built for.
        layout.setOnClickListener {

            val intent = Intent(context, ShowImageActivity::class.java)
            // No "rotate" extra is added, so the viewer always shows gallery images unrotated.
            intent.putExtra("image", array[position].image)
            context.startActivity(intent)

        }


        return layout
    }

    override fun getItem(position: Int): Any {
        return array[position]
    }

    override fun getCount(): Int {
        return array.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
