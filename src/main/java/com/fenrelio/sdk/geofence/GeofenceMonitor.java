/*
 * Background daemon thread that owns two native contexts, one for coordinate geofences and one for
 * beacon fences, each stored in its own file in the cache. Location updates hand the newest fix to
 * run() through pendingLocation; run() evaluates it natively and turns entry, exit and dwell
 * results into events. A main-looper task drains beacon transitions every second in the same way.
 * Every native call takes evaluationLock, the geofences list mirrors what was registered, and all
 * listener callbacks are posted to the main thread.
 */
package com.fenrelio.sdk.geofence;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeBeaconfencing;
import com.fenrelio.sdk.internal.jni.NativeBeaconfencingConstants;
import com.fenrelio.sdk.internal.jni.NativeGeofencing;
import com.fenrelio.sdk.internal.jni.NativeGeofencingConstants;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_beaconfence_ctx;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_geofence_ctx;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationRequest;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

final class GeofenceMonitor extends Thread {

    static {
        // Loads the JNI library before the constructor makes any Native* call.
        System.loadLibrary("fenrelio-jni");
    }

    /**
     * Copy-on-write, so dispatch can iterate while other threads add or remove listeners; going
     * from empty to non-empty starts location updates, and removing the last one stops them.
     */
    private final Set<GeofenceListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guards pendingLocation and is the monitor that the run loop waits on.
     */
    private final Object locationLock = new Object();
    /**
     * Serialises all access to both native contexts; the begin, next and end calls keep cursor
     * state in the context, so those sequences must not interleave.
     */
    private final Object evaluationLock = new Object();

    private LocationListener locationListener;
    /**
     * Holds only the latest fix: a newer update overwrites one that run() has not yet taken, so
     * intermediate locations are dropped.
     */
    private Location pendingLocation = null;

    /**
     * Java-side record of registered fences, used to filter native results by requested
     * transitions and to look up beacon fences by identifier.
     */
    private final CopyOnWriteArrayList<Geofence> geofences = new CopyOnWriteArrayList<>();

    /**
     * Main-thread handler; listener callbacks and the one-second beacon tick both run on the main
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Listener registrations made before configure has created locationListener; set back to null
     * once replayed.
     */
    private List<Runnable> pendingActions = null;

    private final SWIGTYPE_p_sp_geofence_ctx geofenceContext;
    private final SWIGTYPE_p_sp_beaconfence_ctx beaconContext;

    /**
     * Reposts itself after each tick, giving a beacon poll about once a second after start() posts
     * it the first time.
     */
    private Runnable periodicTask = null;

    GeofenceMonitor(Context context, String apiKey) {
        setDaemon(true);
        setName("Geofence monitoring");
        // The geofence context is initialised with and later given millisecond times, while the
        // beacon context below uses seconds (currentTimeMillis / 1000), and every later call keeps
        // the same unit for each context.
        geofenceContext = NativeGeofencing.sp_geofence_alloc();
        final File geofenceStorage = FileServices.getFileCache().getFileByName("geofences.db");
        NativeGeofencing.sp_geofence_init(geofenceContext, geofenceStorage.getAbsolutePath(), System.currentTimeMillis(), new NativeLogger().get());

        beaconContext = NativeBeaconfencing.sp_beaconfence_alloc();
        final File beaconfenceStorage = FileServices.getFileCache().getFileByName("beaconfence.db");
        NativeBeaconfencing.sp_beaconfence_init(beaconContext, beaconfenceStorage.getAbsolutePath(), System.currentTimeMillis() / 1000, new NativeLogger().get());
        // Assigned after both contexts exist; the lambda reads the field itself when reposting.
        this.periodicTask = () -> {
            tick();
            handler.postDelayed(this.periodicTask, 1000);
        };
    }

    private void dispatchEvents(List<GeofencingEvent> events) {
        // A null list means there are no results; each event goes to each listener as a separate
        // main-thread post.
        if (events != null) {
            for (GeofencingEvent event : events) {
                for (GeofenceListener listener : listeners) {
                    notifyListener(listener, event);
                }
            }
        }
    }

