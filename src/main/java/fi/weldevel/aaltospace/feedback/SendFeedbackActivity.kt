/*
 * Collects feedback for one category and hands it off to an email app. The identity, category and
 * optional facility travel in intent extras written by launchIntent, and they seed the view model.
 * Each state the view model emits redraws the screen and rebinds the listeners. User actions go
 * back to the view model: toggling entries, picking a facility through search, and returning from
 * the email chooser. Results from search and the chooser arrive in onActivityResult, told apart by
 * the two request codes. The typed message is read from the text field only at send time.
 */
package fi.weldevel.aaltospace.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.snackbar.Snackbar
import com.nex3z.flowlayout.FlowLayout
import de.cketti.mailto.EmailIntentBuilder
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FeedbackCategory
import fi.weldevel.aaltospace.models.FeedbackEntry
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.search.global.GlobalSearchActivity
import fi.weldevel.aaltospace.utils.SnackbarHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.Locale

/**
 * These two codes tell the facility search result apart from the email chooser's return in
 * onActivityResult, so their values must differ.
 */
const val SEARCH_FOR_A_FACILITY_REQUEST = 4321
const val SEND_EMAIL_REQUEST = 4322

class SendFeedbackActivity : AppCompatActivity() {

    /**
     * The model is built lazily, on first access in onCreate, once the launching intent is
     * available. IDENTITY and CATEGORY are forced with !!, so a launch without them throws.
     * FACILITY may be missing and passes null. ViewModelProviders reuses an existing model across
     * configuration changes, so these extras only matter when the model is first created.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this, SendFeedbackViewModel.SendFeedbackViewModelFactory(
            this.intent.extras?.getParcelable("IDENTITY")!!,
            this.intent.extras?.getParcelable("CATEGORY")!!,
            this.intent.extras?.getParcelable("FACILITY")))
        .get(SendFeedbackViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_feedback)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Every emission redraws the entry chips and the facility section and rebinds the click
        // listeners. The listeners capture this particular state object.
        viewModel.state.observe(this, Observer { state ->
            // Populate the texts related to feedback category
            findViewById<TextView>(R.id.sendFeedbackTitle).text = getString(R.string.send_x_feedback, state.category.title.toLowerCase(Locale.getDefault()))
            findViewById<AppCompatTextView>(R.id.feedbackHelpText).text = getString(R.string.feedback_help_text, state.category.email)
            findViewById<AppCompatTextView>(R.id.categoryDescription).text = state.category.content

            // Inflate FeedbackEntry views
            inflateViews(state.category.entries, state.selectedEntries)
            // Maybe render parts of the view related to the facility info based on the selected feedback category
            renderFacilityInfoWrapper(state.category, state.baseFacility, state.building)

            // Close button to leave the view. Only shown after sending.
            findViewById<AppCompatButton>(R.id.closeButton).visibility = if (state.messageSent) View.VISIBLE else View.GONE
            // Resize the send button
            val sendButton = findViewById<AppCompatButton>(R.id.sendButton)
            // The cast assumes the send button sits in a LinearLayout. Its weight drops from 2 to
            // 1 after sending, so it shares the row with the close button that has just appeared.
            val layoutParams = sendButton.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = if(state.messageSent) 1F else 2F
            sendButton.layoutParams = layoutParams

            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and finishes the
            // activities stacked above it.
            findViewById<AppCompatButton>(R.id.closeButton).setOnClickListener {
                val activity = Intent(this, MainActivity::class.java)
                activity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(activity)
            }

            // Allow sending only when the state is valid
            findViewById<AppCompatButton>(R.id.sendButton).isEnabled = state.isValid()
            // Update the button text upon success
            findViewById<AppCompatButton>(R.id.sendButton).text = getString(if (state.messageSent) R.string.resend else R.string.send_via_email)
            // Send email button listener
            findViewById<AppCompatButton>(R.id.sendButton).setOnClickListener {
                // Make sure the message is up to date
                val newState = state.copy(message = findViewById<AppCompatEditText>(R.id.feedbackMessage).text.toString())
                // The state's message may lag behind the text field, so the copy takes the current
                // text before value() builds the body. The copy is used only for this email and is
                // not passed back to the view model.
                val intent = EmailIntentBuilder.from(this)
                    .to(newState.category.email)
                    .subject(getString(R.string.feedback_email_subject, newState.category.title.toLowerCase(Locale.getDefault())))
                    .body(newState.value())
                    .build()

                // resolveActivity returns null when no installed app handles the mailto intent.
                // Starting the chooser anyway would be pointless, so a snackbar is shown instead.
                if (intent.resolveActivity(this.packageManager) != null) {
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.send_aalto_space_feedback)), SEND_EMAIL_REQUEST)
                } else {
                    SnackbarHelper.make(findViewById(R.id.root_view), R.string.could_not_open_an_email_client, Snackbar.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * The wrapper is cleared first, so repeated emissions do not stack duplicate chips. A chip
     * starts checked when selectedEntries contains its entry, judged by equals. Toggling a chip
     * only reports the change to the view model.
     */
    private fun inflateViews(entries: List<FeedbackEntry>, selectedEntries: List<FeedbackEntry>) {
        findViewById<FlowLayout>(R.id.entriesWrapper).removeAllViews()
        entries.map {
            CategoryEntryView(this, it, selectedEntries.contains(it)) { entry, isChecked ->
                viewModel.onEntrySelected(entry, isChecked)
            }
        }.forEach { e ->
            e.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            findViewById<FlowLayout>(R.id.entriesWrapper).addView(e)
        }

        findViewById<AppCompatTextView>(R.id.selectedCategoriesHelp).visibility = if (selectedEntries.isEmpty()) View.GONE else View.VISIBLE
        if (selectedEntries.isNotEmpty()) {
            // For example, entries titled Noise and Light with contents When? and Where? produce
            // <b>Noise</b>: When?<br/><b>Light</b>: Where?, which then renders below the fixed
            // prompt.
            val categories = selectedEntries.map { "<b>${it.title}</b>: ${it.content}"}.joinToString("<br/>")
            findViewById<AppCompatTextView>(R.id.selectedCategoriesHelp).text = Html.fromHtml("In the feedback message, please describe the following things as best as you can:<br/><br/>$categories")
        }
    }

