/*
 * Owns one native directions manager and runs directions requests against it, refreshing route
 * data first when the routes file has expired and an update is available. In that case requests
 * are parked in pendingRequests and the update is installed. A background task then clears the
 * tile cache and adds the file to the manager, and its completion on the main thread runs the
 * parked requests and resets the task field. destroy and the background work lock the same
 * instance, and destroy nulls ctx so a late task skips the freed manager.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.internal.jni.NativeDirections;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_directions_manager;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Directions repository exposes {@link DirectionsApi#startCalculatingDirections(Context, DirectionsRequest, DirectionsListener)} methods
 * to calculate routes.
 *
 * Handles routes updates.
 *
 */
@SuppressWarnings("JniMissingFunction")
public final class DirectionsApi {

    private static class RouteDatabaseUpdateTask extends AsyncTask<File, Void, Void> {

        /**
         * Weak, so a queued task does not keep the API alive; if the API has been collected, the
         * update is skipped.
         */
        private final WeakReference<DirectionsApi> apiRef;

        private RouteDatabaseUpdateTask(DirectionsApi api) {
            this.apiRef = new WeakReference<>(api);
        }

        @Override
        protected Void doInBackground(File... files) {
            final long startTime = System.currentTimeMillis();

            DirectionsApi api = apiRef.get();

            if (api != null) {
                File routeTileOrDatabase = files[0];

                if (routeTileOrDatabase != null) {
                    // Uses the same monitor as the synchronized destroy, so the manager cannot be
                    // freed while tiles are being cleared or added.
                    synchronized (api) {
                        // The manager has already been freed by destroy
                        if (api.ctx == null) {
                            return null;
                        }

                        api.clearRouteTileCache();

                        // Stop before adding the tile if the task was cancelled
                        if (isCancelled()) {
                            return null;
                        }

                        api.add(routeTileOrDatabase);
                    }
                }
            }

            Monitor.add("[PRFRMNC]", "route database update took " + Utils.toDurationSince(startTime));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after a normal finish; after cancel, AsyncTask calls
            // onCancelled instead, so parked requests are not run from here.
            DirectionsApi api = apiRef.get();

            if (api != null) {
                api.executePendingRequests();
            }
        }
    }

    /**
     * Captures the manager handle current at enqueue time; equality is by identity, so the set
     * holds each enqueued object once.
     */
    private static class PendingRequest {
        private final Context context;
        private final SWIGTYPE_p_sp_directions_manager manager;
        private final DirectionsRequestImpl request;
        private final DirectionsListener listener;

        private PendingRequest(Context context, SWIGTYPE_p_sp_directions_manager manager, DirectionsRequestImpl request, DirectionsListener listener) {
            this.context = context;
            this.manager = manager;
            this.request = request;
            this.listener = listener;
        }

        private void execute() {
            // Execute request
            request.startCalculation(context, listener, manager);
        }
    }

    /**
     * Copy-on-write, so iteration works on a snapshot, and removing entries while looping in
     * cancelTask does not throw.
     */
    private Set<PendingRequest> pendingRequests;
    private SWIGTYPE_p_sp_directions_manager ctx = null;
    /**
     * Non-null while an update task is in flight; it is reset in executePendingRequests.
     */
    private RouteDatabaseUpdateTask task = null;
    private NativeLogger nativeLogger;

    /**
     * This is used via {@link DirectionServices}.
     */
    DirectionsApi() {
        pendingRequests = new CopyOnWriteArraySet<>();
        nativeLogger = new NativeLogger();
        // The manager is initialised with the cached routes.db path, the current time in
        // milliseconds and the native logger, so native directions messages go through
        // NativeLogger's listener.
        ctx = NativeDirections.sp_directions_manager_init(
                NativeDirections.sp_directions_manager_alloc(),
                FileServices.getFileCache().getFileByName("routes.db").getAbsolutePath(),
                System.currentTimeMillis(),
                nativeLogger.get());
    }

