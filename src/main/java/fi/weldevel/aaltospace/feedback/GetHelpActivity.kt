/*
 * Shows the help screen, with FAQ entries and feedback categories loaded by GetHelpViewModel, and
 * opens SendFeedbackActivity for a tapped category. The identity and optional facility come from
 * intent extras on first launch and from the saved bundle after recreation. They must be set
 * before the view model is first touched, because its factory captures them. Each state the view
 * model emits then rebuilds both lists.
 */
package fi.weldevel.aaltospace.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.FeedbackCategory
import fi.weldevel.aaltospace.models.Identity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Bundle keys shared by launchIntent, onCreate and onSaveInstanceState for the identity and
 * facility.
 */
const val IDENTITY = "IDENTITY"
const val FACILITY = "FACILITY"
const val CATEGORY = "CATEGORY"

class GetHelpActivity : AppCompatActivity() {

    private lateinit var identity: Identity
    private var baseFacility: BaseFacility? = null

    /**
     * Lazy, so the factory is built on first access, after onCreate has assigned identity;
     * reaching it earlier would throw because identity is lateinit.
     */
    val viewModel: GetHelpViewModel by lazy {
        ViewModelProviders.of(this, GetHelpViewModel.GetHelpViewModelFactory(identity, baseFacility))
            .get(GetHelpViewModel::class.java)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping routes this activity's view inflation through ViewPump; a null base context
        // throws here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(IDENTITY, identity)
        outState.putParcelable(FACILITY, baseFacility)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_get_help)

        // Both paths require an identity, so a missing one throws at the !! before the layout is
        // filled, while a missing facility simply stays null.
        if (savedInstanceState == null) {
            identity = intent.extras?.getParcelable(IDENTITY)!!
            baseFacility = intent.extras?.getParcelable(FACILITY)
        } else {
            identity = savedInstanceState.getParcelable(IDENTITY)!!
            baseFacility = savedInstanceState.getParcelable(FACILITY)
        }

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load the data required for the activity.
        viewModel.load()

        // The observer is bound to this activity's lifecycle, so a recreated activity attaches a
        // new one to the retained view model.
        viewModel.state.observe(this) { state ->

            state.faqEntries?.let {
                // A null list leaves its container untouched, while a non-null list, even an empty
                // one, clears the old rows so repeated emissions never duplicate them.
                findViewById<LinearLayout>(R.id.faq_container).removeAllViews()

                it.map { entry -> FaqEntryView(this@GetHelpActivity, entry) }
                    .forEach {
                        it.apply {
                            orientation = LinearLayout.VERTICAL
                            val params = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            layoutParams = params
                        }
                        findViewById<LinearLayout>(R.id.faq_container).addView(it)
                    }
            }

            state.feedbackCategories?.let {
                findViewById<LinearLayout>(R.id.issue_categories_container).removeAllViews()

                // Clicks use the identity and facility carried in the emitted state, not the
                // activity's own fields.
                it.map { category ->
                    FeedbackCategoryItem(this@GetHelpActivity, category) { category ->
                        onFeedbackCategoryClicked(state.identity, category, state.baseFacility)
                    }
                }.forEach {
                    it.apply {
                        orientation = LinearLayout.VERTICAL
                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams = params
                    }
                    findViewById<LinearLayout>(R.id.issue_categories_container).addView(it)
                }
            }
        }
    }

    private fun onFeedbackCategoryClicked(identity: Identity, category: FeedbackCategory, baseFacility: BaseFacility?) {
        startActivity(SendFeedbackActivity.launchIntent(this, identity, category, baseFacility))
    }

    companion object {
        /**
         * Builds the intent onCreate expects, where identity is mandatory and facility may be
         * null.
         */
        fun launchIntent(context: Context, identity: Identity, facility: BaseFacility?): Intent {
            return Intent(context, GetHelpActivity::class.java).apply {
                putExtra(FACILITY, facility)
                putExtra(IDENTITY, identity)
            }
        }
    }
}
