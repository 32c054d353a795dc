/*
 * A compound LinearLayout that shows one integer at a time from a list. The increment and
 * decrement buttons step through the list by index, and tapping the value or the chevron opens a
 * SpinnerPickerDialog over only the enabled values. values, enabledList and currentIndex together
 * form the shared state, and every change of selection goes through onCountChanged, which
 * re-renders the text, notifies the listener and updates the buttons. setValues must run before
 * the value is read or shown, since values starts empty. setMapper must come before setValues to
 * affect the first rendering.
 */
package fi.weldevel.aaltospace.views.spinner_picker

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import fi.weldevel.aaltospace.R

/**
 * The inflated layout must contain incrementValue, decrementValue, currentPickerValue, contentArea
 * and chevron, because these are looked up by id throughout.
 */
class SpinnerPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var listener: PickerValueChangedListener? = null
    /**
     * Position in values rather than a value itself, so it must stay within 0 until values.size.
     */
    private var currentIndex = 0
    /**
     * Formats each value for display here, and is handed on to the dialog so both show the same
     * text.
     */
    private var mapper: ((Int) -> String)? = null

    init {
        // The two drawable ids are read by styleable position 0 and 1, and each has a default
        // drawable.
        val a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPicker, defStyleAttr, 0)

        val idBg = a.getResourceId(
            0,
            R.drawable.purple_circle_transparent
        )
        val idBgText = a.getResourceId(
            1,
            R.drawable.light_gray_box_rounded
        )

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the root attaches the layout's children to this view, so later
        // findViewById calls on it find them.
        inflater.inflate(R.layout.spinner_picker_view, this)

        findViewById<AppCompatImageButton>(R.id.incrementValue).background =
            ContextCompat.getDrawable(context, idBg)
        findViewById<AppCompatImageButton>(R.id.decrementValue).background =
            ContextCompat.getDrawable(context, idBg)
        findViewById<View>(R.id.currentPickerValue).background =
            ContextCompat.getDrawable(context, idBgText)

        // Recycled only after both ids are read, since the typed array cannot be used afterwards.
        a.recycle()
    }

    /**
     * Used as left and right padding by renderValue for short texts.
     */
    private val extraPadding = 120
    private var prompt = ""
    private var values: List<Int> = listOf()
    /**
     * Parallel to values, one flag per index.
     */
    private var enabledList: List<Boolean> = listOf()

    /**
     * Only the index and the values list go into the Bundle, next to the parent's state.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putInt("currentIndex", currentIndex)
        bundle.putIntArray("values", values.toIntArray())
        return bundle
    }

    /**
     * Casts the state straight to Bundle, so it expects the object built by onSaveInstanceState
     * above.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        var viewState = state
        if (viewState != null) {
            val bundle = viewState as Bundle
            values = bundle.getIntArray("values")?.toList() ?: listOf()
            currentIndex = bundle.getInt("currentIndex")

            super.onRestoreInstanceState(bundle.getParcelable("superState"))
        }
    }

    fun showButtons(show: Boolean) {
        if (show) {
            findViewById<AppCompatImageButton>(R.id.incrementValue).visibility = View.VISIBLE
            findViewById<AppCompatImageButton>(R.id.decrementValue).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageButton>(R.id.incrementValue).visibility = View.GONE
            findViewById<AppCompatImageButton>(R.id.decrementValue).visibility = View.GONE
        }

        if (!show) {
            // With the buttons gone, the content area is stretched to the full width.
            findViewById<RelativeLayout>(R.id.contentArea).layoutParams.width =
                ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    fun showChevron(show: Boolean) {
        if (show) {
            findViewById<AppCompatImageView>(R.id.chevron).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.chevron).visibility = View.GONE
        }
    }

    fun setPrompt(prompt: String) {
        this.prompt = prompt
    }

    fun setValues(values: List<Int>) {
        this.values = values
        // Every value starts enabled again. currentIndex is kept, so it must still be valid in the
        // new list: with index 3 and a new list of two values, renderValue throws.
        this.enabledList = values.map { true }
        renderValue()
    }

    fun setMapper(mapper: (Int) -> String) {
        this.mapper = mapper
    }

    fun setChangeListener(listener: PickerValueChangedListener) {
        this.listener = listener
    }

    /**
     * Reading throws if values is empty. Writing expects a value present in values, because
     * indexOf gives -1 otherwise.
     */
    var value: Int
        get() = values[currentIndex]
        set(newValue) {
            currentIndex = values.indexOf(newValue)
            onCountChanged(currentIndex, false)
        }

    /**
     * Example: values [1,2,3,4] and a function that disables only 2 give [t,f,t,t]. The last false
     * is at index 1, so indices 2 and 3 are forced off, giving [t,f,f,f]. If the current index was
     * 3, the loop below walks down to index 0 and selects 1. The result tells whether anything is
     * still selectable.
     */
    fun applyDisabled(function: (Int) -> Boolean): Boolean {
        this.enabledList = values.map(function)
        // Every value after the last disabled one is disabled as well
        val index = enabledList.indexOfLast { !it }
        if (index > -1 && index < enabledList.size - 1) {
            this.enabledList = enabledList.mapIndexed { i, b ->
                if (i > index) {
                    false
                } else {
                    b
                }
            }
        }
        // Enabled values can only lie below the last disabled one, so the search goes downward. If
        // none is found, the index stays where it was.
        if (!enabledList[currentIndex]) {
            var newIndex = currentIndex
            while (newIndex > -1 && !enabledList[newIndex]) {
                newIndex--
            }
            if (newIndex > -1) {
                this.value = values[newIndex]
            }
        }

        val isAbleToSelect = enabledList.any { it }
        if (!isAbleToSelect) {
            // The view is only switched off here; this method never switches it back on.
            isEnabled = false
        }
        return isAbleToSelect
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<AppCompatImageButton>(R.id.incrementValue).setOnClickListener {
            // Skips to the next enabled index above the current one. With currentIndex 0 and flags
            // [t,f,t], it lands on 2. getOrElse treats indices without a flag as enabled.
            val next = (currentIndex + 1 until values.size).firstOrNull { enabledList.getOrElse(it) { true } }
            if (next != null) onCountChanged(next, true)
        }

        findViewById<AppCompatImageButton>(R.id.decrementValue).setOnClickListener {
            // Moves exactly one index down.
            if (currentIndex > 0) onCountChanged(currentIndex - 1, true)
        }

        findViewById<TextView>(R.id.currentPickerValue).setOnClickListener { launchDialog() }
        findViewById<AppCompatImageView>(R.id.chevron).setOnClickListener { launchDialog() }
    }

    private fun renderValue() {
        val value = mapper?.invoke(values[currentIndex]) ?: values[currentIndex].toString()
        // Texts shorter than three characters get extraPadding on both sides.
        if (value.length < 3) {
            findViewById<TextView>(R.id.currentPickerValue).let { view ->
                view.setPadding(
                    extraPadding,
                    view.paddingTop,
                    extraPadding,
                    view.paddingBottom
                )
            }
        }
        findViewById<TextView>(R.id.currentPickerValue).text = value
    }

    /**
     * The index is set before rendering and before the listener runs, so both see the new value.
     * The button states depend only on whether the index is at either end of the list.
     */
    private fun onCountChanged(index: Int, fromUser: Boolean) {
        currentIndex = index
        renderValue()
        listener?.onValueChanged(values[currentIndex], fromUser)
        findViewById<AppCompatImageButton>(R.id.decrementValue).isEnabled = currentIndex > 0
        findViewById<AppCompatImageButton>(R.id.incrementValue).isEnabled =
            currentIndex != values.size - 1
    }

    /**
     * Propagates the state to both buttons; a later onCountChanged sets them again by position.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<AppCompatImageButton>(R.id.incrementValue).isEnabled = enabled
        findViewById<AppCompatImageButton>(R.id.decrementValue).isEnabled = enabled
    }

    private fun launchDialog() {
        if (!isEnabled) {
            return
        }
        // Example: values [10,20,30], flags [t,f,t] and current value 30 give [10,30] with
        // newIndex 1. A current value that is not in the reduced list falls back to index 0.
        val reducedEnabledValues = values.filterIndexed { i, _ -> enabledList[i] }
        val newIndex = reducedEnabledValues.indexOf(values[currentIndex]).let { if (it == -1) 0 else it }
        val dialog = SpinnerPickerDialog(
            context,
            prompt,
            reducedEnabledValues,
            newIndex,
            mapper
        )
        dialog.setListener { value, userInitiated ->
            onCountChanged(values.indexOf(value), userInitiated)
        }
        dialog.show()
    }

    interface PickerValueChangedListener {
        fun onValueChanged(value: Int, fromUser: Boolean)
    }
}
