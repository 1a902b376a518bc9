/*
 * Chart data for homework: how many have a sign, the sign value, how many have a note, and the
 * notes themselves.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartsHomework(val totalHomeworkWithSign : Int,
                     val sign: Int,
                     val totalHomeworkWithNote : Int,
                     val notes : List<ChartMark>) :
    Serializable {}
