/*
 * Callback through which native code hands over a log level, source file and message.
 */
package com.fenrelio.sdk.common.internal;

interface LoggingListener {
    void log(int level, String filename, String message);
}
