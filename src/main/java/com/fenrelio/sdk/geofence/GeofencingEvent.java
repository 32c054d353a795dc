package com.fenrelio.sdk.geofence;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Built either by create or from a broadcast Intent. errorCode -1 means no error.
 */
public class GeofencingEvent {
    private int geofenceTransition;

    private Location location;

    private List<Geofence> triggeringGeofences;

    private int errorCode;

    private String debugData = null;

    /**
     * Holds exactly one triggering fence. location stays null, so getTriggeringLocation has
     * nothing to return for such events.
     */
    public static GeofencingEvent create(Geofence triggered,
                                         int transition,
                                         String debugData) {

        GeofencingEvent instance = new GeofencingEvent();
        instance.geofenceTransition = transition;
        instance.triggeringGeofences = new ArrayList<>();
        instance.triggeringGeofences.add(triggered);
        instance.errorCode = -1;
        instance.debugData = debugData;
        return instance;
    }

    /**
     * A null intent gives null. Missing extras fall back to errorCode -1 (no error), transition 0
     * (no flag set) and an empty fence list.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        GeofencingEvent instance = new GeofencingEvent();
        instance.errorCode = intent.getIntExtra("com.fenrelio.geofencingevent.errorCode", -1);
        instance.geofenceTransition = intent.getIntExtra("com.fenrelio.geofencingevent.geofenceTransition", 0);
        instance.location = intent.getParcelableExtra("com.fenrelio.geofencingevent.coordinate");
        instance.triggeringGeofences = new ArrayList<>();
        instance.debugData = "";

        if (intent.getExtras() != null && intent.getExtras().containsKey("com.fenrelio.geofencingevent.geofences")) {
            Parcelable[] geofenceArray = intent.getExtras().getParcelableArray("com.fenrelio.geofencingevent.geofences");
            for (Parcelable r : geofenceArray) {
                // Each element is written into a temporary Parcel and read back through
                // GeofenceResult.CREATOR, so the list holds GeofenceResult objects
                // whatever class the array held. setDataPosition(0) rewinds the parcel so reading
                // starts at the first written byte.
                Parcel tmp = Parcel.obtain();
                r.writeToParcel(tmp, 0);
                tmp.setDataPosition(0);
                GeofenceResult g = GeofenceResult.CREATOR.createFromParcel(tmp);
                tmp.recycle();
                instance.triggeringGeofences.add(g);
            }
        }
        return instance;
    }

    /**
     * Additional developer-originated debugging data.
     */
    public String getDebugData() {
        return debugData;
    }

    /**
     * Error code returned by the service.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The transition type that was triggered.
     * {@link Geofence#GEOFENCE_TRANSITION_DWELL},
     * {@link Geofence#GEOFENCE_TRANSITION_ENTER}
     * ja {@link Geofence#GEOFENCE_TRANSITION_EXIT}
     */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    /**
     * The list of triggered geofences.
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    /**
     * The location that triggered the callback. This is the location
     * used by the geofence engine when checking it against the
     * registered geofences and my not be identical to the one
     * used by the parent application regardless of same name.
     */
    public Location getTriggeringLocation() {
        if (!TokenGuard.isTokenValid()) {
            return location;
        } else {
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }

    /**
     * @return true for error cases, false for normal execution.
     */
    public boolean hasError() {
        // -1 is the no-error value that create sets and that fromIntent uses when the extra is
        // missing.
        return errorCode != -1;
    }

    /**
     * @return String representation of the object.
     */
    public String toString() {
        return Utils.toString(this,
                "transition=" + geofenceTransition,
                TextUtils.join(", ", triggeringGeofences));
    }

}
