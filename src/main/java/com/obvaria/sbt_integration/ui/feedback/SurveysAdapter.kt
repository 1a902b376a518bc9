package com.obvaria.sbt_integration.ui.feedback

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.SurveyFC
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The school's surveys: name and creation date. An answered survey says so and does not open
 * again; the others load their questions on a tap.
 */
class SurveysAdapter(
    private val surveys: List<SurveyFC>,
    private val activity: FeedbackModuleActivity,
    c: Class<FeedbackModuleActivity.ViewHolderImpl>
) : RecyclerAdapter<FeedbackModuleActivity.ViewHolderImpl>(surveys, R.layout.item_note, c) {

    override fun onBindViewHolder(holder: FeedbackModuleActivity.ViewHolderImpl, position: Int) {
        val survey = surveys[position]
        holder.lblTitle.text = survey.name
        if (survey.idSurveyAnswered) {
            holder.lblDate.text = activity.getString(R.string.survey_answered)
            holder.view.setOnClickListener(null)
        } else {
            holder.lblDate.text = activity.simplePretty.format(activity.simpleDB.parse(survey.created)!!)
            holder.view.setOnClickListener { activity.loadQuestions(survey.idSurvey) }
        }
    }
}
