/*
 * An AlertDialog that shows the given values on a NumberPickerView wheel, indexed 0 to size-1 and
 * labelled through the optional mapper or the decimal string. Pressing OK passes
 * values[picker.value] and true to the listener set with setListener. The view, title and button
 * are applied before super.onCreate, which builds the dialog from them.
 */
package fi.weldevel.aaltospace.views.spinner_picker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog

import cn.carbswang.android.numberpickerview.library.NumberPickerView

import fi.weldevel.aaltospace.R

class SpinnerPickerDialog(
    context: Context,
    val prompt: String,
    val values: List<Int>,
    val initialIndex: Int = 0,
    private val mapper: ((Int) -> String)?
) : AlertDialog(context) {

    /**
     * Stays null until setListener is called; OK then reports nothing.
     */
    private var listener: ((Int, Boolean) -> Unit)? = null

    fun setListener(listener: (Int, Boolean) -> Unit) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val view = LayoutInflater.from(context).inflate(R.layout.picker_dialog, null)
        val picker = view.findViewById<NumberPickerView>(R.id.number_picker)
        val displayedValues =
            values.map { mapper?.invoke(it) ?: it.toString() }
        picker.apply {
            this.displayedValues = displayedValues.toTypedArray()
            minValue = 0
            // Wheel positions are indices into values, so values must not be empty.
            maxValue = values.size - 1
            // initialIndex is a position in values, not a value.
            value = initialIndex
        }

        setView(view)
        setTitle(prompt)
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok)) { dialog, which ->
            listener?.invoke(this.values[picker.value], true)
        }
        super.onCreate(savedInstanceState)
    }
}
