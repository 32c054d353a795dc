/*
 * Inflates a checkbox row for one feedback entry with its title and starting state, and reports
 * each later toggle to the caller.
 */
package fi.weldevel.aaltospace.feedback

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.FeedbackEntry

internal class CategoryEntryView(
    context: Context,
    entry: FeedbackEntry,
    isChecked: Boolean = false,
    callback: (FeedbackEntry, Boolean) -> Unit
) :
    LinearLayout(context) {

    private val checkBox: AppCompatCheckBox

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.feedback_category_entry_view, this)
        checkBox = findViewById(R.id.checkBox)
        checkBox.text = entry.title
        checkBox.isChecked = isChecked

        // Attached after isChecked is set, so the starting value never fires the callback; a later
        // toggle does, e.g. ticking the box reports (entry, true).
        checkBox.setOnCheckedChangeListener { _, isChecked -> callback.invoke(entry, isChecked) }
    }

}
