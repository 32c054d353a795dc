package fi.oblenex.service.common;

/**
 * Receives every message Util.log writes, in addition to logcat.
 */
public interface Logger {

    void log(String tag, String message);

    void log(String tag, String message, Throwable throwable);
}
