// Stand-in for the payment SDK's string helper (the SDK is not in the tree).
package eu.quamera.pia.utils;

public final class StringUtils {
    /** The substring, with the bounds kept inside the text. */
    public static String safeSubString(String text, int begin, int end) {
        int from = Math.max(0, Math.min(begin, text.length()));
        return text.substring(from, Math.max(from, Math.min(end, text.length())));
    }
}
