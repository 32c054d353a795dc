/*
 * Drives the state of a card payment screen for a reservation. The view model starts in ONGOING
 * with the given PaymentParams. While it is being constructed, it builds a PaymentParamsState from
 * the amount and a card registration obtained through PaymentFlowManager, and the screen reads
 * that to start the card process. The screen then reports the outcome through onProcessSuccess,
 * onProcessCancelled or onProcessFailure. Success commits the transaction through DataProvider,
 * while cancel and failure release the reservation, and each path ends by writing a new status
 * into state.
 */
package fi.weldevel.aaltospace.payments

import android.os.Parcelable
import android.util.Pair
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.card.CardPaymentRegistration
import eu.quamera.pia.card.CardProcess
import eu.quamera.pia.wallets.PaymentProcess
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.models.DataStore
import fi.weldevel.aaltospace.models.PaymentCommitResponse
import fi.weldevel.aaltospace.payments.PaymentViewModel.PaymentProcessStatus.*
import fi.weldevel.aaltospace.utils.ConsumableValue
import fi.weldevel.aaltospace.utils.RxUtils

class PaymentViewModel(private val params : PaymentParams,
                       private val provider: DataProvider, val dataStore: DataStore) : ViewModel() {

    enum class PaymentProcessStatus {ONGOING, SUCCESS, FAILURE, CANCELLED, CANCELLING_RESERVATION }

    data class PaymentViewState(val processStatus: PaymentProcessStatus,
                                val paymentParams: PaymentParams)

    data class PaymentParamsState(val amount: Int,
                                  val registration : CardPaymentRegistration) {

        private fun merchantIDAndEnvironmentPair() =
                Pair.create("YOUR_MERCHANT_ID", PiaSDK.Environment.PROD)

        /**
         * Builds the card payment from the merchant pair in the PROD environment, an empty set,
         * the amount paired with the currency code EUR, and the stored registration.
         */
        fun paymentProcess(): CardProcess.CardPayment {
            return PaymentProcess.cardPayment(
                    merchantIDAndEnvironmentPair(),
                    setOf(),
                    Pair.create(amount, "EUR"),
                    registration
            )
        }
    }

    /**
     * Must stay declared above _paymentParams, because that initializer calls it during
     * construction and Kotlin runs property initializers in declaration order.
     */
    private val paymentFlowManager by lazy { PaymentFlowManager(provider) }

    private val _state = MutableLiveData(PaymentViewState(ONGOING, params))
    val state get() = _state


    private val _paymentParams : MutableLiveData<ConsumableValue<PaymentParamsState>> =
            MutableLiveData(ConsumableValue(PaymentParamsState(params.amount, paymentFlowManager.
                    cardPaymentRegistration(params))))
    val paymentParams get() = _paymentParams

    /**
     * The non-null assertion holds because _state starts with a value and every write in this
     * class stores a copy of a non-null state.
     */
    val current : PaymentViewState get() = _state.value!!

    /**
     * The reservation is added to dataStore only after processPayment reports success; an error
     * leaves dataStore untouched and sets FAILURE.
     */
    fun onProcessSuccess(transactionID : String) {
        provider.processPayment(transactionID).compose(RxUtils.applySchedulers<PaymentCommitResponse>()).subscribe({
            dataStore.addReservation(params.reservation)
            _state.value = current.copy(processStatus = SUCCESS)
        },{ _state.value = current.copy(processStatus = FAILURE) })
    }

    /**
     * The body is a lambda invoked at once, so the function returns Unit; it starts releasing the
     * reservation with CANCELLED as the status to report, and sets CANCELLING_RESERVATION in the
     * meantime.
     */
    fun onProcessCancelled() =  {
        cancelReservation(CANCELLED)
        _state.value = current.copy(processStatus = CANCELLING_RESERVATION)
    }()

    /**
     * Follows the same steps as cancellation, but FAILURE is the status reported once the cancel
     * call ends.
     */
    fun onProcessFailure(processError : Parcelable) = {
        cancelReservation(FAILURE)
        _state.value=  current.copy(processStatus = CANCELLING_RESERVATION)
    }()


    // The given status is reported once the cancel call ends, whether it succeeded or not
    private fun cancelReservation(processStatus: PaymentProcessStatus) {
        // Takes the reservation id from the PaymentParams held in the current state rather than
        // from the constructor field.
        provider.cancelReservation(current.paymentParams.reservation.id).compose(RxUtils.applySchedulers<JsonObject>()).subscribe({
            _state.value = current.copy(processStatus = processStatus)
        },{ _state.value = current.copy(processStatus = processStatus) })
    }

    class PaymentViewModelFactory(private val provider: DataProvider,
                                  private val dataStore: DataStore,
                                  private val params: PaymentParams
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and casts unchecked, so it suits only requests for PaymentViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PaymentViewModel(params,provider, dataStore) as T
        }
    }

}
