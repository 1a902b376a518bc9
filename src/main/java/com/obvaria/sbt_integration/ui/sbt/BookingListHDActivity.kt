/*
 * Shows the signed-in user's bus bookings from the API in a list and lets them cancel, increase or
 * reduce a booking through a chain of dialogs. Control runs from onCreate to setupRecycler, then
 * getBookings, whose successful response fills allBookings and calls drawBookings to bind the
 * rows. A row's action button opens onClickActionButton, which leads either to confirmCancelPopup
 * and cancelBooking, or to openIncreaseReduceBookingPopup and openConfirmPopupIncreaseReduce.
 * Every successful change calls getBookings again, and all dialogs find their booking by its
 * position in allBookings. A "Both" booking carries a second leg in subException, with its own id
 * and weekdays.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.BookingListHD
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.google.gson.internal.LinkedTreeMap

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingListHDActivity : AppCompatActivity() {

    /**
     * Holds the list from the last successful getBookings call. It is replaced as a whole, not
     * merged, and the adapter and every dialog read bookings from it by position.
     */
    var allBookings = ArrayList<BookingListHD>()

    /**
     * Reads dateStart and dateEnd as two-digit day, two-digit month and four-digit year, split by
     * slashes. No time zone is set, so it uses the device default and each parsed date falls at
     * the start of that day.
     */
    @SuppressLint("SimpleDateFormat")
    var dateFormatterPretty: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")

    /**
     * The layout must be set before any findViewById. The recycler gets its layout manager before
     * getBookings runs, so drawBookings only has to attach an adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_list_hdactivity)

        // The close icon finishes the activity without setting a result.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        setupRecycler()

        getBookings()
    }

    /**
     * Sets up a vertical list with a divider between rows. It runs once, because each
     * addItemDecoration call stacks one more divider.
     */
    private fun setupRecycler() {
        val context = this
        findViewById<RecyclerView>(R.id.recyBookingListHD).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyBookingListHD).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * Shows the spinner and requests the list asynchronously. Retrofit on Android delivers
     * callbacks on the main thread, so the callbacks can change views directly. It runs at start
     * and after each successful cancel, increase or reduce.
     */
    fun getBookings() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Because of the ?. calls, when no client is built nothing is requested and neither
        // callback runs.
        val apiClient = buildApiClient(this as Context)
        val call = apiClient?.getBookingListHD()

        call?.enqueue(object: Callback<ArrayList<BookingListHD>> {
            override fun onResponse(call: Call<ArrayList<BookingListHD>>, response: Response<ArrayList<BookingListHD>>) {
                // Only a success status replaces the list. Any other status keeps the old list and
                // rows and hides the spinner without showing a message.
                if (response.isSuccessful) {
                    allBookings = response.body()!!

                    drawBookings()
                }

                // The spinner is hidden whether or not the status was a success.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            // This runs when no HTTP response arrives or the body cannot be converted. The list on
            // screen stays as it was.
            override fun onFailure(call: Call<ArrayList<BookingListHD>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Shows the empty-list label only when allBookings has no entries. It then attaches a new
     * adapter on each call, so the rows always match the current list.
     */
    private fun drawBookings() {
        if (allBookings.isEmpty()) {
            findViewById<TextView>(R.id.lblEmptyList).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyList).visibility = View.GONE
        }

        // The adapter gets the list, the row layout and the holder class. onBindViewHolder reads
        // allBookings by position, which is the same list object the adapter was given when it was
        // built.
        findViewById<RecyclerView>(R.id.recyBookingListHD).adapter = object : RecyclerAdapter<ViewHolderImpl>(allBookings, R.layout.item_booking_list_hd, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                val booking = allBookings[position]

                var durationText = ""
                var datesText = ""

                // Maps the numeric duration to a label: 1 is Regular, 2 is Ad-Hoc and 3 is
                // Walk-up. Any other value leaves the label empty, so the row line starts with " -
                // ".
                if (booking.durationBooking == 1) {
                    durationText = "Regular"
                } else if (booking.durationBooking == 2) {
                    durationText = "Ad-Hoc"
                } else if (booking.durationBooking == 3) {
                    durationText = "Walk-up"
                }

                // A one-day booking shows a single date, and otherwise the line shows "start -
                // end". With duration 2 and different dates, the full line reads "Ad-Hoc - start -
                // end".
                datesText = if (booking.dateStart == booking.dateEnd) {
                    booking.dateStart
                } else {
                    String.format("%s - %s", booking.dateStart, booking.dateEnd)
                }

                holder.lblName.text = booking.name
                // Only the first character is upper-cased. An empty status stays empty.
                holder.lblStatus.text = booking.statusBooking.replaceFirstChar { it.uppercase(Locale.ROOT) } // Primera letra mayúscula
                holder.lblTypeAndDates.text = String.format("%s - %s", durationText, datesText)
                // Builds five lines, each ending with the platform line separator: route, BAY,
                // Stop UP, Stop DOWN and weekdays. A null field prints as "null" through %s.
                holder.lblInfoAM.text = String.format("%s%n", booking.route) +
                        String.format("BAY: %s%n", booking.bay) +
                        String.format("Stop UP: %s%n", booking.stopUp) +
                        String.format("Stop DOWN: %s%n", booking.stopDown) +
                        String.format("%s%n", booking.weekdays)

                // Si es tipo booking "Both" entonces hay info de PM para mostrar
                if (booking.typeBooking == "Both") {
                    // The second leg is read as an untyped map by key. A missing key gives null,
                    // which prints as "null". The cast throws if subException holds anything other
                    // than a LinkedTreeMap.
                    val subException = booking.subException as LinkedTreeMap<*, *>

                    holder.lblInfoPM.text = String.format("%s%n", subException["route"]) +
                            String.format("BAY: %s%n", subException["bay"]) +
                            String.format("Stop UP: %s%n", subException["stopUp"]) +
                            String.format("Stop DOWN: %s%n", subException["stopDown"]) +
                            String.format("%s%n", subException["weekdays"])
                    // Visibility is set in both branches because recycled rows keep the state of
                    // their previous booking.
                    holder.lblInfoPM.visibility = View.VISIBLE
                } else {
                    holder.lblInfoPM.visibility = View.GONE
                }

                // Si tiene permitido hacer acciones sobre el booking, se muestra el boton de acciones
                holder.btnAction.setOnClickListener { onClickActionButton(position) }

                // The button shows only for duration 1 with an empty status. Both dates parse to
                // the start of their day, so the current moment must fall from the start of
                // dateStart up to the start of dateEnd.
                if (booking.durationBooking == 1 && booking.statusBooking == "" &&
                    Date().compareTo(dateFormatterPretty.parse(booking.dateEnd)) <= 0 &&
                    Date().compareTo(dateFormatterPretty.parse(booking.dateStart)) >= 0) {
                    // Both branches set visibility, so a recycled row never keeps a stale button.
                    holder.btnAction.visibility = View.VISIBLE
                } else {
                    holder.btnAction.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Branch numbers follow the order of options. "Close" at index 3 matches no branch, and
     * picking it only closes the list dialog, which AlertDialog does on any item click. Reordering
     * options means renumbering the when branches.
     */
    fun onClickActionButton(index: Int) {
        val options = arrayOf("Increase booking", "Reduce booking", "Cancel booking", "Close")

        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.would_like_you).setItems(options) { _, which ->
            when {
                which == 0 -> { // Increase booking
                    openIncreaseReduceBookingPopup("increase", index)
                }
                which == 1 -> { // Reduce booking
                    openIncreaseReduceBookingPopup("reduce", index)
                }
                which == 2 -> { // Cancel booking
                    confirmCancelPopup("Yes", "No", index)
                }
            }
        }

        builder.create()

        builder.show()
    }

    /**
     * Only the left button sends the cancellation. The right button and the close icon just
     * dismiss the dialog. The button labels come from the caller.
     */
    private fun confirmCancelPopup(leftButtonText: String, rightButtonText: String, indexBookingCancel: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_confirm_2buttons)

        val imgClose = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose) as ImageView
        val lblText = dialog.findViewById(R.id.lblText) as TextView
        val btnLeft = dialog.findViewById(R.id.btnLeft) as Button
        val btnRight = dialog.findViewById(R.id.btnRight) as Button

        lblText.text = "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. A notice period of one full half-term is required for all cancellations. Any fare adjustment for this ticket will appear on your next school invoice."
        btnLeft.text = leftButtonText
        btnRight.text = rightButtonText

        btnLeft.setOnClickListener {
            cancelBooking(indexBookingCancel)

            dialog.dismiss()
        }

        btnRight.setOnClickListener {
            dialog.dismiss()
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // The window is widened to the full screen width and fitted to the content's height. The
        // transparent window background leaves only the layout's own drawing visible.
        dialog.show()

        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Builds the request map with the booking's id. A "Both" booking adds the second leg's id, so
     * one request cancels both legs. On success it shows a toast and reloads the list.
     */
    private fun cancelBooking(index: Int) {
        // Generar el body que se envia al servicio para cancelar la reserva
        val map: MutableMap<String, String> = HashMap()

        // 1er booking a cancelar
        map["idBooking1"] = allBookings[index].idBooking.toString()

        if (allBookings[index].typeBooking == "Both") {
            // 2do bookings a cancelar
            val subException = allBookings[index].subException as LinkedTreeMap<*, *>
            // The value is taken as the string form of whatever the map holds under "idBooking".
            map["idBooking2"] = subException["idBooking"].toString()
        }

        val apiClient = buildApiClient(this as Context)
        val call = apiClient?.cancelBookingHD(map)

        call?.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The list is reloaded only after a confirmed success, so a failed cancel leaves
                // the rows unchanged.
                if (response.isSuccessful) {
                    showSuccessToast(this@BookingListHDActivity, getString(R.string.cancel_booking_hd_ok))

                    getBookings() // Se refresca el listado
                } else {
                    // 410 and 411 have their own message. Any other error status leaves the list
                    // as it is and shows the connection error.
                    if (response.code() == 410) {
                        showFailToast(this@BookingListHDActivity, getString(R.string.no_next_school_calendar_hd))
                    } else if (response.code() == 411) {
                        showFailToast(this@BookingListHDActivity, getString(R.string.booking_finish_before_date_hd))
                    } else {
                        showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
                    }
                }
            }

            // A transport failure shows the same connection message as an unmapped error status.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
            }
        })
    }


    /**
     * Opens the day picker with the booking's current days already ticked. Save checks the ticked
     * count against the original count and then hands the chosen day strings to the confirmation
     * dialog. Any mode other than "increase" gets the reduce title and rules.
     */
    private fun openIncreaseReduceBookingPopup(mode: String, indexBooking: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_increase_reduce_booking_hd)

        val imgClosePopup = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClosePopup) as ImageView
        val lblTitlePopup = dialog.findViewById(R.id.lblTitlePopup) as TextView
        val lblWeekdays1 = dialog.findViewById(R.id.lblWeekdays1) as TextView

        val chkMonday = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkMonday) as CheckBox
        val chkTuesday = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkTuesday) as CheckBox
        val chkWednesday = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkWednesday) as CheckBox
        val chkThursday = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkThursday) as CheckBox
        val chkFriday = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkFriday) as CheckBox

        val clWeekDays2 = dialog.findViewById(R.id.clWeekDays2) as ConstraintLayout
        val chkMondayPM = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkMondayPM) as CheckBox
        val chkTuesdayPM = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkTuesdayPM) as CheckBox
        val chkWednesdayPM = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkWednesdayPM) as CheckBox
        val chkThursdayPM = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkThursdayPM) as CheckBox
        val chkFridayPM = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.chkFridayPM) as CheckBox

        val btnSave = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.btnSave) as Button

        val typeBooking = allBookings[indexBooking].typeBooking
        val idBooking1 = allBookings[indexBooking].idBooking

        // A partir del tipo del booking y el indice indicado del booking
        // se obtiene la informacion del booking que se usara
        val weekdaysAM = allBookings[indexBooking].weekdays
        // Here idBooking2 keeps -1 unless the booking is "Both". openConfirmPopupIncreaseReduce
        // reads -1 as "no second leg".
        var weekdaysPM = ""
        var idBooking2 = -1
        if (typeBooking == "Both") {
            val subException = allBookings[indexBooking].subException as LinkedTreeMap<*, *>
            // Converts the map value through its string form. toInt throws if that text is not a
            // plain integer.
            idBooking2 = subException["idBooking"].toString().toInt()
            weekdaysPM = subException["weekdays"].toString()
        }

        // Weekdays are comma-separated, and only exact lowercase day names from Monday to Friday
        // tick a box. Any other token is still counted in daysSelectedOriginal. For example,
        // "monday, tuesday" (with a space) ticks only Monday but counts 2.
        val arrWeekdaysAM = weekdaysAM.split(",").toTypedArray()
        var arrWeekdaysPM = arrayOf<String>()

        var daysSelectedOriginal = -1
        var textDaysAMFinal = ""
        var textDaysPMFinal = ""

        if (mode == "increase") { // Titulo por modo
            lblTitlePopup.text = "Increase Booking"
        } else {
            lblTitlePopup.text = "Reduce Booking"
        }

        // Activar las opciones ya seleccionadas
        for (day in arrWeekdaysAM) {
            // Boxes start unchecked, so only the days listed in the string end up ticked.
            when (day) {
                "monday" -> chkMonday.isChecked = true
                "tuesday" -> chkTuesday.isChecked = true
                "wednesday" -> chkWednesday.isChecked = true
                "thursday" -> chkThursday.isChecked = true
                "friday" -> chkFriday.isChecked = true
            }
        }

        if (typeBooking == "Both") {
            arrWeekdaysPM = weekdaysPM.split(",").toTypedArray()
            for (day in arrWeekdaysPM) {
                when (day) {
                    "monday" -> chkMondayPM.isChecked = true
                    "tuesday" -> chkTuesdayPM.isChecked = true
                    "wednesday" -> chkWednesdayPM.isChecked = true
                    "thursday" -> chkThursdayPM.isChecked = true
                    "friday" -> chkFridayPM.isChecked = true
                }
            }
        }

        // La cantidad de seleccionados original
        daysSelectedOriginal = if (typeBooking == "Both") {
            // Worked case: AM "monday,tuesday" and PM "friday" give 2 + 1 = 3.
            arrWeekdaysAM.size + arrWeekdaysPM.size
        } else {
            arrWeekdaysAM.size
        }

        // En caso de que solo se quiera editar una opcion, se oculta la de PM nada mas
        if (typeBooking != "Both") {
            // The PM group is hidden, and its boxes were never ticked, so processTextDaysPM
            // returns "" and countButtonsActive skips them.
            clWeekDays2.visibility = View.GONE
            lblWeekdays1.text = "WEEK DAYS"
        }

        imgClosePopup.setOnClickListener {
            dialog.dismiss()
        }

        // Reads the ticked boxes when Save is pressed, not when they change, so the strings match
        // what is on screen at that moment.
        btnSave.setOnClickListener {

            // Obtener el texto de los dias seleccionados para enviar al servicio
            textDaysAMFinal = processTextDaysAM(dialog)
            textDaysPMFinal = processTextDaysPM(dialog)

            // Cantidad de botones seleccionados
            val countSelected = countButtonsActive(dialog, typeBooking)

            // Al menos uno tiene que estar seleccionado
            if (countSelected <= 0) {
                // Zero ticked days is refused in both modes before the increase and reduce rules
                // run.
                showFailToast(this, "You must select at least one day")
            } else {

                // Debe haber seleccionado al menos una opcion adicional
                if (mode == "increase" && mode == "increase" && countSelected <= daysSelectedOriginal) {
                    // Increase needs strictly more ticked days than the original. With an original
                    // of 3, ticking 3 is refused and ticking 4 passes. Only totals are compared,
                    // so swapping one day for another is refused in both modes.
                    showFailToast(this, "To increase the booking you must select additional days to those you currently have.")
                } else if (mode == "reduce" && mode == "reduce" && countSelected >= daysSelectedOriginal) { // Debe quitar al menos una seleccion
                    // Reduce needs strictly fewer ticked days. With an original of 3, ticking 2 or
                    // 1 passes.
                    showFailToast(this, "To reduce the booking you must select less days than those you currently have.")
                } else {
                    // The day strings are passed by value, so dismissing this dialog right after
                    // does not lose the selection.
                    openConfirmPopupIncreaseReduce(mode, idBooking1, idBooking2, textDaysAMFinal, textDaysPMFinal)

                    dialog.dismiss()
                }
            }
        }

        dialog.show()

        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    // Procesar los botones AM activos
    private fun processTextDaysAM(dialog: Dialog): String {
        // Joins the ticked AM days with commas, always in Monday-to-Friday order whatever the
        // original order was. Ticking Thursday and Monday gives "monday,thursday", and ticking
        // none gives "".
        var textDaysAMFinal = ""
        if ((dialog.findViewById<CheckBox>(R.id.chkMonday)).isChecked) {
            textDaysAMFinal = if (textDaysAMFinal == "") "monday" else "$textDaysAMFinal,monday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkTuesday)).isChecked) {
            textDaysAMFinal = if (textDaysAMFinal == "") "tuesday" else "$textDaysAMFinal,tuesday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkWednesday)).isChecked) {
            textDaysAMFinal = if (textDaysAMFinal == "") "wednesday" else "$textDaysAMFinal,wednesday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkThursday)).isChecked) {
            textDaysAMFinal = if (textDaysAMFinal == "") "thursday" else "$textDaysAMFinal,thursday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkFriday)).isChecked) {
            textDaysAMFinal = if (textDaysAMFinal == "") "friday" else "$textDaysAMFinal,friday"
        }

        return textDaysAMFinal
    }

    // Procesar los botones PM activos
    private fun processTextDaysPM(dialog: Dialog): String {
        // Same joining as the AM version but over the PM boxes. It returns "" whenever the PM
        // group was hidden.
        var textDaysPMFinal = ""
        if ((dialog.findViewById<CheckBox>(R.id.chkMondayPM)).isChecked) {
            textDaysPMFinal = if (textDaysPMFinal == "") "monday" else "$textDaysPMFinal,monday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkTuesdayPM)).isChecked) {
            textDaysPMFinal = if (textDaysPMFinal == "") "tuesday" else "$textDaysPMFinal,tuesday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkWednesdayPM)).isChecked) {
            textDaysPMFinal = if (textDaysPMFinal == "") "wednesday" else "$textDaysPMFinal,wednesday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkThursdayPM)).isChecked) {
            textDaysPMFinal = if (textDaysPMFinal == "") "thursday" else "$textDaysPMFinal,thursday"
        }
        if ((dialog.findViewById<CheckBox>(R.id.chkFridayPM)).isChecked) {
            textDaysPMFinal = if (textDaysPMFinal == "") "friday" else "$textDaysPMFinal,friday"
        }

        return textDaysPMFinal
    }

    // Cantidad de botones AM activos(seleccionados)
    private fun countButtonsActive(dialog: Dialog, typeBooking: String): Int {
        // Counts ticked AM boxes and adds the PM boxes only for "Both" bookings. The total
        // therefore runs from 0 to 5, or from 0 to 10 for "Both".
        var daysSelected = 0

        daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkMonday)).isChecked) daysSelected + 1 else daysSelected
        daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkTuesday)).isChecked) daysSelected + 1 else daysSelected
        daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkWednesday)).isChecked) daysSelected + 1 else daysSelected
        daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkThursday)).isChecked) daysSelected + 1 else daysSelected
        daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkFriday)).isChecked) daysSelected + 1 else daysSelected

        if (typeBooking == "Both") {
            daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkMondayPM)).isChecked) daysSelected + 1 else daysSelected
            daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkTuesdayPM)).isChecked) daysSelected + 1 else daysSelected
            daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkWednesdayPM)).isChecked) daysSelected + 1 else daysSelected
            daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkThursdayPM)).isChecked) daysSelected + 1 else daysSelected
            daysSelected = if ((dialog.findViewById<CheckBox>(R.id.chkFridayPM)).isChecked) daysSelected + 1 else daysSelected
        }

        return daysSelected
    }

    /**
     * Reuses the two-button confirmation layout. The reduce text adds a half-term notice. Ok
     * builds the request, picks the increase or reduce endpoint by mode and sends it.
     */
    private fun openConfirmPopupIncreaseReduce(mode: String, idBooking1: Int, idBooking2: Int, weekDays1: String, weekDays2: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_confirm_2buttons)

        val imgClose = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose) as ImageView
        val lblText = dialog.findViewById(R.id.lblText) as TextView
        val btnLeft = dialog.findViewById(R.id.btnLeft) as Button
        val btnRight = dialog.findViewById(R.id.btnRight) as Button

        if (mode == "increase") {
            lblText.text = "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. Any fare adjustment for this ticket will appear on your next school invoice."
        } else {
            lblText.text = "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. A notice period of one full half-term is required for this change. Any fare adjustment for this ticket will appear on your next school invoice."
        }

        btnLeft.text = "Ok"
        btnRight.text = "Cancel"

        btnLeft.setOnClickListener {
            // Generar el body que se envia al servicio para modificar la reserva
            val map: MutableMap<String, String> = HashMap()

            // 1er booking
            map["idBooking1"] = idBooking1.toString()
            // weekdays1 is the comma-joined AM string from processTextDaysAM.
            map["weekdays1"] = weekDays1

            // 2do bookings (opcional). Si el 2do es (-1) se asume que no hay segundo booking
            if (idBooking2 != -1) {
                // The second leg is sent only when a real id was found. Otherwise the PM string,
                // which is "" in that case, is left out.
                map["idBooking2"] = idBooking2.toString()
                map["weekdays2"] = weekDays2
            }

            // This stays null when no client is built. Then nothing is sent, but the dialog still
            // closes.
            var call: Call<ResponseBody>? = null
            if (mode == "increase") {
                // Se crea el enlace a la API de aumentar el booking
                call = buildApiClient(this as Context)?.increaseBookingHD(map)
            } else {
                // Se crea el enlace a la API de reducir el booking
                call = buildApiClient(this as Context)?.reduceBookingHD(map)
            }

            call?.enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // On success the toast wording follows the mode, and the list is reloaded to
                    // show the new days.
                    if (response.isSuccessful) {
                        if (mode == "increase") {
                            showSuccessToast(this@BookingListHDActivity, "Booking increased successfully")
                        } else {
                            showSuccessToast(this@BookingListHDActivity, "Booking reduced successfully")
                        }

                        getBookings() // Se refresca el listado
                    } else {
                        // The same 410 and 411 statuses as in cancelling are mapped to their own
                        // messages. Other error statuses show the connection error.
                        if (response.code() == 410) {
                            showFailToast(this@BookingListHDActivity, "There is no space on the route or the next school calendar is still not set. Please contact the school.")
                        } else if (response.code() == 411) {
                            showFailToast(this@BookingListHDActivity, "The booking ends before this action can become effective.")
                        } else {
                            showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
                        }
                    }
                }

                // A transport failure leaves the booking list unchanged.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
                }
            })

            // The dialog closes right after the request is queued, without waiting for the
            // response. The result is reported only by toast.
            dialog.dismiss()
        }

        btnRight.setOnClickListener {
            dialog.dismiss()
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Looks up the row's six views once when the holder is created, so binding only sets text,
     * visibility and the click listener.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName: TextView = view.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblName)
        val lblStatus: TextView = view.findViewById(R.id.lblStatus)
        val lblTypeAndDates: TextView = view.findViewById(R.id.lblTypeAndDates)
        val lblInfoAM: TextView = view.findViewById(R.id.lblInfoAM)
        val lblInfoPM: TextView = view.findViewById(R.id.lblInfoPM)
        val btnAction: Button = view.findViewById(R.id.btnAction)
    }
}
