/*
 * Provides building lookup by position. On construction it registers one polygon geofence per
 * floor of each given building feature, on a pool thread, and stores the building ref as that
 * geofence's info. resolve asks the shared GeofenceProvider for the geofences containing a
 * location. It returns the info of the first one whose request id carries the floorfence prefix,
 * or "no-building" when none matches.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.directions.BuildingRefResolver;
import com.fenrelio.sdk.geofence.Geofence;
import com.fenrelio.sdk.geofence.GeofencingApi;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class BuildingLocator implements BuildingRefResolver
{
    /**
     * Runs registration off the calling thread. The locator is held weakly so a pending task
     * doesn't keep it reachable, and the work is skipped if the locator has been collected.
     */
    private static class RegisterTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<BuildingLocator> ref;
        private final List<MetaFeature> features;

        @Override
        protected Void doInBackground(Void... params) {
            BuildingLocator l = ref.get();
            if (l != null) {
                l.registerFloorfences(features);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        @Override
        protected void onCancelled() {
        }

        private RegisterTask(BuildingLocator l, List<MetaFeature> features) {
            ref = new WeakReference<>(l);
            this.features = features;
        }
    }

    private GeofencingApi geofencingApi;

    BuildingLocator(Context context, List<MetaFeature> features) {
        geofencingApi = GeofencingApi.getApi(context);
        // Registration is asynchronous, so a resolve call made before it finishes can return
        // "no-building" for a point inside a building.
        new RegisterTask(this, features).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void registerFloorfences(List<MetaFeature> features) {
        for (MetaFeature f : features) {
            for (MetaFeature floor : f.getFloors()) {
                // The request id is the prefix plus feature id and floor index; for example,
                // feature 7 floor 2 gives floorfence-tester-7-2. resolve relies on that prefix.
                addFloorGeofence(floor.getGeometryJson(), floor.getFloorIndex(), "floorfence-tester-" + f.getId() + "-" + floor.getFloorIndex(), f.getBuildingRef());
            }
        }
        Monitor.add("[  GEO  ]", "registered " + geofencingApi.getGeofences().size() + " Floorfences");
    }

    private void addFloorGeofence(JSONObject geometry, int floorIndex, String requestId, String info) {
        // Floors without geometry are skipped. A JSON or state error while building one geofence
        // is logged, and only that floor is lost.
        if (geometry != null) {
            try {
                GeofenceProvider.getInstance().handleGeofence(new Geofence.Builder()
                        .addPolygon(geometry)
                        .setInfo(info)
                        .setLevelIndex(floorIndex)
                        .setRequestId(requestId)
                        .build());
            } catch (JSONException je) {
                Monitor.e(je);
            } catch (IllegalStateException ise) {
                Monitor.e(ise);
            }
        }
    }

    @Override
    public String resolve(Location location) {
        List<Geofence> floors = GeofenceProvider.getInstance().findGeofences(location);
        for (Geofence g : floors) {
            if (g.getRequestId().startsWith("floorfence-tester-")) {
                return g.getInfo();
            }
        }
        return "no-building";
    }
}
