/*
 * Builds a newline-joined diagnostics report and hands it to a ReportSink, then repeats once a
 * second on the handler's looper. The report holds SDK info, device info, the offline bundle asset
 * when one is set, the current log file name and a timestamp. startReporting marks the sink active
 * and sends a report at once. Each send reposts the same task, so the loop runs until
 * stopReporting removes it.
 */
package com.fenrelio.sdk.maps;

import android.os.Handler;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

class DiagnosticsReporter {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the reporter, so
     * every report after the first runs on that thread.
     */
    private final Handler handler = new Handler();

    private final ReportSink sink;

    /**
     * One task instance is reused for every post, which lets removeCallbacks cancel the pending
     * run by identity.
     */
    private ReportTask task;

    DiagnosticsReporter(ReportSink sink) {
        this.sink = sink;
        this.task = new ReportTask(this);
    }

    private static final class ReportTask implements Runnable {

        /**
         * Held weakly so a pending post does not keep the reporter alive; once it is collected,
         * run does nothing and the loop stops.
         */
        private final WeakReference<DiagnosticsReporter> reporter;

        private ReportTask(DiagnosticsReporter reporter) {
            this.reporter = new WeakReference<>(reporter);
        }

        @Override
        public void run() {
            DiagnosticsReporter r = reporter.get();
            if (r != null) {
                r.sendReport();
            }
        }
    }

    // Sends one report and schedules the next one a second later.
    private void sendReport() {
        final SdkConfig sdkConfig = SdkConfig.getDefault();
        final String asset = sdkConfig.getOfflineBundleAsset();
        File logFile = Monitor.getCurrentSdkLogFile();
        String timestamp = Monitor.getTimestamp();
        String fileName = logFile.getName();

        if (asset != null) {
            sink.onReport(sdkInfo() + "\n" + Utils.getDeviceInfo() + "\n" + asset + "\n" + fileName + "\n" + timestamp);
        } else {
            sink.onReport(sdkInfo() + "\n" + Utils.getDeviceInfo() + "\n" + fileName + "\n" + timestamp);
        }

        handler.postDelayed(task, 1000L);
    }

    private String sdkInfo() {
        return "iOS-Smart-SDK-1.16.2-15-g59db14895-dirty";
    }

    void stopReporting() {
        sink.setActive(false);
        handler.removeCallbacks(task);
    }

    void startReporting() {
        // Clearing first keeps repeated starts from running two one-second loops side by side.
        handler.removeCallbacks(task);
        sink.setActive(true);
        sendReport();
    }

    interface ReportSink {
        void onReport(String report);

        void setActive(boolean active);
    }

}
