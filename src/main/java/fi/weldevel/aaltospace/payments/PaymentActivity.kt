/*
 * Starts a card payment in the Pia SDK and shows how it turned out. The activity injects its
 * dependencies and builds a PaymentViewModel from the PaymentParams in its intent. It then
 * observes two LiveData streams: paymentParams starts the SDK's card process, and state redraws
 * the status screen. The SDK's result comes back through cardLauncher and goes to the view model,
 * whose new state flows back into handlePaymentStatusIndication.
 */
package fi.weldevel.aaltospace.payments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import eu.quamera.pia.PiaInterfaceConfiguration
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.card.CardProcess

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.feedback.GetHelpActivity
import fi.weldevel.aaltospace.models.DataStore

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import javax.inject.Inject

/**
 * Extras key under which createIntent stores the PaymentParams and the factory reads them back.
 */
const val PAYMENT_PARAMS = "PAYMENT_PARAMS"

class PaymentActivity : AppCompatActivity() {
    @Inject
    lateinit var dataStore: DataStore

    @Inject
    lateinit var provider: DataProvider

    /**
     * Created on first use; it resolves factory, which needs the injected fields, so it must not
     * be read before inject runs in onCreate.
     */
    private val viewModel: PaymentViewModel by lazy {
        ViewModelProviders.of(this, factory).get(PaymentViewModel::class.java)
    }

    /**
     * requireNotNull throws IllegalArgumentException when the intent has no PaymentParams, so the
     * activity must be started with createIntent's intent.
     */
    private val factory by lazy {
        PaymentViewModel.PaymentViewModelFactory(
            provider,
            dataStore,
            requireNotNull(intent.extras?.getParcelable<PaymentParams>(PAYMENT_PARAMS))
        )
    }

