/*
 * Drives EID updates through the module lifecycle. When EID updates are enabled, start creates the
 * downloader and queries the EID buildings. For each building, scheduleDownloads makes one task
 * per 3-day slot up to 30 days ahead whose URL has no cached etag and sends a first batch. When
 * the queue empties it refreshes the EID check and re-sends the full list after 30 seconds. The
 * check asks the location source per listed building whether an EID covers now and sets location
 * enabled on the main thread.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.fenrelio.sdk.location.BaseLocationSource;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaLoader;
import com.fenrelio.sdk.meta.MetaQuery;
import com.fenrelio.sdk.meta.MetaQueryResult;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps EIDs updated if updates are enabled in the SDK config.
 */
class EidUpdater extends LifecycleModule
{
    private interface EidListener
    {
        default void onMissingEids(List<String> refs) { }
    }

    private Context context = null;
    /**
     * Main-thread handler for the delayed re-enqueue and for applying check results. stop and
     * destroy clear everything posted to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private EidDownloader downloader;
    private SdkConfig config = null;
    /**
     * Set true once a check finds at least one building with an EID. While it is true, regained
     * network does not trigger a new query.
     */
    private boolean hasMissingEids = false;
    private List<String> eidBuildingRefs = null;

    @Override
    protected void destroy() {
        handler.removeCallbacksAndMessages(null);
        downloader = null;
    }

    @Override
    protected void init(Context context) {
        // Queries use this context, so init must run before start.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onNetworkAvailable() {
        // A null downloader means start never enabled updates or destroy has run.
        if (downloader != null && !hasMissingEids) {
            queryEids(config);
        }
    }

    @Override
    protected void start(Context context, SdkConfig config) {
        if (config.positioningEidUpdatesEnabled()) {
            this.config = config;
            downloader = new EidDownloader(context, config);
            queryEids(config);
        }
    }

    @Override
    protected void stop(Context context) {
        handler.removeCallbacksAndMessages(null);
        EidDownloader d = downloader;
        if (d != null) {
            d.cancelAll();
        }
    }

    private static List<EidDownloader.DownloadTask> dedupeDownloads(List<EidDownloader.DownloadTask> tasks) {
        List<EidDownloader.DownloadTask> result = new ArrayList<>();
        // Keeps the first task and every later task sharing its date, each marked parallel. For
        // example, A-d1, A-d2, B-d1, B-d2 gives A-d1 and B-d1; only the first task's date can ever
        // match.
        for (EidDownloader.DownloadTask t : tasks) {
            if (containsDate(result, t)) {
                t.setParallel(true);
                result.add(t);
            }
        }
        return result;
    }

    private static List<String> collectFeatureIds(List<MetaFeature> features) {
        List<String> result = new ArrayList<>();
        for (MetaFeature mf : features) {
            result.add(mf.getBuildingRef());
        }
        return result;
    }

    private void loadAvailableEids() {
        MetaLoader.load(new MetaQuery.Builder(context, MetaQuery.DataType.BUILDINGS)
            .name("BUILDINGS/EIDS/AVAILABLE")
            .build(), new MetaLoader.LoadListener() {

            @Override
            public void onLoaded(MetaQueryResult result) {
                // A failed query leaves the list unloaded, so the next refresh asks again.
                if (!result.hasError()) {
                    eidBuildingRefs = collectFeatureIds(result.getMetaFeatures());
                    reportMissingEids();
                }
                MetaLoader.removeListener(this);
            }
        });
    }

    /**
     * The list of EID buildings is loaded until a load succeeds; later refreshes reuse
     * eidBuildingRefs.
     */
    private void refreshEids() {
        if (eidBuildingRefs == null) {
            loadAvailableEids();
        } else {
            reportMissingEids();
        }
    }

    private void queryEids(final SdkConfig config) {
        MetaLoader.load(new MetaQuery.Builder(context, MetaQuery.DataType.BUILDINGS)
            .name("BUILDINGS/EIDS")
            .build(), new MetaLoader.LoadListener() {

            @Override
            public void onLoaded(MetaQueryResult result) {
                // The listener removes itself after its first answer, so each query schedules
                // once.
                scheduleDownloads(config, result);
                MetaLoader.removeListener(this);
            }
        });
    }

