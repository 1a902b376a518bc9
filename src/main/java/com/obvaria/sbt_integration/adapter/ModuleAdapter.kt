/*
 * Shows modules as colored tiles in a RecyclerView. Each tile has a name, an icon picked from the
 * module's icon key and a background parsed from its color string. Row clicks go to the listener
 * set through setClickListener, along with the live adapter position and the Module. The
 * SharedPreferences handle is opened in onCreateViewHolder and read in onBindViewHolder for a
 * high-contrast setting, so binding depends on a holder having been created first.
 */
package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Module

class ModuleAdapter (private val itemsList: List<Module>, private val context: Context): RecyclerView.Adapter<ModuleAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v : View = LayoutInflater.from(parent.context).inflate(R.layout.item_module, parent, false)

        // Mode 0 is Context.MODE_PRIVATE. The same preferences file is fetched again for every
        // holder that is created.
        prefs  = parent.context.getSharedPreferences(PREFS_FILENAME, 0)

        val holder = ViewHolder(v)
        v.setOnClickListener(View.OnClickListener {
            if (clickListener != null){
                clickListener?.onModuleClick(v, holder.adapterPosition, itemsList[holder.adapterPosition])
            }
        })



        return holder
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }


    interface ClickListener {
        fun onModuleClick(v: View, position: Int, module: Module)
    }


    override fun getItemCount(): Int {
        return itemsList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblTitle.text = itemsList[position].name
        // Visibility is set back to VISIBLE on every bind, before the build check further down may
        // hide the icon again.
        holder.imgIcon.visibility = View.VISIBLE

        val szIcon = itemsList[position].icon

        // Any key other than sbt, sta or logoCompany leaves the ImageView's current drawable
        // unchanged. Only sta tiles get a 2-pixel padding.
        when (szIcon) {
            "sbt" -> { holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.logo_sbt)) }
            "sta" -> {
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.logo_other_modules))
                holder.imgIcon.setPadding(2,2,2,2) }
            "logoCompany" -> {holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_cta))}
        }

        // When the build's idSchool is 11, the icon is hidden on every tile, overriding the
        // VISIBLE set above.
        if (BuildConfig.idSchool != null){
            when (BuildConfig.idSchool) {
                11 -> { holder.imgIcon.visibility = View.GONE}
            }
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without a leading '#'. The contrast preference then overrides the parsed color, but
        // only for sbt tiles while ACCESSIBILITY_CHANGE_CONTRAST is true.
        holder.clModule.setBackgroundColor(Color.parseColor(itemsList[position].color))
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            if (itemsList[position].icon == "sbt") {
                holder.clModule.setBackgroundColor(context.getColor(R.color.sbtContrast))
            }
        }


        // Only the exact string "#FFFFFF" switches the title to black and shows imgRight. A
        // lowercase "#ffffff" keeps the defaults, because the comparison is on the text.
        if (itemsList[position].color == "#FFFFFF"){
            holder.lblTitle.setTextColor(context.getResources().getColor(R.color.black))
            holder.imgRight.visibility = View.VISIBLE
        }
    }


    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val lblTitle : TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val clModule : ConstraintLayout = itemView.findViewById(R.id.clModule)
        val imgIcon : ImageView = itemView.findViewById(R.id.imgIcon)
        val imgRight : ImageView = itemView.findViewById(R.id.imgRight)
    }
}
