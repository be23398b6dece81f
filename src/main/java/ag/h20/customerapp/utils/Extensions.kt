/*
 * Two EditText helpers: afterTextChanged wraps a TextWatcher so a lambda gets only the finished
 * text, and validate builds on it to set or clear the field's error after every edit.
 */
package ag.h20.customerapp.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun EditText.validate(validator: (String) -> Boolean, message: String) {
    this.afterTextChanged {
        this.error = if (validator(it)) {
            null
        } else {
            message
        }
    }
    // Also checked once right away, so the error matches the text already present before any edit.
    this.error = if (validator(this.text.toString())) {
        null
    } else {
        message
    }
}