    /**
     * Drains pending beacon transitions at the current second. The list is created on the first
     * native result even if no event passes the filter, so callers can get an empty but non-null
     * list.
     */
    private List<GeofencingEvent> collectBeaconEvents() {
        synchronized (evaluationLock) {
            NativeBeaconfencing.sp_beaconfence_iter_begin(beaconContext, System.currentTimeMillis() / 1000);
            List<GeofencingEvent> events = null;
            while (NativeBeaconfencing.sp_beaconfence_iter_next_result(beaconContext) == 0) {
                String beaconfence = NativeBeaconfencing.sp_beaconfence_iter_read_identifier(beaconContext);
                int result = NativeBeaconfencing.sp_beaconfence_iter_read_transition(beaconContext);
                if (events == null) {
                    events = new ArrayList<>();
                }

                // Native results for beacons without a matching BeaconGeofence in geofences are
                // skipped.
                Geofence geofence = findGeofence(beaconfence);

                if (geofence != null) {
                    // Example: a native entry result maps to 4; a fence with bits 5 (4 and 1)
                    // keeps it, while a fence with bits 1 alone drops it.
                    final int type = GeofenceMonitor.toGeofenceTransition(result);
                    if (GeofenceMonitor.matchesTransition(geofence, type)) {
                        events.add(GeofencingEvent.create(geofence, type, beaconfence));
                    }
                }
            }

            // Closes the iterator before the next native call, then weakens stored measurements at
            // the current second, once per tick.
            NativeBeaconfencing.sp_beaconfence_iter_end(beaconContext);
            NativeBeaconfencing.sp_beaconfence_weaken_measurements(beaconContext, System.currentTimeMillis() / 1000);
            return events;
        }
    }

    void configure(SdkConfig config) {
        // Creates the listener that feeds onLocationUpdate through the provider's wrapper, then
        // replays registrations queued by addListener, which depend on this listener to start
        // location updates.
        locationListener = GeofenceProvider.getInstance().wrapListener(this::onLocationUpdate);

        if (pendingActions != null && !pendingActions.isEmpty()) {
            for (Runnable action : pendingActions) {
                action.run();
            }
            pendingActions = null;
        }
    }

    void removeListener(GeofenceListener listener) {
        listeners.remove(listener);
        // Runs after every removal, so removing an unknown listener while the set is already empty
        // also calls stopLocationUpdates.
        if (listeners.isEmpty()) {
            stopLocationUpdates();
        }
    }

    /**
     * Clears only the Java-side listener and fence lists; the native contexts are not touched.
     */
    void reset() {
        listeners.clear();
        geofences.clear();
    }

    void startLocationUpdates() {
        LocationRequest request = LocationRequest.create();
        LocationServices.getLocationProvider().requestLocationUpdates(request, locationListener);
    }

    void removeAllGeofences() {
        listeners.clear();
        // CopyOnWriteArrayList iterators read a snapshot, so removeGeofence can edit geofences
        // during this loop; each fence is removed natively by id before the final clear.
        for (Geofence geofence : geofences) {
            removeGeofence(geofence.getRequestId());
        }
        geofences.clear();
    }

    public void run() {
        // Consumer loop: waits until onLocationUpdate publishes a fix, then takes it and clears
        // the slot while holding locationLock, and evaluates outside that lock so new fixes can
        // arrive in the meantime. An InterruptedException from wait jumps back to the loop check.
        while (!interrupted()) {
            Location location;
            synchronized (locationLock) {
                try {
                    while (pendingLocation == null) {
                        locationLock.wait();
                    }
                    location = pendingLocation;
                    pendingLocation = null;
                } catch (InterruptedException ignored) {
                    continue;
                }
            }
            // Stores an encoded coordinate blob for the location when the provider has none yet,
            // before evaluation converts the location with toCoordinates.
            if (GeofenceProvider.getInstance().getLocationData(location).length == 0) {
                GeofenceProvider.getInstance().saveLocationData(location, GeofenceProvider.getInstance().encodeCoordinates(location.getLatitude(), location.getLongitude()));
            }
            List<GeofencingEvent> events = evaluateLocation(location);

            if (events != null) {
                dispatchEvents(events);
            }
        }
    }

    /**
     * Starts the thread, then schedules the first beacon tick one second later on the main looper.
     */
    public void start() {
        super.start();
        this.handler.postDelayed(periodicTask, 1000);
    }

