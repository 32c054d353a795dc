/*
 * Builds an expandable FAQ row in which tapping the title header shows or hides the HTML answer
 * and rotates a chevron to match. The row's only open or closed state is the content view's
 * visibility, and the click handler reads it to choose the direction of both the toggle and the
 * rotation.
 */
package fi.weldevel.aaltospace.feedback

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.FAQEntry

internal class FaqEntryView(context: Context, faqEntry: FAQEntry) : LinearLayout(context) {

    private val content: AppCompatTextView
    private val title: AppCompatTextView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.faq_entry_view, this)

        content = findViewById(R.id.content)
        title = findViewById(R.id.title)
        title.text = faqEntry.title
        // Html.fromHtml turns the entry's markup into styled text, and LinkMovementMethod on the
        // next line makes any links in it clickable.
        content.text = Html.fromHtml(faqEntry.content)
        content.movementMethod = LinkMovementMethod.getInstance()

        val header = findViewById<RelativeLayout>(R.id.faqTitleContainer)
        header.setOnClickListener {
            // Any visibility other than VISIBLE, INVISIBLE included, counts as closed, so a click
            // opens it.
            val show = content.visibility != View.VISIBLE
            when (show) {
                true -> content.visibility = View.VISIBLE
                else -> content.visibility = View.GONE
            }

            // Opening turns the chevron from 0 to 180 degrees about its centre, and closing turns
            // it from 180 back to 0.
            val fromDeg = if (show) 0f else 180f
            val toDeg = if (show) 180f else 0f

            val animation = RotateAnimation(
                fromDeg,
                toDeg,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )

            animation.duration = 250L
            animation.interpolator = LinearInterpolator()
            // A view animation leaves the view's real rotation unchanged, so fillAfter keeps the
            // final angle; without it the chevron would snap back when the 250 ms run ends.
            animation.fillAfter = true


            val chevron = findViewById<AppCompatImageView>(R.id.chevron)
            chevron.startAnimation(animation)
        }
    }
}
