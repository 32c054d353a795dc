/*
 * Collects location updates into a bounded in-memory list and reports them through the health
 * check as an average accuracy and a count. start subscribes to the fused provider and stores the
 * debug and store flags in static fields. When both flags are set, start also trims the
 * location-samples folder, increments a persisted start counter and picks a new dump file that
 * describe appends to. stop only unsubscribes, leaving the list, flags and file as they are.
 */
package com.fenrelio.sdk.utils.internal;

import android.content.Context;

import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.storage.FileWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationSampleRecorder implements HealthCheckRegistry.Reportable, LocationListener {
    /**
     * Static, so the flags and dump file set by the latest start apply to every instance, not just
     * the one that was started.
     */
    private static boolean debugMode;
    private static boolean storeSamples;
    private final int maxSamples;
    private List<Location> samples = new ArrayList<>();

    private static File sampleFile;

    public LocationSampleRecorder(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    static File getCurrentSampleFile() {
        return sampleFile;
    }

    private String formatSamples() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(", samples=");
        buffer.append(" [");
        for (Location sample : samples) {
            buffer.append(sample.toString());
            // Uses indexOf to detect the last element and skip the trailing separator; for three
            // samples the output reads ", samples= [a, b, c]".
            if (samples.indexOf(sample) != samples.size() - 1) {
                buffer.append(", ");
            }
        }
        return buffer
                .append("]")
                .toString();
    }

    public void start(Context context, boolean enabled, boolean storeSamples) {
        LocationServices.getFusedLocationProvider().requestLocationUpdates(this);

        LocationSampleRecorder.debugMode = enabled;
        LocationSampleRecorder.storeSamples = storeSamples;

        // sample dump file handling
        if (enabled && storeSamples) {
            final File logDir = new File(context.getFilesDir()
                    + File.separator + "location-samples");
            logDir.mkdirs();
            if (logDir.isDirectory()) {
                File[] listFiles = logDir.listFiles();
                Arrays.sort(listFiles, (o1, o2) -> Long.valueOf(o1.lastModified()).compareTo(o2.lastModified()));
                // revert to get newest first
                Arrays.sort(listFiles, (o1, o2) -> Long.valueOf(o2.lastModified()).compareTo(o1.lastModified()));

                // keep N newest to dec files count
                final int numberOfFilesToKeep = 5;
                // After the newest-first sort, indexes 5 and up hold the oldest files; with 8
                // files, indexes 5 to 7, the three oldest, are deleted.
                if (listFiles.length > numberOfFilesToKeep) {
                    for (int i = 0; i < listFiles.length; i++) {
                        if (i >= numberOfFilesToKeep) {
                            listFiles[i].delete();
                        }
                    }
                }
            }
            final String sampleProviderKey = "sdkStarted";
            // The counter persists in preferences across restarts; a first start reads the default
            // 0 and writes 1, which becomes the file name suffix.
            final long startCount = 1 + FenrelioPreferenceManager.getInstance().getPreference(sampleProviderKey, 0L);
            FenrelioPreferenceManager.getInstance().writePreference(sampleProviderKey, startCount);

            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault());
            // The name combines local time to the second with the start count, so two starts
            // within the same second still get different files.
            sampleFile = new File(logDir + File.separator + "samples_" + dateFormat.format(new Date()) + "_" + startCount + ".txt");
        }
    }

    public void stop() {
        LocationServices.getFusedLocationProvider().removeLocationUpdates(this);
    }

    @Override
    public String describe() {
        // With debug mode and sample storing on, each health check appends the current sample
        // list to the dump file, so entries repeat across checks.
        if (debugMode && storeSamples && sampleFile != null) {
            FileWriter.append(sampleFile, formatSamples());
        }

        return Utils.toString(
                this,
                "avg=" + averageAccuracy(),
                "samples=" + samples.size()
        );
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removes only when size already exceeds maxSamples, so the list settles at maxSamples +
        // 1; with maxSamples 3 it grows to 4 and then stays at 4, dropping the oldest first.
        if (samples.size() > maxSamples) {
            samples.remove(0);
        }
        samples.add(location);
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "samples=" + maxSamples
        );
    }

    private float averageAccuracy() {
        float totalAccuracy = 0;
        for (Location sample : samples) {
            totalAccuracy += sample.getAccuracy();
        }
        // With no samples this is 0f divided by 0, which yields NaN in float arithmetic.
        return totalAccuracy / samples.size();
    }
}
