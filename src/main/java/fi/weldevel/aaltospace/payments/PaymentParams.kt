/*
 * Parcelable bundle of payment details, with Parcelize generating its parceling code from the
 * constructor properties.
 */
package fi.weldevel.aaltospace.payments

import android.os.Parcelable

import fi.weldevel.aaltospace.models.Reservation

import kotlinx.parcelize.Parcelize

@Parcelize
data class PaymentParams(
    val minutes: Int,
    val email: String,
    val amount: Int,
    val reservation: Reservation
) : Parcelable
