package app.remote;

import android.os.Handler;

import fi.oblenex.service.common.Util;

import java.net.URL;

/**
 * The goal of this class is to abstract away the mechanics of
 * executing asynchronous tasks so that other classes don't know
 * about the mechanics.
 *
 */
public abstract class ServerTask {
    public static final String TAG = "h0";

    private static int handlerCount = 0;
    private String result = null;
    private Object lock = new Object();
    private boolean done = false;

    abstract String request(URL... urls);
    protected void onResult(String r) {}

    /**
     * Blocks until the posted request has finished and returns its result. An interrupt ends the
     * wait early, returning null if no run has finished yet.
     */
    public final String getResult() {
        try {
            synchronized (lock) {
                while (!done) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // ignore
        }
        return result;
    }

    public ServerTask execute(final URL... urls) {
        // Reset so that getResult waits for this run.
        done = false;

        Handler handler = Util.getHandler("AsyncTaskHandler");
        if (handler.getLooper().getThread().equals(Thread.currentThread())) {
            // Waiting on the shared handler's own thread would block it, so use a temporary one
            String tmpName = "AsyncTaskHandler#" + ++handlerCount;
            Util.log(TAG, "WARNING: execute(..) called by AsyncTaskHandler, creating new temporary handler: " + tmpName);
            handler = Util.obtainHandler(tmpName, true);
        }

        // onResult runs before done is set, so the listener has finished by the time getResult
        // returns.
        Runnable runnable = () -> {
            try {
                result = request(urls);
                onResult(result);
            } finally {
                synchronized (lock) {
                    done = true;
                    lock.notify();
                }
            }
        };

        handler.post(runnable);

        return this;
    }
}
