/*
 * Shows a dialog with two number wheels, one for the hour and one for a quarter-hour minute, and
 * passes the chosen pair to onTimeChanged when the positive button is pressed. onCreate inflates
 * the layout and fills both wheels from the hour strings and minute values. It preselects the
 * given time, then sets the view, title and button before calling super.onCreate. Each wheel holds
 * an index, and the two arrays map that index back to a number.
 */
package fi.weldevel.aaltospace.views

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import cn.carbswang.android.numberpickerview.library.NumberPickerView
import fi.weldevel.aaltospace.R
import org.joda.time.DateTime

class TimePickerSpinnerDialog(context: Context,
                              private val title: String,
                              private val hour: Int,
                              private val minute: Int,
                              private val minTime: DateTime? = null,
                              private val maxTime: DateTime? = null,
                              val onTimeChanged: (hours: Int, minute: Int) -> Unit): AlertDialog(context) {

    private lateinit var hours: Array<String>
    private lateinit var minutes: Array<Int>

    private lateinit var hoursPicker: NumberPickerView
    private lateinit var minutesPicker: NumberPickerView

    override fun onCreate(savedInstanceState: Bundle?) {

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.timer_picker_spinner_dialog, null)
        hoursPicker = view.findViewById(R.id.hours_picker)
        minutesPicker = view.findViewById(R.id.minutes_picker)

        // With both bounds set, the hours run from minTime's hour to maxTime's hour inclusive; for
        // example, 8 and 17 give "8" to "17", which is ten entries.
        hours =  if (minTime != null && maxTime != null)
                (minTime.hourOfDay..maxTime.hourOfDay).map { it.toString() }.toTypedArray()
            else
                (0..23).map { it.toString() }.toTypedArray()
        minutes = arrayOf(0, 15, 30, 45)

        hoursPicker.displayedValues = hours
        hoursPicker.maxValue = hours.size - 1
        // An hour outside the range selects the last entry, so hour 20 with the range 8 to 17
        // preselects "17".
        val fromIndex = if (hours.contains(hour.toString())) hours.indexOf(hour.toString()) else hours.indexOf(hours.last())
        hoursPicker.value = fromIndex

        minutesPicker.displayedValues = minutes.map { "%02d".format(it) }.toTypedArray()
        minutesPicker.maxValue = minutes.size - 1
        minutesPicker.value = minutes.indexOf(roundTo15(minute))

        setView(view)
        setTitle(title)

        // The hour is parsed back from the displayed string at the wheel's index.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok)) { _, _ ->
            onTimeChanged(hours[hoursPicker.value].toInt(), minutes[minutesPicker.value])
        }

        // AlertDialog builds its content in onCreate from the view and buttons already set, so
        // those calls must come first.
        super.onCreate(savedInstanceState)
    }

    /**
     * Applies the hour and minute to minTime's date, or to the current moment when minTime is
     * null.
     */
    private fun toDateTime(hrs: Int, mins: Int): DateTime {
        val tmp = minTime?.withHourOfDay(hrs)?.withMinuteOfHour(mins)

        return tmp ?: DateTime.now().withHourOfDay(hrs).withMinuteOfHour(mins)
    }

    /**
     * A remainder below 8 rounds down and anything else rounds up, with 60 wrapping to 0; for
     * example, 52 gives 45 and 53 gives 0, while the hour stays unchanged.
     */
    private fun roundTo15(minutes : Int): Int {
        val mod = minutes % 15
        return (if (mod < 8) minutes - mod else minutes + (15 - mod)) % 60
    }

}
