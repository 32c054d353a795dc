/*
 * Defines two Paytrail error cases that can travel inside an Android Parcel. Webview stores its
 * error in the parcel by Java serialization. RegistrationResponse nests an optional Parcelable
 * instead. Each creator must read back exactly what the matching writeToParcel wrote.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Errors that stop the Paytrail card processing flow.
 */
sealed class PaytrailError: PaymentErrorType() {
    /**
     * Error reported by the web view, described by [webviewError].
     */
    data class Webview(val webviewError: WebviewError): PaytrailError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Webview> = WebviewParcelCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The whole WebviewError goes in as one serialized value, and createFromParcel casts
            // the result back to WebviewError.
            parcel.writeSerializable(webviewError)
        }

        class WebviewParcelCreator: Parcelable.Creator<Webview> {
            override fun createFromParcel(parcel: Parcel): Webview {
                return Webview(parcel.readSerializable() as WebviewError)
            }

            override fun newArray(size: Int): Array<Webview?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The registration response could not be used; [underlyingError] holds the cause, if any.
     */
    data class RegistrationResponse(val underlyingError: Parcelable?): PaytrailError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RegistrationResponse> = RegistrationResponseParcelCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // A null underlyingError is written as a null marker, and readParcelable then returns
            // null, so the optional cause survives the round trip.
            parcel.writeParcelable(underlyingError, flags)
        }

        class RegistrationResponseParcelCreator: Parcelable.Creator<RegistrationResponse> {

            override fun createFromParcel(parcel: Parcel): RegistrationResponse {
                // The class's own loader is passed so that the nested Parcelable's class, whose
                // name writeParcelable recorded, can be found when reading.
                return RegistrationResponse(parcel.readParcelable(RegistrationResponse::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<RegistrationResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