    private void add(File db) {
        int err = NativeDirections.sp_directions_manager_add_tile(ctx, db.getAbsolutePath());
        // A non-zero native error code is logged and otherwise ignored; parked requests still run
        // afterwards.
        if (err != 0) {
            Monitor.add("[ ERROR ]", "failed to update route database: " + Utils.toShortPath(db) + ", err: " + err);
        }
    }

    private void executePendingRequests() {
        if (!pendingRequests.isEmpty()) {
            Monitor.add("[ CACHE ]", "run pending directions requests: " + pendingRequests.size());

            for (PendingRequest request : pendingRequests) {
                request.execute();
            }

            pendingRequests.clear();
        }

        // Reset even when nothing was parked, so addRoute can start the next update.
        task = null;
    }

    /**
     * Internal method to add routes to database.
     *
     * @param database routeTileOrDatabase
     */
    public void addRoute(File database) {
        // While a task is in flight, further calls are ignored and their file is not queued.
        if (task == null) {
            task = new RouteDatabaseUpdateTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, database);
        }
    }

    void cancelTask(DirectionsRequestImpl request) {
        for (PendingRequest pendingRequest : pendingRequests) {
            // Matches by reference, so only the exact request object passed to
            // startCalculatingDirections is dropped.
            if (pendingRequest.request == request) {
                pendingRequests.remove(pendingRequest);
            }
        }
    }

    /**
     * Clear route tile cache.
     */
    public void clearRouteTileCache() {
        NativeDirections.sp_directions_manager_clear_tiles(ctx);
    }

    synchronized void destroy() {
        // A null nativeLogger marks the instance as destroyed, which makes a second call a no-op.
        if (nativeLogger != null) {
            if (task != null) {
                // A task already inside its locked block finishes before this method gets the
                // lock. A task still waiting for the lock afterwards sees ctx null and returns.
                task.cancel(true);
            }

            pendingRequests.clear();
            nativeLogger.delete();
            nativeLogger = null;

            NativeDirections.sp_directions_manager_free(ctx);
            ctx = null;
        }
    }

    /**     
     * Start calculating directions.
     *
     * <strong>
     * Several calculations can be started simultaneously. Cancel previous calculations (if not needed) to keep your app snappy.
     * </strong>
     *
     * @param context context
     * @param request request specification
     * @param listener listener for results
     * @return the started request
     */
    public DirectionsRequest startCalculatingDirections(Context context, final DirectionsRequest request, final DirectionsListener listener) {
        // Throws ClassCastException for a request that is not a DirectionsRequestImpl.
        final DirectionsRequestImpl requestImpl = (DirectionsRequestImpl) request;

        File routes = FileServices.getAllRoutesFile();
        // There are three cases. With fresh data the request is calculated now. If the data has
        // expired and an update is ready, the request is parked until the update task finishes. If
        // the data has expired and no update is ready, a download starts and the request is
        // calculated now on the current data.
        if (FileServices.getFileUpdater().isExpired(routes)) {
            if (FileServices.getFileUpdater().isUpdateAvailable(routes)) {
                pendingRequests.add(new PendingRequest(context, ctx, requestImpl, listener));
                FileServices.getFileUpdater().install(routes);
                addRoute(routes);
            } else {
                FileServices.getFileUpdater().downloadUpdate(routes);
                requestImpl.startCalculation(context, listener, ctx);
            }
        } else {
            requestImpl.startCalculation(context, listener, ctx);
        }
        return requestImpl;
    }

    void updateRouteDatabase() {
        File routes = FileServices.getAllRoutesFile();
        // Uses the same expiry check as startCalculatingDirections but has no request to park;
        // with no update ready, the route file is obtained through queryAllRoutes and then added.
        if (FileServices.getFileUpdater().isExpired(routes)) {
            if (FileServices.getFileUpdater().isUpdateAvailable(routes)) {
                FileServices.getFileUpdater().install(routes);
                addRoute(routes);
            } else {
                FileServices.queryAllRoutes(new QueryCallback<File>() {

                    @Override
                    public void onResult(Specification specification, File result) {
                        addRoute(result);
                    }
                });
            }
        } else {
            Monitor.d("route database already updated");
        }
    }
}
