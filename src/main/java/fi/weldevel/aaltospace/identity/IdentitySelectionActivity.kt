/*
 * Lets the user choose which identity to act as, then opens MainActivity and finishes. A view
 * model built from the injected API service and session store publishes view states that drive the
 * screen. On each state it may select an identity automatically: the one from the launch intent if
 * it is in the list, or the only identity if there is just one. Otherwise it lists tappable rows.
 * Each selection is stored in the view model and sent to Intercom as the user group, and
 * navigation waits until Intercom answers.
 */
package fi.weldevel.aaltospace.identity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.SessionStore
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.UserAttributes
import javax.inject.Inject
import timber.log.Timber

class IdentitySelectionActivity : AppCompatActivity() {

    @Inject lateinit var apiService: IRealService
    @Inject lateinit var intercom: Intercom
    @Inject lateinit var store: SessionStore

    private lateinit var viewModel: IdentityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_selection)

        // Injection must run before the factory below reads apiService and store, or the lateinit
        // fields throw.
        SpaceApplication.getAppComponent(applicationContext).inject(this)

        viewModel = ViewModelProviders.of(this, IdentityViewModelFactory(apiService, store))
                .get(IdentityViewModel::class.java)

        val progress = findViewById<View>(R.id.progress)
        val identities = findViewById<RecyclerView>(R.id.identity_recycler_view)
        val content = findViewById<LinearLayout>(R.id.content)

        val closeButton = findViewById<AppCompatImageButton>(R.id.close_button)

        // Leaves with a null destination and no new selection; the button is visible only once the
        // state reports an identity selected.
        closeButton.setOnClickListener {
            onIdentitySelected()
        }

        val adapter = GroupAdapter<GroupieViewHolder>()
        identities.adapter = adapter
        identities.layoutManager = LinearLayoutManager(identities.context)

        viewModel.viewState.observe(this, Observer { state ->
            closeButton.visibility = if (state.hasIdentitySelected) View.VISIBLE else View.GONE
            // The extra is read again on every state emission, so the requested identity is
            // rechecked each time the list changes.
            val selectedIdentity = intent.getParcelableExtra<Identity>(LAUNCH_EXTRA)

            // Accepted only if some loaded identity has the same id. The object from the intent is
            // selected, not the list entry, and navigation goes to RESERVATION_LIST.
            if (selectedIdentity != null && state.identities.findLast { it.id == selectedIdentity.id } != null) {
                viewModel.onIdentitySelected(selectedIdentity)
                intercomUpdate(selectedIdentity) {
                    onIdentitySelected("RESERVATION_LIST")
                }
                return@Observer
            }

            if (state.identities.size == 1) {
                // Directly select the only available identity
                val identity = state.identities[0]
                viewModel.onIdentitySelected(identity)
                intercomUpdate(identity) {
                    onIdentitySelected()
                }
                return@Observer
            }

            // Reached with zero or several identities; each row repeats the select, update and
            // navigate sequence of the shortcuts above.
            val groups = state.identities.map {
                IdentityItem(this, it) { identity ->
                    viewModel.onIdentitySelected(identity)
                    intercomUpdate(identity) {
                        onIdentitySelected()
                    }
                }
            }

            // While loading, the progress view replaces the content, but the adapter is still
            // updated.
            progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
            content.visibility = if (state.isLoading) View.GONE else View.VISIBLE
            adapter.update(groups)
        })
    }

    /**
     * onComplete runs on success, on a reported failure, and when building or sending the update
     * throws, so Intercom errors never block navigation.
     */
    private fun intercomUpdate(identity: Identity, onComplete: () -> Unit) {
        try {
            val userAttributes = UserAttributes.Builder()
                    .withCustomAttribute("user_group", identity.group)
                    .build()

            intercom.updateUser(userAttributes, object : IntercomStatusCallback {
                override fun onSuccess() {
                    Timber.d("intercom user_group updated to ${identity.group}")
                    onComplete()
                }

                override fun onFailure(intercomError: IntercomError) {
                    Timber.d("Failed to init intercom. Error code %s, message: %s",
                            intercomError.errorCode, intercomError.errorMessage)
                    onComplete()
                }
            })
        } catch (e: Throwable) {
            onComplete()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context lets ViewPump intercept view inflation; a null base context
        // throws here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    /**
     * A null destination is still put as the NAVIGATE extra, and finishing removes this screen
     * from the back stack.
     */
    private fun onIdentitySelected(destination: String? = null) {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra(NAVIGATE, destination)
        }

        startActivity(intent)
        finish()
    }

    companion object {
        const val LAUNCH_EXTRA = "LAUNCH_EXTRA"
        const val NAVIGATE = "NAVIGATE"
        /**
         * With an identity, the screen selects it automatically if it appears in the loaded list;
         * with null, the user chooses unless only one identity exists.
         */
        fun createIntent(ctx: Context, selectIdentity: Identity? = null): Intent {
            return Intent(ctx, IdentitySelectionActivity::class.java).apply {
                putExtra(LAUNCH_EXTRA, selectIdentity)
            }
        }
    }
}
