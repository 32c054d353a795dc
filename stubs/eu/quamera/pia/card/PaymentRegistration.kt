// Stand-in for the payment SDK's payment registrations (the SDK is not in the tree): the
// merchant registers the transaction with its own backend and answers through the callback.
package eu.quamera.pia.card

interface PaymentRegistration {
    fun registerPayment(callbackWithTransaction: TransactionCallback)
}

interface PayPalPaymentRegistration : PaymentRegistration

interface PaytrailPaymentRegistration : PaymentRegistration

interface CardPaymentRegistration {
    fun registerPayment(shouldStoreCard: Boolean, callbackWithTransaction: TransactionCallback)
}