    /**
     * Built as a property initializer, so it exists before onCreate; each SDK result kind maps to
     * one view model callback.
     */
    private val cardLauncher = ActivityResultHelper.launcherForCard(this) {
        when (it) {
            is ProcessResult.Success -> viewModel.onProcessSuccess(it.transactionID)
            is ProcessResult.Cancellation -> viewModel.onProcessCancelled()
            is ProcessResult.Failure<*> -> viewModel.onProcessFailure(it.processError)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SpaceApplication.getAppComponent(this).inject(this)
        setContentView(R.layout.activity_payment)

        // Runs before the observer below can start a card process, so that process sees these
        // settings.
        configurePaymentSDK()

        viewModel.paymentParams.observe(
            this,
            Observer { data ->
                data?.get()?.let {
                    // Only a non-null get() starts the SDK; the cast throws if paymentProcess() is
                    // not a CardProcess.
                    PiaSDK.startCardProcessActivity(cardLauncher, it.paymentProcess() as CardProcess, true)
                }
            }
        )

        viewModel.state.observe(
            this,
            Observer {
                // A null state is ignored and leaves the screen as it was.
                it ?: return@Observer
                handlePaymentStatusIndication(it.processStatus)
            }
        )
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    private fun configurePaymentSDK() {
        // These flags live on the SDK's shared configuration instance, so they stay set for later
        // processes too.
        PiaInterfaceConfiguration.getInstance().disableCardIO = true
        PiaInterfaceConfiguration.getInstance().disableSaveCardOption = true
    }

    /**
     * Each call only sets the views its matching branch names, so a bar colour or description from
     * an earlier state stays on screen if the current branch does not overwrite it.
     */
    private fun handlePaymentStatusIndication(processStatus: PaymentViewModel.PaymentProcessStatus) {
        // Shows the success icon only for SUCCESS and the failure icon for CANCELLED or FAILURE;
        // any other status hides both.
        findViewById<AppCompatImageView>(R.id.paymentSuccessIcon).visibility =
            if (processStatus == PaymentViewModel.PaymentProcessStatus.SUCCESS) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.paymentFailureIcon).visibility =
            if (listOf(PaymentViewModel.PaymentProcessStatus.CANCELLED, PaymentViewModel.PaymentProcessStatus.FAILURE)
                .contains(processStatus)) View.VISIBLE
            else View.GONE

        when (processStatus) {
            PaymentViewModel.PaymentProcessStatus.ONGOING -> {
                findViewById<TextView>(R.id.paymentStatus).text =
                    getString(R.string.payment_ongoing_please_wait)
            }
            PaymentViewModel.PaymentProcessStatus.SUCCESS -> {
                findViewById<LinearLayout>(R.id.paymentStatusIndicationBar).setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lightGreen
                    )
                )
                findViewById<TextView>(R.id.paymentStatus).text =
                    getString(R.string.payment_successful)
                findViewById<TextView>(R.id.paymentStatusDescription).text =
                    getString(R.string.payment_has_been_successfully_completed)
            }
            PaymentViewModel.PaymentProcessStatus.FAILURE -> {
                findViewById<LinearLayout>(R.id.paymentStatusIndicationBar).setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lightestRed
                    )
                )
                findViewById<TextView>(R.id.paymentStatus).text =
                    getString(R.string.payment_failed_for_some_reason)
                val contactSupport = getString(R.string.contact_support_prompt)
                findViewById<TextView>(R.id.paymentStatusDescription).text =
                    Html.fromHtml(
                        getString(
                            R.string.there_seems_to_be_an_issue_with_your_payment,
                            contactSupport
                        )
                    )
                // A movement method makes the TextView keep its text as a Spannable, which the
                // cast on the next line relies on, and lets the ClickableSpan receive taps.
                findViewById<TextView>(R.id.paymentStatusDescription).movementMethod = LinkMovementMethod.getInstance()
                // For example, a 60-character description ending in a 15-character prompt gets a
                // span over offsets 45 to 60.
                val modifiedText = findViewById<TextView>(R.id.paymentStatusDescription).text as Spannable
                // The support prompt sits at the end of the description and opens the help screen
                modifiedText.setSpan(
                    object : ClickableSpan() {
                        // Opens help for the current identity and closes the payment screen.
                        override fun onClick(widget: View) {
                            startActivity(GetHelpActivity.launchIntent(this@PaymentActivity, SpaceApplication.getIdentity()!!.identity, null))
                            finish()
                        }
                    },
                    findViewById<TextView>(R.id.paymentStatusDescription).text.length - contactSupport.length,
                    findViewById<TextView>(R.id.paymentStatusDescription).text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            PaymentViewModel.PaymentProcessStatus.CANCELLED -> {
                findViewById<LinearLayout>(R.id.paymentStatusIndicationBar).setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lightestRed
                    )
                )
                findViewById<TextView>(R.id.paymentStatus).text =
                    getString(R.string.payment_cancelled)
                findViewById<TextView>(R.id.paymentStatusDescription).text =
                    getString(R.string.your_payment_was_cancelled)
            }
            PaymentViewModel.PaymentProcessStatus.CANCELLING_RESERVATION -> {
                findViewById<TextView>(R.id.paymentStatus).text =
                    getString(R.string.cancelling_reservation)
            }
            else -> {
            }
        }

        // The spinner shows and dismiss hides only while ONGOING or CANCELLING_RESERVATION; every
        // other state swaps them.
        val isInProgress = listOf(
            PaymentViewModel.PaymentProcessStatus.ONGOING,
            PaymentViewModel.PaymentProcessStatus.CANCELLING_RESERVATION
        ).contains(processStatus)

        findViewById<ContentLoadingProgressBar>(R.id.loadingIndicator).visibility =
            if (isInProgress) View.VISIBLE else View.GONE

        findViewById<AppCompatButton>(R.id.dismissButton).visibility =
            if (isInProgress) View.GONE else View.VISIBLE
        findViewById<AppCompatButton>(R.id.dismissButton).setOnClickListener { finish() }
    }

    companion object {
        /**
         * Stores params under PAYMENT_PARAMS, the key the factory reads.
         */
        fun createIntent(context: Context, params: PaymentParams) = Intent(context, PaymentActivity::class.java)
            .putExtra(PAYMENT_PARAMS, params)
    }
}
