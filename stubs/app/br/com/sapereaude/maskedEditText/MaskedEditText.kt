/*
 * Stand-in for a masked EditText (none with rawText is served by the registry): the layout's
 * app:mask ("#" marks a typed character, e.g. "(##) #####-####") formats the input, and rawText
 * gives the typed characters without the mask.
 */
package br.com.sapereaude.maskedEditText

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class MaskedEditText(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs, android.R.attr.editTextStyle) {

    private val mask: String
    private var formatting = false

    init {
        val maskAttr = context.resources.getIdentifier("mask", "attr", context.packageName)
        val values = context.obtainStyledAttributes(attrs, intArrayOf(maskAttr))
        mask = values.getString(0) ?: ""
        values.recycle()
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (formatting || mask.isEmpty()) return
                formatting = true
                val formatted = format(raw(s.toString()))
                if (formatted != s.toString()) s.replace(0, s.length, formatted)
                formatting = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    val rawText: String
        get() = if (mask.isEmpty()) text.toString() else raw(text.toString())

    /** The typed characters: every letter or digit, up to the mask's number of places. */
    private fun raw(text: String): String =
        text.filter { it.isLetterOrDigit() }.take(mask.count { it == '#' })

    /** Lays the typed characters into the mask, up to the last place they fill. */
    private fun format(raw: String): String {
        val out = StringBuilder()
        var next = 0
        for (c in mask) {
            if (next == raw.length) break
            out.append(if (c == '#') raw[next++] else c)
        }
        return out.toString()
    }
}
