/*
 * Inflates one feedback category row showing its title and passes the category to the supplied
 * callback when that title is tapped.
 */
package fi.weldevel.aaltospace.feedback

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.FeedbackCategory

internal class FeedbackCategoryItem(context: Context, category: FeedbackCategory, onCategoryClicked: (FeedbackCategory) -> (Unit)) :
    LinearLayout(context) {

    private val title: AppCompatTextView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.feedback_category_view, this)

        title = findViewById(R.id.categoryTitle)
        title.text = category.title
        // The listener sits on the title view alone, so taps elsewhere in the row do nothing.
        title.setOnClickListener { onCategoryClicked(category) }

    }

}