    /**
     * The search and change buttons both start the same facility search, and their listeners are
     * set even when the section stays hidden.
     */
    private fun renderFacilityInfoWrapper(category: FeedbackCategory, baseFacility: BaseFacility?, building: Building?) {
        val facilityInfoWrapper = findViewById<LinearLayoutCompat>(R.id.facilityInfoWrapper)

        // Search for a facility listener
        listOf<View>(findViewById<AppCompatTextView>(R.id.searchButton), findViewById<AppCompatButton>(R.id.changeFacilityButton)).forEach {
            it.setOnClickListener {
                startActivityForResult(GlobalSearchActivity.launchIntent(this, true), SEARCH_FOR_A_FACILITY_REQUEST)
            }
        }

        // Whether to show the search view for finding a facility
        facilityInfoWrapper.visibility = if (category.needsFacilityId) View.VISIBLE else View.GONE

        if (!category.needsFacilityId) {
            return
        }

        // Exactly one of the details panel and the search prompt is visible, depending on whether
        // a facility has been chosen.
        findViewById<LinearLayoutCompat>(R.id.spaceDetailsWrapper).visibility = if (baseFacility != null) View.VISIBLE else View.GONE
        findViewById<LinearLayoutCompat>(R.id.facilitySearch).visibility = if (baseFacility != null) View.GONE else View.VISIBLE

        baseFacility?.let {
            findViewById<AppCompatTextView>(R.id.spaceName).text = it.name
            findViewById<AppCompatTextView>(R.id.spaceId).text = it.spaceId
        }

        // The line shows the building name and address separated by a comma.
        building?.let {
            findViewById<AppCompatTextView>(R.id.buildingAddress).text = "${it.name}, ${it.address}"
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The email request ignores resultCode, so any return from the chooser, including a
        // cancel, is reported to the view model.
        if (requestCode == SEND_EMAIL_REQUEST) {
            viewModel.onEmailMaybeSent()
        }
        // A facility is taken only on RESULT_OK. Both the data intent and its
        // SEARCH_RESULT_FACILITY extra are asserted non-null with !!.
        if (resultCode == Activity.RESULT_OK && requestCode == SEARCH_FOR_A_FACILITY_REQUEST) {
            viewModel.onFacilitySearchResult(data!!.getParcelableExtra("SEARCH_RESULT_FACILITY")!!)
        }
    }

    /**
     * Wrapping the base context routes view inflation through ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back and then calls finish explicitly.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * These extra keys must match the ones read when the view model is created. Facility may
         * be null, and the view model then starts without one.
         */
        fun launchIntent(context: Context, identity: Identity, category: FeedbackCategory, facility: BaseFacility?): Intent {
            val intent = Intent(context, SendFeedbackActivity::class.java)
            intent.putExtra("IDENTITY", identity)
            intent.putExtra("FACILITY", facility)
            intent.putExtra("CATEGORY", category)
            return intent
        }
    }
}
