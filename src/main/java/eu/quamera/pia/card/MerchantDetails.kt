package eu.quamera.pia.card

import android.util.Pair
import androidx.annotation.Keep
import eu.quamera.pia.PiaSDK
import java.io.Serializable

/**
 * Merchant information used for payment registration
 *
 * @param merchantID the merchant's ID
 * @param environment the environment to use; [isTest] defaults to whether it is the test environment
 */
@Keep
data class MerchantDetails @Keep constructor(val merchantID: String, val environment: PiaSDK.Environment, val isTest: Boolean = environment == PiaSDK.Environment.TEST) : Serializable {

    /**
     * Takes the ID and environment from the pair, so isTest falls back to its default. It is true
     * only for TEST.
     */
    @Keep
    constructor(merchantIDAndEnvironmentPair: Pair<String, PiaSDK.Environment>) : this(merchantIDAndEnvironmentPair.first, merchantIDAndEnvironmentPair.second)
}
