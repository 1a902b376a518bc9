/*
 * Turns a click into one static call: the seventeen values captured at construction are held as
 * fields and, each time onClick runs, passed unchanged and in order to
 * ChatSchoolRunActivity.lambdaHandler, followed by the clicked view.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * The Ref.IntRef and Ref.ObjectRef fields are mutable holders, so any change lambdaHandler makes
 * to their element is seen by everything sharing the same reference, across clicks.
 */
class ChatSchoolRunActivityExternalSyntheticLambda2(
    val `f$0`: CheckBox,
    val `f$1`: CheckBox,
    val `f$2`: CheckBox,
    val `f$3`: CheckBox,
    val `f$4`: CheckBox,
    val `f$5`: CheckBox,
    val `f$6`: CheckBox,
    val `f$7`: TextView?,
    val `f$8`: ChatSchoolRunActivity,
    val `f$9`: SimpleDateFormat,
    val `f$10`: SimpleDateFormat,
    val `f$11`: TextView,
    val `f$12`: Ref.IntRef,
    val `f$13`: Int,
    val `f$14`: Ref.ObjectRef<*>,
    val `f$15`: Ref.IntRef,
    val `f$16`: Dialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatSchoolRunActivity.lambdaHandler(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            `f$7`,
            `f$8`,
            `f$9`,
            `f$10`,
            `f$11`,
            `f$12`,
            `f$13`,
            `f$14`,
            `f$15`,
            `f$16`,
            view
        )
    }
}
