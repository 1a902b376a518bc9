/*
 * Binds one page per survey question and keeps its answer in step with
 * FeedbackChannelActivity.userAnswers, read at the same position as the question. Each bind first
 * shows only the part for the question's type. It then detaches the listeners left by the holder's
 * previous question, loads this question's saved answer into the views, and reattaches listeners
 * that write back into the answer object. The order matters because holders are recycled: a
 * listener still attached while views are loaded would write into the wrong answer.
 */
package com.obvaria.sbt_integration.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.UserAnswer
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity

/**
 * One page per survey question, showing the answer part of its type: "text", "numeric" (from
 * numericMin to numericMax), "simple" (one option) or "multiple" (several options). What the user
 * enters goes into FeedbackChannelActivity.userAnswers at the question's position.
 */
class QuestionAdapter(private val questions: ArrayList<Survey>) : RecyclerView.Adapter<QuestionAdapter.ViewHolder>() {

    /**
     * Holds every answer widget of the layout at once, and bind hides the ones the type does not
     * use. radios and checks are in option order, so index i matches answerN with N = i + 1.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtAnswer: EditText = view.findViewById(R.id.txtAnswer)
        val llNumeric: LinearLayout = view.findViewById(R.id.llNumeric)
        val sbNumeric: SeekBar = view.findViewById(R.id.sbNumeric)
        val lblNumeric: TextView = view.findViewById(R.id.lblNumeric)
        val rgSimple: RadioGroup = view.findViewById(R.id.rgSimple)
        val radios = listOf(R.id.rbAnswer1, R.id.rbAnswer2, R.id.rbAnswer3, R.id.rbAnswer4, R.id.rbAnswer5)
            .map { view.findViewById<RadioButton>(it) }
        val llMultiple: LinearLayout = view.findViewById(R.id.llMultiple)
        val checks = listOf(R.id.chkAnswer1, R.id.chkAnswer2, R.id.chkAnswer3, R.id.chkAnswer4, R.id.chkAnswer5)
            .map { view.findViewById<CheckBox>(it) }
        /**
         * The text listener of the current bind, kept so the next bind can remove it.
         */
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false))

    override fun getItemCount(): Int = questions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val question = questions[position]
        // userAnswers needs an entry at every question position, and edits go straight into this
        // object.
        val answer = FeedbackChannelActivity.userAnswers[position]
        val options = listOf(question.answer1, question.answer2, question.answer3, question.answer4, question.answer5)

        // An unknown type leaves all four parts hidden.
        holder.txtAnswer.visibility = if (question.type == "text") View.VISIBLE else View.GONE
        holder.llNumeric.visibility = if (question.type == "numeric") View.VISIBLE else View.GONE
        holder.rgSimple.visibility = if (question.type == "simple") View.VISIBLE else View.GONE
        holder.llMultiple.visibility = if (question.type == "multiple") View.VISIBLE else View.GONE

        // Removed before setText, so that loading this question's text does not fire the previous
        // question's watcher and overwrite that answer.
        holder.txtAnswer.removeTextChangedListener(holder.watcher)
        holder.txtAnswer.setText(answer.text)
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                answer.text = s.toString()
            }
        }
        holder.txtAnswer.addTextChangedListener(holder.watcher)

        // Detached before max and progress change, because those changes can call the old
        // listener.
        holder.sbNumeric.setOnSeekBarChangeListener(null)
        holder.sbNumeric.max = question.numericMax - question.numericMin
        // A num of 0 means no answer and puts the bar at the start; otherwise progress counts from
        // numericMin. With numericMin 1 and numericMax 10 the bar's max is 9, num 7 gives progress
        // 6, and moving the bar to 9 stores 10.
        holder.sbNumeric.progress = if (answer.num == 0) 0 else answer.num - question.numericMin
        holder.lblNumeric.text = if (answer.num == 0) "" else answer.num.toString()
        holder.sbNumeric.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                answer.num = question.numericMin + progress
                holder.lblNumeric.text = answer.num.toString()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val chosen = listOf(answer.answer1, answer.answer2, answer.answer3, answer.answer4, answer.answer5)
        holder.rgSimple.setOnCheckedChangeListener(null)
        // Cleared with no listener, so the previous question's choice is dropped without touching
        // this answer.
        holder.rgSimple.clearCheck()
        holder.radios.forEachIndexed { i, radio ->
            radio.text = options[i]
            radio.visibility = if (options[i].isNullOrEmpty()) View.GONE else View.VISIBLE
            // The radios are restored from chosen before the listener is back, so restoring writes
            // nothing.
            if (chosen[i] == 1) radio.isChecked = true
        }
        // A cleared group gives index -1, which stores all five as 0.
        holder.rgSimple.setOnCheckedChangeListener { _, checkedId ->
            val index = holder.radios.indexOfFirst { it.id == checkedId }
            setChosen(answer, List(5) { if (it == index) 1 else 0 })
        }

        holder.checks.forEachIndexed { i, check ->
            check.setOnCheckedChangeListener(null)
            check.text = options[i]
            check.visibility = if (options[i].isNullOrEmpty()) View.GONE else View.VISIBLE
            check.isChecked = chosen[i] == 1
            // Every change rereads all five boxes, so hidden boxes still count with their restored
            // state.
            check.setOnCheckedChangeListener { _, _ ->
                setChosen(answer, holder.checks.map { if (it.isChecked) 1 else 0 })
            }
        }
    }

    /**
     * chosen must have five entries, in option order.
     */
    private fun setChosen(answer: UserAnswer, chosen: List<Int>) {
        answer.answer1 = chosen[0]
        answer.answer2 = chosen[1]
        answer.answer3 = chosen[2]
        answer.answer4 = chosen[3]
        answer.answer5 = chosen[4]
    }
}
