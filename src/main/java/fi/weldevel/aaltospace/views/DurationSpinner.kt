/*
 * A spinner over minute durations that shows each one as a text label and reports picks to a
 * listener. It can also grey out durations that lack enough free slots. setDurations must run
 * before next, prev, setDuration or updateSlots, because it sets the adapter those calls use.
 * setValueMapper only changes labels built by a later setDurations call. updateSlots passes slot
 * counts and a person count to the adapter and disables the whole spinner when no duration fits.
 */
package fi.weldevel.aaltospace.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import fi.weldevel.aaltospace.R

class DurationSpinner : AppCompatSpinner {
    private lateinit var valueMapper: (Int) -> String
    private var listener: OnDurationChangedListener? = null
    private var durations = listOf<Int>()

    interface OnDurationChangedListener {
        fun onChanged(duration: Int, fromUser: Boolean)
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) { init() }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        mode: Int
    ) : super(context, attrs, defStyleAttr, mode) { init() }

    private fun init() {
        // By default a value such as 30 is formatted through the n_mins string resource.
        valueMapper = { d: Int -> context.getString(R.string.n_mins, d) }
    }

    fun setOnDurationChangedListener(listener: OnDurationChangedListener) {
        this.listener = listener
    }

    fun setValueMapper(function: (Int) -> String) { valueMapper = function }

    fun canIncrement() = this.selectedItemPosition < (this.durations.size - 1)
    fun canDecrement() = this.selectedItemPosition > 0


    fun next() {
        if (this.canIncrement())
            this.setSelection(this.selectedItemPosition + 1)
    }

    fun prev() {
        if (this.canDecrement())
            this.setSelection(this.selectedItemPosition - 1)
    }

    /**
     * A duration that is not in the list gives an index of -1, and that index is passed straight
     * to setSelection.
     */
    fun setDuration(duration: Int) {
        this.setSelection(this.durations.indexOf(duration))
    }

    fun setDurations(durations: List<Int>, checkForEnabled: Boolean, layoutItem: Int) {
        this.durations = durations

        val adapter = DurationsAdapter(
            context,
            layoutItem,
            durations.map(valueMapper),
            durations,
            checkForEnabled
        ).apply {
            setDropDownViewResource(R.layout.duration_item_dropdown)
        }

        this.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // fromUser is always passed as true here, whatever caused the selection.
                this@DurationSpinner.listener?.onChanged(durations[position], true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        this.adapter = adapter
    }

    fun setDurations(durations: List<Int>, checkForEnabled: Boolean) {
        setDurations(durations, checkForEnabled, R.layout.duration_item)
    }

    fun updateSlots(slots: HashMap<String, Int>, forPersons: Int): Boolean {
        // This cast throws if setDurations has not installed a DurationsAdapter yet.
        val adapter = this.adapter as DurationsAdapter
        adapter.setSlots(slots, forPersons)

        // Going through the overridden setEnabled also sets the alpha, so a spinner with no usable
        // duration is dimmed as well as disabled.
        this.isEnabled = adapter.anyEnabled()

        return this.isEnabled
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Disabled spinners are drawn at 40% opacity.
        this.alpha = if (enabled) 1f else .4f
    }

    /**
     * This adapter handles the non-clickable states.
     */
    private class DurationsAdapter(
        context: Context,
        layout: Int,
        items: List<String>,
        val durations: List<Int>,
        val checkForEnabled: Boolean
    ) : ArrayAdapter<String>(context, layout, items) {

        /**
         * Slot counts are keyed by the duration as a string, e.g. "30" for 30 minutes. persons
         * stays 1 until setSlots is called.
         */
        private var slots = hashMapOf<String, Int>()
        private var persons = 1

        /**
         * With checkForEnabled off, every duration counts as usable. Otherwise indexOf maps each
         * value back to its first position, so a duplicate value checks that same position.
         */
        fun anyEnabled(): Boolean {
            if (!this.checkForEnabled)
                return true

            return this.durations.any { d -> this.isEnabled(this.durations.indexOf(d)) }
        }

        override fun isEnabled(position: Int): Boolean {
            if (!this.checkForEnabled)
                return true

            val key = this.durations[position].toString()

            // A duration with no entry in the map counts as 0 free slots, so with one or more
            // persons it is disabled.
            val available = this.slots[key]
                ?:  0

            // if available slots is at least as high as how many persons we need space for
            // then we're good to go. E.g. if in theory I need space for 5 and there are 5 available
            // slots then great, if I have available only 1 then I'm out of luck.
            return available >= this.persons
        }

        /**
         * Enabled rows are drawn in the primary colour and disabled rows in grey, matching the
         * isEnabled result that also blocks their selection.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return (super.getDropDownView(position, convertView, parent) as TextView).also {
                it.setTextColor(ContextCompat.getColor(context,
                    if (isEnabled(position)) R.color.colorPrimary
                    else R.color.mainGray
                ))
            }
        }

        /**
         * This stores the caller's map itself rather than a copy.
         */
        fun setSlots(slots: HashMap<String, Int>, persons: Int) {
            this.slots = slots
            this.persons = persons
        }
    }
}
