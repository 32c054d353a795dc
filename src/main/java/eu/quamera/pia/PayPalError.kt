/*
 * Defines PayPal payment errors as a sealed family under PaymentErrorType: a webview failure, a
 * terminal request failure and a registration response. Each case is Parcelable by hand.
 * writeToParcel stores the case's one field, and the matching Creator reads it back with the
 * paired call, so both sides must change together.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

sealed class PayPalError : PaymentErrorType() {

    data class Webview(val webviewError: WebviewError) : PayPalError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // The property is non-null, so a real WebviewError is always serialized here.
            parcel.writeSerializable(this.webviewError)
        }

        class Creator : Parcelable.Creator<Webview> {
            override fun createFromParcel(parcel: Parcel): Webview {
                // readSerializable returns Serializable, hence the cast back to WebviewError.
                return Webview(parcel.readSerializable() as WebviewError)
            }

            override fun newArray(size: Int): Array<Webview?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class TerminalRequest<T>(val terminalRequestError: T)
        : PayPalError(), Serializable, Parcelable where T:TerminalRequestError, T:Parcelable {

        companion object {
            @JvmField
            val CREATOR = Creator<Nothing>()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // writeValue tags the value with its type, so the reader needs no knowledge of T.
            parcel.writeValue(terminalRequestError)
        }

        class Creator<T> : Parcelable.Creator<TerminalRequest<T>> where T:TerminalRequestError, T:Parcelable {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): TerminalRequest<T> {
                // readValue needs a class loader able to see the stored Parcelable's class;
                // TerminalRequest's own loader is passed.
                return TerminalRequest(parcel.readValue(TerminalRequest::class.java.classLoader) as T)
            }

            override fun newArray(size: Int): Array<TerminalRequest<T>?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class RegistrationResponse(val underlyingError : Parcelable?) : PayPalError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // The caller's flags are passed on to the nested Parcelable; a null underlyingError is
            // written as null.
            parcel.writeParcelable(this.underlyingError, i)
        }


        class Creator : Parcelable.Creator<RegistrationResponse> {
            override fun createFromParcel(parcel: Parcel): RegistrationResponse {
                return RegistrationResponse(parcel.readParcelable(RegistrationResponse::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<RegistrationResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
