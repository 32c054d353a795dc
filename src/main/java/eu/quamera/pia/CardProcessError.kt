/*
 * Defines card-processing errors as a sealed family under PaymentErrorType, each case both
 * Serializable and Parcelable by hand. Every case writes its single field to the Parcel, and its
 * Creator reads that field back with the matching call: writeValue with readValue, writeString
 * with readString, writeParcelable with readParcelable, writeSerializable with readSerializable.
 * Changing one side of a pair without the other breaks unparcelling. Android finds each Creator
 * through the @JvmField CREATOR field.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

sealed class CardProcessError : PaymentErrorType() {

    data class TerminalRequest<T>(val terminalRequestError: T)
        : CardProcessError(), Serializable, Parcelable where T:TerminalRequestError, T:Parcelable {

        companion object {
            @JvmField
            val CREATOR = Creator<Nothing>()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // writeValue records the value's type, so readValue can restore the Parcelable without
            // knowing T.
            parcel.writeValue(terminalRequestError)
        }

        class Creator<T> : Parcelable.Creator<TerminalRequest<T>> where T:TerminalRequestError, T:Parcelable {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): TerminalRequest<T> {
                // TerminalRequest's class loader is used to load the stored Parcelable's class.
                return TerminalRequest(parcel.readValue(TerminalRequest::class.java.classLoader) as T)
            }

            override fun newArray(size: Int): Array<TerminalRequest<T>?> {
                return arrayOfNulls(size)
            }
        }

    }

    /** The 3-D Secure HTML payload was missing */
    data class Missing3DSHtml(val html:String?) : CardProcessError(), Serializable, Parcelable {

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // A null html round-trips as null through writeString and readString.
            parcel.writeString(this.html)
        }

        class Creator : Parcelable.Creator<Missing3DSHtml> {
            override fun createFromParcel(parcel: Parcel): Missing3DSHtml {
                return Missing3DSHtml(parcel.readString())
            }

            override fun newArray(size: Int): Array<Missing3DSHtml?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** Error containing response from registration */
    data class RegistrationResponse(val underlyingError : Parcelable?) : CardProcessError(),
        Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // writeParcelable stores the concrete class name, which readParcelable needs to
            // rebuild a value whose type is unknown here; null round-trips as null.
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

    data class ThreeDSWebview(val webviewError: WebviewError) : CardProcessError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, i: Int) {
            // WebviewError goes through Java serialization inside the Parcel, and the Creator
            // casts the result back.
            parcel.writeSerializable(this.webviewError)
        }

        class Creator : Parcelable.Creator<ThreeDSWebview> {
            override fun createFromParcel(parcel: Parcel): ThreeDSWebview {
                return ThreeDSWebview(parcel.readSerializable() as WebviewError)
            }

            override fun newArray(size: Int): Array<ThreeDSWebview?> {
                return arrayOfNulls(size)
            }
        }

    }

}
