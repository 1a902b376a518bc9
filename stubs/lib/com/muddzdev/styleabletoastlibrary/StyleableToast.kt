// Stand-in for StyleableToast (com.muddzdev.styleabletoastlibrary), which no registry serves: the
// Builder that the app calls, showing a real Android toast with the given text and colours.
package com.muddzdev.styleabletoastlibrary

import android.content.Context
import android.widget.TextView
import android.widget.Toast

class StyleableToast private constructor() {

    class Builder(private val context: Context) {
        private var text = ""
        private var textColor: Int? = null
        private var backgroundColor: Int? = null
        private var length = Toast.LENGTH_SHORT

        fun text(text: String) = apply { this.text = text }
        fun textColor(color: Int) = apply { textColor = color }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun length(length: Int) = apply { this.length = length }

        fun show() {
            val toast = Toast.makeText(context, text, length)
            // a text toast has no view of its own on newer platforms: the colours then stay default
            toast.view?.let { view ->
                backgroundColor?.let { view.background?.setTint(it) }
                textColor?.let { color -> view.findViewById<TextView>(android.R.id.message)?.setTextColor(color) }
            }
            toast.show()
        }
    }
}
