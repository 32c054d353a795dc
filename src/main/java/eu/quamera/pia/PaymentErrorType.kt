/*
 * Root sealed type for payment errors, making every subclass Serializable.
 */
package eu.quamera.pia

import java.io.Serializable

sealed class PaymentErrorType : Serializable {

}