    /**
     * Each callback runs on the main thread; an exception thrown by one listener is printed and
     * does not stop delivery of other events.
     */
    private void notifyListener(GeofenceListener listener, GeofencingEvent event) {
        handler.post(() -> {
            try {
                listener.onGeofencingEvent(event);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Called from the location provider's callback; replaces any fix not yet taken and wakes
     * run().
     */
    void onLocationUpdate(Location location) {
        synchronized (locationLock) {
            this.pendingLocation = location;
            locationLock.notifyAll();
        }
    }

    /**
     * Feeds one fix to the native engine and groups the matching results into at most three
     * events, in the order entry, exit, dwell. Each event carries the location, a GeofenceResult
     * array and a transition code. Returns null when nothing matched.
     */
    private List<GeofencingEvent> evaluateLocation(Location location) {
        List<GeofencingEvent> events = null;

        List<GeofenceResult> entryEvents = null;
        List<GeofenceResult> exitEvents = null;
        List<GeofenceResult> dwellEvents = null;

        synchronized (evaluationLock) {
            final int floor = location.getFloorIndex();
            final long timestamp = System.currentTimeMillis();
            double[] coordinates = GeofenceProvider.getInstance().toCoordinates(location);
            // The timestamp is in milliseconds, and the coordinates come from the provider's
            // toCoordinates rather than straight from the Location's latitude and longitude.
            NativeGeofencing.sp_geofence_evaluation_begin(geofenceContext, timestamp, coordinates[0], coordinates[1], location.getAccuracy(), floor);

            while (NativeGeofencing.sp_geofence_evaluation_next_result(geofenceContext) == 0) {
                final String identifier = NativeGeofencing.sp_geofence_evaluation_result_get_identifier(geofenceContext);
                final String info = NativeGeofencing.sp_geofence_evaluation_result_get_info(geofenceContext);
                final int transitions = NativeGeofencing.sp_geofence_evaluation_result_get_transition(geofenceContext);

                GeofenceResult matchingGeofence = new GeofenceResult(identifier, info, transitions);
                for (Geofence geofence : geofences) {
                    // A result is kept only when a fence in geofences has the same id and
                    // transition bits that overlap the result's transition value; transition
                    // values other than the three checked below are dropped.
                    if ((geofence.getRequestId().equals(identifier)) && ((geofence.getTransitionTypes() & matchingGeofence.getTransitionTypes()) != 0)) {
                        if (transitions == NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_DWELLED_IN) {
                            if (dwellEvents == null) {
                                dwellEvents = new ArrayList<>();
                            }
                            dwellEvents.add(matchingGeofence);
                        } else if (transitions == NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_ENTRY) {
                            if (entryEvents == null) {
                                entryEvents = new ArrayList<>();
                            }
                            entryEvents.add(matchingGeofence);
                        } else if (transitions == NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_EXIT) {
                            if (exitEvents == null) {
                                exitEvents = new ArrayList<>();
                            }
                            exitEvents.add(matchingGeofence);
                        }
                    }
                }
            }
            // Reached before evaluationLock is released, so the next native call on this context
            // never finds an open evaluation.
            NativeGeofencing.sp_geofence_evaluation_end(geofenceContext);
        }
        // Results are grouped by kind, so one GeofencingEvent carries every fence that crossed the
        // same way at this fix.
        if (entryEvents != null || exitEvents != null || dwellEvents != null) {
            events = new ArrayList<>();
            if (entryEvents != null) {
                Intent intent = new Intent();
                Parcelable[] geofences = new Parcelable[entryEvents.size()];
                for (int i = 0; i < entryEvents.size(); i++) {
                    geofences[i] = entryEvents.get(i);
                }
                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", geofences);
                // Entry is reported as 4 here; the exit and dwell groups below use 1 and 8, the
                // same public bits the add methods translate into native constants.
                intent.putExtra("com.fenrelio.geofencingevent.geofenceTransition", 4);
                events.add(GeofencingEvent.fromIntent(intent));
            }
            if (exitEvents != null) {
                Intent intent = new Intent();
                Parcelable[] geofences = new Parcelable[exitEvents.size()];
                for (int i = 0; i < exitEvents.size(); i++) {
                    geofences[i] = exitEvents.get(i);
                }
                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", geofences);
                intent.putExtra("com.fenrelio.geofencingevent.geofenceTransition", 1);
                events.add(GeofencingEvent.fromIntent(intent));
            }
            if (dwellEvents != null) {
                Intent intent = new Intent();
                Parcelable[] geofences = new Parcelable[dwellEvents.size()];
                for (int i = 0; i < dwellEvents.size(); i++) {
                    geofences[i] = dwellEvents.get(i);
                }
                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", geofences);
                intent.putExtra("com.fenrelio.geofencingevent.geofenceTransition", 8);
                events.add(GeofencingEvent.fromIntent(intent));
            }
        }
        return events;
    }

    void stopLocationUpdates() {
        LocationServices.getLocationProvider().removeLocationUpdates(locationListener);
    }

    void removeGeofence(String requestId) {
        // Native removal and Java list removal happen under one lock, so an evaluation never sees
        // the two out of step.
        synchronized (evaluationLock) {
            NativeGeofencing.sp_geofence_remove(geofenceContext, requestId);
            removeGeofenceEntry(requestId);
        }
    }

    /**
     * Does the same as removeGeofence for each id, but holds the lock once, so no evaluation runs
     * between the removals.
     */
    void removeGeofences(List<String> requestIds) {
        synchronized (evaluationLock) {
            for (String requestId : requestIds) {
                NativeGeofencing.sp_geofence_remove(geofenceContext, requestId);
                removeGeofenceEntry(requestId);
            }
        }
    }

    /**
     * Runs on the main thread every second; beacon transition events use the same listener
     * dispatch as location events.
     */
    private void tick() {
        List<GeofencingEvent> events = collectBeaconEvents();
        if (events != null) {
            dispatchEvents(events);
        }

    }

    private void removeGeofenceEntry(String requestId) {
        // Iterates over a copy and removes every entry whose id compares equal to requestId.
        List<Geofence> copy = new ArrayList<>(geofences);
        for (Geofence geofence : copy) {
            if (geofence.getRequestId().compareTo(requestId) == 0) {
                geofences.remove(geofence);
            }
        }
    }

    /**
     * Example: fence bits 12 (enter and dwell) with type 1 give 0, so an exit is not reported.
     */
    static boolean matchesTransition(Geofence geofence, int type) {
        return (geofence.getTransitionTypes() & type) != 0;
    }

    /**
     * Any native beacon result other than entry is reported as exit.
     */
    static int toGeofenceTransition(int result) {
        // 4 = enter, 1 = exit
        if (result == NativeBeaconfencingConstants.SP_BEACONFENCE_TRANSITION_ENTRY) {
            return 4;
        }

        return 1;
    }

    void addListener(GeofenceListener listener) {
        // Before configure, locationListener is null; the registration is queued and later
        // replayed, because the first registration starts location updates with that listener.
        if (locationListener == null) {
            if (pendingActions == null) {
                pendingActions = new ArrayList<>();
            }
            pendingActions.add(() -> registerListener(listener));
        } else {
            registerListener(listener);
        }
    }

    private void addPolygonalGeofence(PolygonGeofence geofence, long timestamp) {
        int transitionTypes = 0;
        // Example: types 5 (enter and exit) yields the native ENTRY and EXIT constants with no
        // dwell bit.
        int types = geofence.getTransitionTypes();
        // 4 = enter, 1 = exit, 8 = dwell
        transitionTypes |= ((types & 4) != 0) ? NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_ENTRY : 0;
        transitionTypes |= ((types & 1) != 0) ? NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_EXIT : 0;
        transitionTypes |= ((types & 8) != 0) ? NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_DWELLED_IN : 0;

        // 0 and negative expirations pass to the native engine as 0 and -1; a positive one becomes
        // an absolute millisecond time, for example 60000 at timestamp T gives T + 60000.
        long expiry;
        if (geofence.getExpiration() == 0) {
            expiry = 0;
        } else if (geofence.getExpiration() < 0) {
            expiry = -1;
        } else {
            expiry = timestamp + geofence.getExpiration();
        }
        // Polygon registration is a sequence of calls: begin, each exterior ring, each hole, then
        // complete, all made while the caller holds evaluationLock.
        NativeGeofencing.sp_geofence_add_polygonal_begin(geofenceContext, geofence.getRequestId(), transitionTypes, geofence.getLoiterDelay(), 0, expiry, geofence.getInfo());
        for (double[][] external : geofence.getExteriors()) {
            // Flattens a ring of two-element points into an interleaved array: points {a,b} and
            // {c,d} become {a,b,c,d}, and the native call also receives the point count.
            double[] coordinates = new double[external.length * 2];
            for (int i = 0; i < external.length; i++) {
                coordinates[i * 2] = external[i][0];
                coordinates[i * 2 + 1] = external[i][1];
            }

            NativeGeofencing.sp_geofence_add_polygonal_add_exterior(geofenceContext, coordinates, external.length, geofence.getFloorIndex());
        }
        for (double[][] internal : geofence.getHoles()) {
            // Holes are flattened the same way as exterior rings and are added after all of them.
            double[] coordinates = new double[internal.length * 2];
            for (int i = 0; i < internal.length; i++) {
                coordinates[i * 2] = internal[i][0];
                coordinates[i * 2 + 1] = internal[i][1];
            }

            NativeGeofencing.sp_geofence_add_polygonal_add_hole(geofenceContext, coordinates, internal.length, geofence.getFloorIndex());
        }
        NativeGeofencing.sp_geofence_add_polygonal_complete(geofenceContext);
    }

    private void addCircularGeofence(CircularGeofence geofence, long timestamp) {
        int transitionTypes = 0;
        int types = geofence.getTransitionTypes();
        // 4 = enter, 1 = exit, 8 = dwell
        transitionTypes |= ((types & 4) != 0) ? NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_ENTRY : 0;
        transitionTypes |= ((types & 1) != 0) ? NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_EXIT : 0;
        transitionTypes |= ((types & 8) != 0) ? NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_DWELLED_IN : 0;

        long expiry;
        if (geofence.getExpiration() == 0) {
            expiry = 0;
        } else if (geofence.getExpiration() < 0) {
            expiry = -1;
        } else {
            expiry = timestamp + geofence.getExpiration();
        }
        // Uses the same transition and expiry translation as the polygon path, but registers in a
        // single native call.
        NativeGeofencing.sp_geofence_add_circular(geofenceContext, geofence.getRequestId(), transitionTypes, geofence.getLatitude(), geofence.getLongitude(),
                geofence.getRadius(), geofence.getFloorIndex(), geofence.getLoiterDelay(), 0, expiry, geofence.getInfo());
    }

    private void addBeaconGeofence(BeaconGeofence geofence, long timestamp) {
        // A non-zero native result is only logged through Monitor; no exception reaches the
        // caller.
        if (NativeBeaconfencing.sp_beaconfence_add(beaconContext, geofence.getBeaconIdentifier(), geofence.getRssi1m(), geofence.getRadius(),
                geofence.getLoiteringDelaySeconds(), geofence.getDurationSeconds(), geofence.getInfo()) != 0) {

            Monitor.add("[ ERROR ]", "failed to add Beaconfence: " + geofence);
        }
    }

    private Geofence findGeofence(String beaconfence) {
        // Linear scan that returns the first BeaconGeofence whose identifier compares equal, or
        // null.
        for (Geofence geofence : geofences) {
            if ((geofence instanceof BeaconGeofence) && ((BeaconGeofence) geofence).getBeaconIdentifier().compareTo(beaconfence) == 0) {
                return geofence;
            }
        }

        return null;
    }

    void addGeofences(List<Geofence> geofenceList) {
        // Holds the lock across the whole batch; each addGeofence call takes the same monitor
        // again, which Java's reentrant locks permit.
        synchronized (evaluationLock) {
            for (Geofence geofence : geofenceList) {
                addGeofence(geofence);
            }
        }
    }

    private void registerListener(GeofenceListener listener) {
        // Location updates start only when the first listener arrives; later listeners just join
        // the set.
        boolean empty = listeners.isEmpty();
        listeners.add(listener);
        if (empty) {
            startLocationUpdates();
        }
    }

    /**
     * Ids already known to containsGeofence are ignored without error. Circular and polygonal
     * fences are given millisecond times and beacon fences seconds; any other Geofence
     * implementation throws IllegalArgumentException.
     */
    void addGeofence(Geofence geofence) {
        synchronized (evaluationLock) {
            final String identifier = geofence.getRequestId();
            if (!containsGeofence(identifier)) {
                final long timestamp = System.currentTimeMillis();
                if (geofence instanceof CircularGeofence) {
                    addCircularGeofence((CircularGeofence) geofence, timestamp);
                    geofences.add(geofence);
                } else if (geofence instanceof PolygonGeofence) {
                    addPolygonalGeofence((PolygonGeofence) geofence, timestamp);
                    geofences.add(geofence);
                } else if (geofence instanceof BeaconGeofence) {
                    addBeaconGeofence((BeaconGeofence) geofence, timestamp / 1000);
                    geofences.add(geofence);
                } else {
                    throw new IllegalArgumentException("Geofence not created by Acme Geofence.Builder");
                }
            }
        }
    }

    /**
     * Lists natively registered coordinate fences as GeofenceResult, then, if the counts differ,
     * appends Java-side fences whose id the native list lacks. Example: native holds A and B, Java
     * holds A, B and beacon C; the counts are 2 and 3, so C is appended.
     */
    List<Geofence> getGeofences() {
        LinkedList<Geofence> result = new LinkedList<>();
        synchronized (evaluationLock) {
            NativeGeofencing.sp_geofence_iter_start(geofenceContext);
            while (NativeGeofencing.sp_geofence_iter_next(geofenceContext) == 0) {
                result.add(new GeofenceResult(
                        NativeGeofencing.sp_geofence_iter_get_identifier(geofenceContext),
                        NativeGeofencing.sp_geofence_iter_get_info(geofenceContext),
                        NativeGeofencing.sp_geofence_iter_get_transitions(geofenceContext)
                ));
            }
            NativeGeofencing.sp_geofence_iter_end(geofenceContext);
            if (result.size() != geofences.size()) {
                List<Geofence> copy = new ArrayList<>();
                for (Geofence geofence : geofences) {
                    boolean exists = false;
                    for (Geofence inner : result) {
                        if (geofence.getRequestId().compareTo(inner.getRequestId()) == 0) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        copy.add(geofence);
                    }
                }
                result.addAll(copy);
            }
        }
        return result;
    }

    /**
     * Lists, as GeofenceResult, the fences the native iterator returns for this fix; it neither
     * computes transitions nor raises events.
     */
    List<Geofence> hitTest(Location location) {
        LinkedList<Geofence> result = new LinkedList<>();
        synchronized (evaluationLock) {
            if (GeofenceProvider.getInstance().getLocationData(location).length == 0) {
                GeofenceProvider.getInstance().saveLocationData(location, GeofenceProvider.getInstance().encodeCoordinates(location.getLatitude(), location.getLongitude()));
            }
            double[] coordinates = GeofenceProvider.getInstance().toCoordinates(location);
            NativeGeofencing.sp_geofence_iter_start_with_location(geofenceContext, coordinates[0], coordinates[1], location.getAccuracy(), location.getFloorIndex());
            while (NativeGeofencing.sp_geofence_iter_next(geofenceContext) == 0) {
                result.add(new GeofenceResult(
                        NativeGeofencing.sp_geofence_iter_get_identifier(geofenceContext),
                        NativeGeofencing.sp_geofence_iter_get_info(geofenceContext),
                        NativeGeofencing.sp_geofence_iter_get_transitions(geofenceContext)
                ));
            }
            NativeGeofencing.sp_geofence_iter_end(geofenceContext);
            return result;
        }
    }

    /**
     * Stores one RSSI reading at the current second, where collectBeaconEvents reads it on the
     * next tick.
     */
    void recordMeasurement(String beaconfence, int rssi) {
        synchronized (evaluationLock) {
            NativeBeaconfencing.sp_beaconfence_measurement(beaconContext, beaconfence, rssi, System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Checks against getGeofences, so both native-registered and Java-only entries count, and each
     * call runs a full native iteration.
     */
    boolean containsGeofence(String requestId) {
        for (Geofence geofence : getGeofences()) {
            if (geofence.getRequestId().compareTo(requestId) == 0) {
                return true;
            }
        }
        return false;
    }
}
