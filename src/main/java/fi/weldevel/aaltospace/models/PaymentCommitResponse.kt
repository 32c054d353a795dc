package fi.weldevel.aaltospace.models

/**
 * Answer to processing a payment; the app only needs the call to succeed, so no field is read.
 */
class PaymentCommitResponse
