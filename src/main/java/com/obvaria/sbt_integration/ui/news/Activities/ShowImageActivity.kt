/*
 * Shows one image whose URL comes from the "image" intent extra, loaded with Picasso and turned 90
 * degrees when the "rotate" extra equals 1. Window styling is chosen once in onCreate from the
 * display size. In portrait the status bar gets the screen background colour, and in landscape the
 * window goes fullscreen with the navigation bar hidden. The close icon and the menu's close item
 * both leave the screen.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.obvaria.sbt_integration.R
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_show_image.*

class ShowImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)
        setAcionBar()
        //Load intent para sacar la imagen a cargar
        var image = intent.extras?.getString("image")
        // getInt yields 0 when the key is missing and the safe call yields null when there are no
        // extras, so only an explicit 1 rotates the image.
        var rotate = intent.extras?.getInt("rotate")
        val detail_image = detail_galery_image
        if(rotate == 1){
            Picasso.get().load(image).rotate(90f).into(detail_image)
        }else{
            Picasso.get().load(image).into(detail_image)
        }

        val activity = this

        imgClose.setOnClickListener {
            activity.finish()
        }


    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.news_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if(item.itemId == R.id.close_menu_button){
            // The item is still passed to super afterwards, and its result is what the menu
            // receives.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }



    private fun setAcionBar(){

        val point = Point()
        // getSize fills x with the display width and y with the height in pixels, so 1080 by 1920
        // is treated as portrait. A square display counts as landscape.
        windowManager.defaultDisplay.getSize(point)

        if(point.x < point.y){
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.screenBackground)
            Log.d(this.javaClass.canonicalName, "ORIENTATION PORTRAIT")
        }else{
            // The same flag is used as value and mask, so only FLAG_FULLSCREEN is changed and
            // other window flags stay as they are.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            Log.d(this.javaClass.canonicalName, "ORIENTATION Landscape")
        }
    }

}
