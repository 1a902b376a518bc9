/*
 * Shows one row per student with a colored attendance button, and lets the user cycle or annotate
 * that state in place. Binding reads each Student's reason, status and attendanceStatusSymbol to
 * pick a label and color. It then writes the chosen status string back into the same Student. A
 * tap moves the student to the next entry of symbols through nextStatus and setupButtonCode, and a
 * long press opens a dialog whose typed reason marks the student as "other". Every edit changes
 * the Student objects in childs directly, and context must be set by a bind before any click or
 * dialog code runs.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Student
import com.obvaria.sbt_integration.ui.sat.model.Symbol

/**
 * started is read only at bind time to enable the buttons, so rows already on screen change only
 * when rebound. symbols is the ordered cycle that taps walk through.
 */
class StudentAdapter(
    private var childs: List<Student>,
    var started: Boolean,
    var symbols: ArrayList<Symbol>
) : RecyclerView.Adapter<StudentAdapter.ViewHolder>() {
    private var buttonClickListener: ChangeChildStateClickListener? = null
    /**
     * Taken from the button of the row being bound and reused by the click handlers and the
     * dialog; reading it before the first bind throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildClass)
        var lblSurName: TextView = itemView.findViewById(R.id.lblSurnameChildClass)
        var lblShortName: TextView = itemView.findViewById(R.id.lblShortNameChildClass)
        var btnAttendanceChild: TextView = itemView.findViewById(R.id.btnAttendanceChild)
    }

    interface ChangeChildStateClickListener {
        fun onStateChildListener(position: Int, childState: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_child_class, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        context = holder.btnAttendanceChild.context
        holder.lblName.text = childs[position].name
        holder.lblSurName.text = childs[position].surname1
        // The initials are the first character of name and surname1, so both must be non-empty;
        // for example "Ana" and "Ruiz" give "AR".
        holder.lblShortName.text =
            String.format("%s%s", childs[position].name[0], childs[position].surname1[0])
        //se guarda el valor inicial
        if (childs[position].status == "other" && !childs[position].reason.isNullOrEmpty()) {
            // A reason typed in the dialog keeps the row in the light grey "other" state until
            // the next tap moves it to a symbol.
            setupButton(
                holder,
                position,
                context.getString(R.string.other),
                context.resources.getColor(R.color.GreyLight),
                context.resources.getColor(R.color.white),
                "other"
            )
        } else if (childs[position].attendanceStatusSymbol != null) {
            // Picks the color from the symbol's status and shows the symbol's own text uppercased.
            // A status outside these four cases calls nothing, so the button keeps the look of the
            // recycled row.
            when (childs[position].attendanceStatusSymbol!!.status) {
                "absent" -> {
                    setupButton(
                        holder,
                        position,
                        childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.RedDark),
                        context.resources.getColor(R.color.white),
                        "absent"
                    )

                }

                "present" -> {
                    setupButton(
                        holder,
                        position,
                        childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.green),
                        context.resources.getColor(R.color.white),
                        "present"
                    )

                }

                "late" -> {
                    setupButton(
                        holder,
                        position,
                        childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.orange),
                        context.resources.getColor(R.color.white),
                        "late"
                    )

                }

                "other" -> {
                    setupButton(
                        holder,
                        position,
                        childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.Grey),
                        context.resources.getColor(R.color.white),
                        "other"
                    )
                }
            }

            // Runs after the status-based choice and overrides it when the symbol text itself is
            // one of the four status words. For example, a symbol "Late" ends with the
            // R.string.late label, while a symbol "F" keeps the text set above.
            when (childs[position].attendanceStatusSymbol!!.symbol.lowercase()) {

                "absent" -> setupButton(
                    holder,
                    position,
                    context.getString(R.string.absent),
                    context.resources.getColor(R.color.RedDark),
                    context.resources.getColor(R.color.white),
                    "absent"
                )

                "present" -> setupButton(
                    holder,
                    position,
                    context.getString(R.string.present),
                    context.resources.getColor(R.color.green),
                    context.resources.getColor(R.color.white),
                    "present"
                )

                "late" -> setupButton(
                    holder,
                    position,
                    context.getString(R.string.late),
                    context.resources.getColor(R.color.orange),
                    context.resources.getColor(R.color.white),
                    "late"
                )

                "other" -> setupButton(
                    holder,
                    position,
                    context.getString(R.string.other),
                    context.resources.getColor(R.color.Grey),
                    context.resources.getColor(R.color.white),
                    "other"
                )
            }
        } else {
            // With no reason and no symbol the row shows plain grey "other", which also writes
            // "other" into the student's status.
            setupButton(
                holder,
                position,
                context.getString(R.string.other),
                context.resources.getColor(R.color.Grey),
                context.resources.getColor(R.color.white),
                "other"
            )
        }
        // Set on every bind so a recycled row does not keep the enabled state of the student it
        // showed before.
        holder.btnAttendanceChild.isEnabled = started
        //se hace click simple y largo
        clicks(holder, position)
    }

    /**
     * The listeners capture the position from this bind and act on whichever student is at that
     * index in childs.
     */
    private fun clicks(holder: ViewHolder, position: Int) {
        //se hace click simple y largo
        holder.btnAttendanceChild.setOnClickListener {
            //hacer siguiente estatus
            if (childs[position].attendanceStatusSymbol != null) {
                // Id of the symbol after the current one in symbols, wrapping to the first; it is
                // 0 if the current id is not in the list.
                val nextStatus =
                    nextStatus(childs[position].attendanceStatusSymbol!!.idAttendanceSymbol)
                // When the symbol text is a status word, the label and color follow a fixed order
                // absent→late→present→absent, while the stored symbol is whatever nextStatus
                // picked from the list.
                when (childs[position].attendanceStatusSymbol!!.symbol.lowercase()) {

                    "absent" -> setupButtonCode(
                        holder,
                        position,
                        context.getString(R.string.late),
                        context.resources.getColor(R.color.orange),
                        context.resources.getColor(R.color.white),
                        nextStatus
                    )

                    "present" -> setupButtonCode(
                        holder,
                        position,
                        context.getString(R.string.absent),
                        context.resources.getColor(R.color.RedDark),
                        context.resources.getColor(R.color.white),
                        nextStatus
                    )

                    "late" -> setupButtonCode(
                        holder,
                        position,
                        context.getString(R.string.present),
                        context.resources.getColor(R.color.green),
                        context.resources.getColor(R.color.white),
                        nextStatus
                    )

                    else -> {
                        // For other symbol texts, the label and color come from the list entry
                        // that has the next id. If that entry's status is "other", or no entry
                        // matches, nothing changes.
                        for (symbol in symbols) {
                            if (symbol.idAttendanceSymbol == nextStatus) {
                                when (symbol.status) {
                                    "late" -> setupButtonCode(
                                        holder,
                                        position,
                                        symbol.symbol,
                                        context.resources.getColor(R.color.orange),
                                        context.resources.getColor(R.color.white),
                                        nextStatus
                                    )

                                    "present" -> setupButtonCode(
                                        holder,
                                        position,
                                        symbol.symbol,
                                        context.resources.getColor(R.color.Green),
                                        context.resources.getColor(R.color.white),
                                        nextStatus
                                    )

                                    "absent" -> setupButtonCode(
                                        holder,
                                        position,
                                        symbol.symbol,
                                        context.resources.getColor(R.color.RedDark),
                                        context.resources.getColor(R.color.white),
                                        nextStatus
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // A student with no symbol yet starts at the first entry of symbols and is painted
                // green whatever that entry's status is; this needs symbols to be non-empty.
                setupButtonCode(
                    holder,
                    position,
                    symbols[0].symbol,
                    context.resources.getColor(R.color.green),
                    context.resources.getColor(R.color.white),
                    symbols[0].idAttendanceSymbol
                )
            }
        }

        //hacer click largo
        holder.btnAttendanceChild.setOnLongClickListener {
            // Returning true consumes the long press, so a plain click is not also delivered.
            showDialog(holder, childs[position])
            true
        }
    }

    /**
     * Edits the Student passed in and changes only the button of the row that opened the dialog.
     */
    private fun showDialog(holder: ViewHolder, student: Student) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_student_state)

        dialog.findViewById<TextView>(R.id.lblNameDialog).text = student.name
        dialog.findViewById<TextView>(R.id.lblSurnameDialog).text = student.surname1
        dialog.findViewById<TextView>(R.id.lblShortNameDialog).text =
            String.format("%s%s", student.name[0], student.surname1[0])
        // Prefills any earlier reason so a second long press edits it.
        dialog.findViewById<EditText>(R.id.txtNewStateDialog).setText(student.reason)

        dialog.findViewById<Button>(R.id.btnSendStateDialog).setOnClickListener {
            val text = dialog.findViewById<EditText>(R.id.txtNewStateDialog).text
            // An empty reason is rejected with a toast and the dialog stays open.
            if (text.isEmpty()) {
                Toast.makeText(
                    holder.btnAttendanceChild.context,
                    context.getString(R.string.must_fill_state),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                holder.btnAttendanceChild.text = context.getString(R.string.other)
                // Status "other" with a non-empty reason is the first case onBindViewHolder
                // checks, so the row stays light grey on later binds even though
                // attendanceStatusSymbol is left unchanged.
                student.status = "other"
                // Stored lowercased, so "Doctor" becomes "doctor".
                student.reason =
                    dialog.findViewById<EditText>(R.id.txtNewStateDialog).text.toString()
                        .lowercase()
                // A lighter grey than the plain "other" state, so a typed reason looks different.
                holder.btnAttendanceChild.setBackgroundColor(context.resources.getColor(R.color.GreyLight))
                dialog.dismiss()
            }
        }

        dialog.findViewById<ImageView>(R.id.imgCloseStateDialog).setOnClickListener {
            dialog.dismiss()
        }

        val window = dialog.window
        window?.attributes?.windowAnimations = R.style.DialogUpTheme

        dialog.show()
        // The size is set after show(), and the attributes object is assigned back to the window
        // so the full-screen size takes effect. The last step replaces the default window
        // background with a transparent one.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun setupButton(
        holder: ViewHolder,
        position: Int,
        text: String,
        colorBackground: Int,
        colorText: Int,
        status: String
    ) {
        // Writes status into the bound Student, so binding alone can change the model. For
        // example, a student with no symbol gets status "other". The text is uppercased here.
        childs[position].status = status
        holder.btnAttendanceChild.text = text.uppercase()
        holder.btnAttendanceChild.setBackgroundColor(colorBackground)
        holder.btnAttendanceChild.setTextColor(colorText)
    }

    /**
     * On an id match, sets the student's status, stores a new Symbol copied field by field and
     * shows the text as given. The colors are applied even with no match, so an id of 0 recolors
     * the button but leaves its text and the Student unchanged.
     */
    private fun setupButtonCode(
        holder: ViewHolder,
        position: Int,
        text: String,
        colorBackground: Int,
        colorText: Int,
        status: Int
    ) {
        for (symbol in symbols)
            if (symbol.idAttendanceSymbol == status) {
                childs[position].status = symbol.status
                childs[position].attendanceStatusSymbol =
                    Symbol(
                        symbol.idAttendanceSymbol,
                        symbol.idAttendanceSymbolGroup,
                        symbol.symbol,
                        symbol.status
                    )
                holder.btnAttendanceChild.text = text
            }

        holder.btnAttendanceChild.setBackgroundColor(colorBackground)
        holder.btnAttendanceChild.setTextColor(colorText)
    }

    /**
     * Example with ids [3, 5, 7]: 5 gives 7, 7 wraps to 3 and 9 gives 0. The return inside
     * forEachIndexed leaves the function at the first matching id.
     */
    private fun nextStatus(status: Int): Int {
        symbols.forEachIndexed { index, value ->
            if (value.idAttendanceSymbol == status) {
                return if (index != symbols.count() - 1) {
                    symbols[index + 1].idAttendanceSymbol
                } else {
                    symbols[0].idAttendanceSymbol
                }
            }
        }
        return 0
    }

    fun setChangeChildStateClickListener(clickListener: ChangeChildStateClickListener) {
        buttonClickListener = clickListener
    }
}