    private void scheduleDownloads(SdkConfig config, MetaQueryResult response) {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 30);
        List<EidDownloader.DownloadTask> downloads = new ArrayList<>();
        for (MetaFeature mf : response.getMetaFeatures()) {
            List<EidDownloader.DownloadTask> subList = buildDownloadList(config, mf.getBuildingRef(), end.getTime());
            downloads.addAll(subList);
        }
        if (downloads.isEmpty()) {
            Monitor.add("[  EID  ]", "all EID downloaded");
            // With nothing to download, the EID check runs right away.
            refreshEids();
        } else {
            final List<EidDownloader.DownloadTask> originalList = downloads;
            // The filtered batch goes first. The listener below re-sends the full list, and the
            // downloader skips URLs that are still pending.
            final List<EidDownloader.DownloadTask> workingList = dedupeDownloads(downloads);
            downloader.setListener(() -> {
                refreshEids();
                // The 30-second delay runs on the main thread. The listener is then cleared so
                // later empty queues do not repeat the cycle.
                handler.postDelayed(() -> {
                    EidDownloader d = downloader;
                    if (d != null) {
                        d.enqueueDownloads(originalList);
                        downloader.setListener(null);
                    }
                }, 30000);
            });
            downloader.enqueueDownloads(workingList);
        }
    }

    private static List<EidDownloader.DownloadTask> buildDownloadList(SdkConfig config, String buildingRef, Date end) {
        List<EidDownloader.DownloadTask> list = new ArrayList<>();
        List<Date> dates = weeklyDates(end);
        for (Date d : dates) {
            // URLs use the UTC day, with each slot formatted as yyyyMMddT000000Z, so the same slot
            // gives the same URL in every time zone.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'000000'Z'", Locale.US);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dFormatted = utcFormat.format(d);
            Uri uri = EidDownloader.buildUri(config.getPositioningEidUri(), buildingRef, dFormatted);
            String etag = FileServices.getFileCache().getEtag(uri.toString());
            // Only URLs with no cached etag become tasks. EidDownloader stores that entry after a
            // successful install.
            if (etag == null) {
                list.add(new EidDownloader.DownloadTask(uri, buildingRef, d));
            }
        }
        return list;
    }

    /**
     * Dates at 3-day intervals, aligned to the epoch, up to the given end date.
     */
    private static List<Date> weeklyDates(Date end) {
        List<Date> list = new ArrayList<>();
        Long currentTime = System.currentTimeMillis();
        currentTime = currentTime/1000;
        currentTime = currentTime/60;
        currentTime = currentTime/60;
        // Whole days since the epoch, rounded down to a multiple of 3 so slots line up across
        // runs; for example, day 19000 becomes 18999.
        Integer days = (int) (currentTime/24);
        days = days/3;
        days = days*3;
        long t = days*60*60*24;
        long endTime = end.getTime()/1000;
        // Slots start at or before today and run up to end inclusive. With end 30 days ahead of
        // day 19000, slots 18999, 19002 and so on to 19029 give 11 dates.
        while (t <= endTime) {
            Date d = new Date(t*1000);
            list.add(d);
            t += (3*60*60*24);
        }
        return list;
    }

    private static boolean containsDate(List<EidDownloader.DownloadTask> list, EidDownloader.DownloadTask task) {
        // An empty list counts as a match, so dedupeDownloads always keeps the first task.
        if (list.isEmpty()) {
            return true;
        }
        for (EidDownloader.DownloadTask t : list) {
            if (t.getDate().compareTo(task.getDate()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports buildings whose EID couldn't be found.
     */
    private void reportMissingEids() {
        findBuildingsWithoutEid(eidBuildingRefs, new Date(), new EidListener() {

            @Override
            public void onMissingEids(List<String> missingBuildingIds) {
                if (!missingBuildingIds.isEmpty()) {
                    Monitor.add("[  EID  ]", "buildings without EID: " + missingBuildingIds);
                }
                handler.post(() -> {
                    // True when fewer buildings lack an EID than are listed, meaning at least one
                    // has one. The same value switches location on or off.
                    hasMissingEids = missingBuildingIds.size() != eidBuildingRefs.size();
                    LocationModuleProvider.getInstance().setLocationEnabled(context, hasMissingEids);
                });
            }
        });
    }

    /**
     * The listener fires once every ref in the list has been checked, so an empty list never
     * reports.
     */
    private static void findBuildingsWithoutEid(List<String> eidBuildingRefs, Date date, EidListener listener) {
        List<String> missingBuildingIds = new ArrayList<>();
        // A one-element array, so the callbacks can decrement a shared count.
        final int[] pending = {eidBuildingRefs.size()};
        for (String r : eidBuildingRefs) {
            LocationModuleProvider.getInstance().getLocationSource().checkEidMappings(r, date.getTime(), new BaseLocationSource() {
                @Override
                public void onEidChecked(boolean eidAvailable) {
                    boolean done;
                    synchronized (missingBuildingIds) {
                        if (!eidAvailable) {
                            missingBuildingIds.add(r);
                        }
                        // The add and the decrement share one lock, so the count reaches zero once
                        // and the list is complete when the listener gets it.
                        done = --pending[0] == 0;
                    }
                    if (done) {
                        listener.onMissingEids(missingBuildingIds);
                    }
                }
            });

        }
    }
}
