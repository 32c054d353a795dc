/*
 * Describes how a terminal request can fail: a thrown network exception, a rejection with an error
 * code, an error reported in the response, or an unexpected redirect. Each case is both Parcelable
 * and Serializable. Each writes its fields to a Parcel in the order that its creator reads them
 * back. UnrecognizedRedirectURL also swaps itself for a string-only form during Java
 * serialization.
 */
package eu.quamera.pia

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Reasons why a terminal request could not be completed.
 */
sealed class TerminalRequestError {

    /**
     * Network-layer failure; [error] holds the cause.
     */
    data class Networking(val error: Throwable): TerminalRequestError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Networking> = NetworkingParcelCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The cause is stored by Java serialization, so writing succeeds only if the Throwable
            // and everything it references, such as its cause chain, can be serialized.
            parcel.writeSerializable(error)
        }

        class NetworkingParcelCreator: Parcelable.Creator<Networking> {
            override fun createFromParcel(parcel: Parcel): Networking {
                return Networking(parcel.readSerializable() as Throwable)
            }

            override fun newArray(size: Int): Array<Networking?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The server rejected the request with [errorCode]; [rawResponse] holds the response body.
     */
    data class BadRequest(val errorCode: Int, val rawResponse: String): TerminalRequestError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<BadRequest> = BadRequestParcelCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The int goes first because BadRequestParcelCreator reads readInt before readString.
            // Swapping either side alone would misread the parcel.
            parcel.writeInt(errorCode)
            parcel.writeString(rawResponse)
        }

        class BadRequestParcelCreator: Parcelable.Creator<BadRequest> {
            override fun createFromParcel(parcel: Parcel): BadRequest {
                return BadRequest(parcel.readInt(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<BadRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The response reports an error.
     */
    data class ResponseContainsError(val response: String): TerminalRequestError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ResponseContainsError> = ResponseContainsErrorParcelCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(response)
        }

        class ResponseContainsErrorParcelCreator: Parcelable.Creator<ResponseContainsError> {
            override fun createFromParcel(parcel: Parcel): ResponseContainsError {
                // readString returns String?, but response was written non-null, so !! holds for
                // parcels written by writeToParcel.
                return ResponseContainsError(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<ResponseContainsError?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The redirect URL does not match [expectedRedirectURL].
     */
    data class UnrecognizedRedirectURL(val redirectURL: Uri, val expectedRedirectURL: String, private val rawResponse: String): TerminalRequestError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UnrecognizedRedirectURL> = UnrecognizedRedirectURLParcelCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeParcelable records the Uri's class so that readParcelable can rebuild it. The
            // two strings follow in the order the creator reads them.
            parcel.writeParcelable(redirectURL, flags)
            parcel.writeString(expectedRedirectURL)
            // rawResponse is private but still written, so it survives the parcel round trip like
            // the public fields.
            parcel.writeString(rawResponse)
        }

        class UnrecognizedRedirectURLParcelCreator: Parcelable.Creator<UnrecognizedRedirectURL> {
            override fun createFromParcel(parcel: Parcel): UnrecognizedRedirectURL {
                return UnrecognizedRedirectURL(
                        parcel.readParcelable<Uri>(UnrecognizedRedirectURL::class.java.classLoader)!!,
                        parcel.readString()!!,
                        parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<UnrecognizedRedirectURL?> {
                return arrayOfNulls(size)
            }
        }

        // Uri is not Serializable, so Java serialization writes the redirect URL as its text.
        private fun writeReplace(): Any = SerializedForm(redirectURL.toString(), expectedRedirectURL, rawResponse)

        private class SerializedForm(val redirectURL: String, val expectedRedirectURL: String, val rawResponse: String) : Serializable {
            // readResolve makes deserialization return a real UnrecognizedRedirectURL instead of
            // this helper, so callers never see SerializedForm.
            private fun readResolve(): Any = UnrecognizedRedirectURL(Uri.parse(redirectURL), expectedRedirectURL, rawResponse)
        }
    }
}
