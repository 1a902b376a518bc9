/*
 * Shows an about-us screen. onCreate inflates the layout, picks an image for the image view from
 * the build's school id, and then wires the close button. A separate helper loads a remote picture
 * into the same view with Picasso.
 */
package com.obvaria.sbt_integration.ui

import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.changeParamsView
import com.squareup.picasso.Picasso

class AboutUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_us)


        // Only ids 51 and 61 get their own drawable here; any other id keeps whatever image the
        // layout gives the view.
        if (BuildConfig.idSchool == 51 )
            findViewById<ImageView>(R.id.imgAboutUs).setImageDrawable(getDrawable(R.drawable.ic_cta))
        else if (BuildConfig.idSchool == 61 )
            findViewById<ImageView>(R.id.imgAboutUs).setImageDrawable(getDrawable(R.drawable.kes_should))



        clicks()
    }

    private fun clicks() {

        // Closing only finishes this activity, which returns to the screen below it on the back
        // stack.
        findViewById<ImageView>(R.id.imgCloseAboutUs).setOnClickListener {
            this.finish()
        }

    }

    private fun setupImg() {
        val display: Display = windowManager.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        val width: Int = size.x
        val height: Int = size.y

        val url = "https://www.signaturesportsflooring.com/images/ssf_landing_page-school_gymnasium.jpg"
        // Picasso fetches the image in the background, so the view is filled after this method has
        // already returned.
        Picasso.get().load(url).into(
            findViewById<ImageView>(R.id.imgAboutUs)
        )
        changeParamsView(null, 500, findViewById(R.id.imgAboutUs))
    }
}
