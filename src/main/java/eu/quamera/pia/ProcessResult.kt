/*
 * Models how a card transaction ended: success, cancellation with a reason, or failure carrying a
 * typed error, each with a transaction ID. Every case can be built from a
 * RegistrationResponseCapture, whose captured ID is used, or "" when the capture or its ID is
 * null. Each case writes its fields to a Parcel in a fixed order, and its creator reads them back
 * in that same order.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable
import eu.quamera.pia.card.RegistrationResponseCapture
import java.io.Serializable

/**
 * Base class for the outcome of a card transaction. It is either a concrete
 * {@link Success}, {@link Cancellation} or {@link Failure}.
 */
sealed class ProcessResult<ErrorType : PaymentErrorType> : Serializable {
    abstract val transactionID: String?

    data class Success(override val transactionID: String) : ProcessResult<Nothing>(), Serializable, Parcelable {

        // Success requires a non-null ID, so a missing capture gives "" rather than null.
        constructor(launcher: RegistrationResponseCapture?) : this(launcher?.capturedTransactionID ?: "")

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionID)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Success> = SuccessParcelCreator()
        }

        class SuccessParcelCreator: Parcelable.Creator<Success> {
            override fun createFromParcel(parcel: Parcel): Success {
                // readString returns String?, but writeToParcel wrote a non-null ID, so !! holds
                // for parcels that this class wrote.
                return Success(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Success?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class Cancellation(override val transactionID: String?, val reason: String) : ProcessResult<Nothing>(), Serializable, Parcelable {

        /**
         * The primary constructor accepts a null ID, but this one never passes null.
         */
        constructor(launcher: RegistrationResponseCapture?, reason: String) : this(launcher?.capturedTransactionID ?: "", reason)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionID)
            parcel.writeString(reason)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Cancellation> = CancellationParcelCreator()
        }

        class CancellationParcelCreator: Parcelable.Creator<Cancellation> {
            override fun createFromParcel(parcel: Parcel): Cancellation {
                // The ID is read back as nullable, while reason was written non-null and is
                // asserted.
                return Cancellation(parcel.readString(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Cancellation?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * T must be both a PaymentErrorType and Parcelable so that writeToParcel can nest the error
     * directly in the parcel.
     */
    data class Failure<T>(override val transactionID: String?, val processError: T) : ProcessResult<T>(), Serializable, Parcelable where T: PaymentErrorType, T: Parcelable {

        constructor(launcher: RegistrationResponseCapture?, processError: T) : this(launcher?.capturedTransactionID ?: "", processError)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionID)
            // processError is stored through its own Parcelable implementation, so
            // createFromParcel must read it back with readParcelable.
            parcel.writeParcelable(processError, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            /**
             * A companion object cannot use the class's T, so one creator typed with Nothing is
             * shared. The concrete error class comes from the class name that writeParcelable
             * stored in the parcel.
             */
            @JvmField
            val CREATOR = FailureParcelCreator<Nothing>()
        }

        class FailureParcelCreator<T>: Parcelable.Creator<Failure<T>> where T: PaymentErrorType, T: Parcelable {
            override fun createFromParcel(parcel: Parcel): Failure<T> {
                // Read in the order written by writeToParcel
                val transactionID = parcel.readString()
                // The Failure class loader is passed to load that error class. The !! relies on
                // processError having been non-null when it was written.
                val errorType = parcel.readParcelable<T>(Failure::class.java.classLoader)!!
                return Failure(transactionID, errorType)
            }

            override fun newArray(size: Int): Array<Failure<T>?> {
                return arrayOfNulls(size)
            }
        }
    }
}
