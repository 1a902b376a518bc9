/*
 * Event record with surveys and an answered flag; helpers turn epoch-millisecond timestamps into
 * date or hour text.
 */
package com.obvaria.sbt_integration.model

import java.text.SimpleDateFormat
import java.util.Locale

data class EventModel(
    var idEvent: Int,
    var title: String,
    var subtitle: String,
    var dateStart: String,
    var dateEnd: String,
    var hour: String,
    var img: String,
    var idFeedbackChannel:Int,
    var content: String,
    var survey: List<Survey>,
    var isSurveyAnswered: Boolean
){
    /**
     * Fresh formatter per call; month names follow the default locale.
     */
    fun getDate(date :Long):String{
        return SimpleDateFormat("dd MMMM", Locale.getDefault()).format(date)
    }

    /**
     * 24-hour clock, so 9:05 PM becomes 21:05.
     */
    fun getHour(date : Long):String{
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    }
}
