// Stand-in for the payment SDK's web view error (the SDK is not in the tree): where a web flow
// ended and why.
package eu.quamera.pia

import eu.quamera.pia.data.exception.PiaError
import java.io.Serializable

data class WebviewError(val url: String, val error: PiaError) : Serializable
