/*
 * Shows a fixed list of Notification objects as item_notification rows in a RecyclerView, and
 * sends row clicks to one of two listeners the host registers. onCreateViewHolder inflates a row
 * and loads the shared preferences. onBindViewHolder then fills in the texts, tints the row
 * background and icon circle according to the module string, and, for booking or payment rows,
 * overrides that tint and chooses which listener a click reaches. The prefs field is written in
 * onCreateViewHolder and read during binding, so binding relies on at least one holder having been
 * created first, which RecyclerView always does. Clicks are dropped silently while no listener has
 * been set.
 */
package com.obvaria.sbt_integration.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.sbt.model.Booking

/**
 * The click lambdas below declare a view parameter v that they never read, and this annotation
 * suppresses the resulting warning.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class NotificationsAdapter(private val itemsList: List<Notification>, private val context: Context): RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    /**
     * Receives clicks on rows that carry a booking or a payment. While it is null, the ?. call in
     * the lambda skips the click.
     */
    private var clickListener: ClickListener? = null
    /**
     * Receives clicks on rows that have neither a booking nor a payment. It is read at click time,
     * so a listener set after binding still takes effect.
     */
    private var notifClickListener: NotifClickListener? = null

    /**
     * Name of the private preferences file read for the ACCESSIBILITY_CHANGE_CONTRAST flag.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Stays null until the first onCreateViewHolder call. The SchoolBusTracker branch dereferences
     * it with !!, so binding before any holder has been created would throw.
     */
    var prefs: SharedPreferences? = null

    /**
     * Called with the tapped clModule view, the bound position and both objects. For a booking row
     * the payment may also be non-null, and for a payment row the booking is null.
     */
    public interface ClickListener{
        fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?)
    }

    /**
     * Called with the whole Notification for rows without a booking or payment.
     */
    public interface NotifClickListener{
        fun onNotificationClick(notification: Notification)
    }

    /**
     * Replaces any earlier listener. Existing rows pick up the new one because the lambdas read
     * the field when the click happens.
     */
    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    fun setNotifClickListener(notifClickListener: NotifClickListener) {
        this.notifClickListener = notifClickListener
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. The preferences are
     * fetched again for every new holder, and each fetch overwrites the same field.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        return ViewHolder(v)
    }

    /**
     * The count follows itemsList directly, so the adapter shows exactly the list it was
     * constructed with.
     */
    override fun getItemCount(): Int {
        return itemsList.size
    }
    /**
     * Resources.getColor and Context.getDrawable are called directly instead of through compat
     * helpers, and this annotation silences the lint warnings about that.
     */
    @SuppressLint("UseCompatLoadingForDrawables", "UseCompatLoadingForColorStateLists")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblTitle.text = itemsList[position].title
        holder.lblSubtitle.text = itemsList[position].text

        // The created value is shown exactly as stored, with no date parsing or formatting.
        holder.lblDate.text = itemsList[position].created
        // Holders are recycled, and the else branch below hides rlIcon. Without this reset, a row
        // that once showed an unknown module would keep its icon hidden for every later item.
        holder.rlIcon.visibility = View.VISIBLE
        // Each branch casts both backgrounds to GradientDrawable, so a layout background of
        // another type, or a null one, throws here. mutate() gives this view its own drawable
        // state, so setColor does not also recolour other rows that were loaded from the same
        // resource. For example, "SchoolNewsTracker" paints both shapes R.color.news and shows
        // news_icon.
        when (itemsList[position].module) {
            "SchoolAttendanceTracker" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.attendance))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.attendance))
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.attendance_icon))
            }
            "FeedbackChannelNotification" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.feedback))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.feedback))
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.notes_icon))
            }
            "SchoolBusTracker" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.Bluelight))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.Bluelight))

                // The flag defaults to false when it is absent. When it is true, the Bluelight
                // tint just applied is replaced by sbtContrast. Only the SchoolBusTracker module
                // checks this flag.
                if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
                    wrappedDrawable.setColor(context.resources.getColor(R.color.sbtContrast))
                    bgWrappedDrawable.setColor(context.resources.getColor(R.color.sbtContrast))
                }

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.sbt_notif_icon))
            }
            "SchoolNewsTracker" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.news))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.news))
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.news_icon))
            }
            "SchoolNotesTracker" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.notes))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.notes))
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.notes_icon))
            }
            "SchoolRunTracker" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.greenRun))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.greenRun))
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.sbt_notif_icon))
            }
            "SchoolPerformanceTracker" -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.perf))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.perf))
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.notes_icon))
            }
            else -> {
                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(context.resources.getColor(R.color.greyNotif))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(context.resources.getColor(R.color.greyNotif))
                holder.rlIcon.visibility = View.GONE
            }
        }
        // Booking and payment notifications override the module color
        when {
            // Every branch of this when sets a new click listener, which replaces the one left by
            // the holder's previous item. The lambda reads itemsList at the position captured
            // during this bind.
            itemsList[position].booking != null ->{
                holder.clModule.setOnClickListener { v ->

                    clickListener?.onBookingClick(holder.clModule, position, itemsList[position].booking, itemsList[position].payment)
                }
                // Only active == 1 gives green (#54E06B). Any other value, such as 0, falls
                // through to red (#DA5A51), and that colour is applied to both the row background
                // and the icon circle.
                if(itemsList[position].booking!!.active == 1) {
                    val unwrappedDrawable: Drawable? = holder.clModule.background
                    val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                    wrappedDrawable.mutate()
                    wrappedDrawable.setColor(Color.parseColor("#54E06B"))
                    val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                    val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                    bgWrappedDrawable.mutate()
                    bgWrappedDrawable.setColor(Color.parseColor("#54E06B"))
                }else{
                    val unwrappedDrawable: Drawable? = holder.clModule.background
                    val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                    wrappedDrawable.mutate()
                    wrappedDrawable.setColor(Color.parseColor("#DA5A51"))
                    val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                    val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                    bgWrappedDrawable.mutate()
                    bgWrappedDrawable.setColor(Color.parseColor("#DA5A51"))
                }
            }
            // A payment without a booking is always painted green, whatever the payment holds. Its
            // click still goes to onBookingClick, with a null booking.
            itemsList[position].payment != null -> {
                holder.clModule.setOnClickListener { v ->
                    clickListener?.onBookingClick(holder.clModule, position, itemsList[position].booking, itemsList[position].payment)
                }

                val unwrappedDrawable: Drawable? = holder.clModule.background
                val wrappedDrawable: GradientDrawable = unwrappedDrawable as GradientDrawable
                wrappedDrawable.mutate()
                wrappedDrawable.setColor(Color.parseColor("#54E06B"))
                val bgUnwrappedDrawable: Drawable? = holder.rlIcon.background
                val bgWrappedDrawable: GradientDrawable = bgUnwrappedDrawable as GradientDrawable
                bgWrappedDrawable.mutate()
                bgWrappedDrawable.setColor(Color.parseColor("#54E06B"))
            }
            else ->{
                holder.clModule.setOnClickListener { v ->
                    notifClickListener?.onNotificationClick(itemsList[position])
                }
            }
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the view
     * tree again. lblTitle and lblDate resolve their ids from the
     * com.obvaria.sbt_integration.brighton R class, and the other four views use this package's R.
     * Because every property has a non-null type, an id missing from the layout makes construction
     * throw.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val lblSubtitle: TextView = itemView.findViewById(R.id.lblSubTitle)
        val lblDate: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblDate)
        val clModule: ConstraintLayout = itemView.findViewById(R.id.viewNotify)
        val imgIcon: ImageView = itemView.findViewById(R.id.imgNotify)
        val rlIcon: RelativeLayout = itemView.findViewById(R.id.rlIcon)
    }

}
