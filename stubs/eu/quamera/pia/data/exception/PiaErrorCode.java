// Stand-in for the payment SDK's error codes (the SDK is not in the tree).
package eu.quamera.pia.data.exception;

public enum PiaErrorCode {
    TRANSACTION_INFO_NULL,
    SWISH_ERROR,
    VIPPS_ERROR,
    UNKNOWN_TERMINAL_ERROR,
    UNIDENTIFIED_WEBVIEW_REDIRECT_URL
}
