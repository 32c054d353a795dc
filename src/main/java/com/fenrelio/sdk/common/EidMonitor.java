/*
 * Produces a health-check line reporting whether the EID mappings are set for each building in the
 * metadata. The first describe call loads the building list through MetaLoader, and later calls
 * ask the location source to check each building. Each callback records one answer in a per-round
 * map, and once the map holds as many answers as there are buildings it is formatted into status.
 * describe and toString return status as it stands at call time, so a call can show the result of
 * an earlier round.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.location.BaseLocationSource;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaLoader;
import com.fenrelio.sdk.meta.MetaQuery;
import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Reports the current EID status of each building.
 */
final class EidMonitor implements HealthCheckRegistry.Reportable
{
    private Context context;
    private LinkedList<String> buildingRefs = new LinkedList<>();
    private String status = "";

    public EidMonitor(Context context)
    {
        // Stores the application context rather than the one passed in, so a long-lived registry
        // entry does not keep a shorter-lived context alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public String describe()
    {
        // An empty list means the load has not succeeded yet or found no buildings, so each call
        // retries the load.
        if (buildingRefs.isEmpty()) {
            loadBuildings();
        }
        else {
            checkBuildings();
        }
        return Utils.toString("EidMonitor", this, status);
    }

    @Override
    public String toString()
    {
        return "m@" + Integer.toHexString(hashCode()) + status;
    }

    private void checkBuildings()
    {
        // A fresh map for each round keeps answers from earlier rounds from counting toward the
        // current one.
        final HashMap<String, Boolean> results = new HashMap<>();
        for (final String ref : buildingRefs) {
            LocationModuleProvider.getInstance().getLocationSource().checkEidMappings(
                    ref,
                    System.currentTimeMillis(),
                    new BaseLocationSource()
                    {
                        @Override
                        public void onEidChecked(boolean isEidSet)
                        {
                            results.put(ref, isEidSet);
                            if (results.size() == buildingRefs.size()) {
                                updateStatus(results);
                            }
                        }
                    }
                );
        }
    }

    private void loadBuildings()
    {
        MetaLoader.load(new MetaQuery.Builder(context, MetaQuery.DataType.BUILDINGS).build(), result -> {
            if (!result.hasError()) {
                buildingRefs.clear();
                for (MetaFeature feature : result.getMetaFeatures()) {
                    buildingRefs.add(feature.getBuildingRef());
                }
                checkBuildings();
            }
            else {
                Monitor.e("failed to init EidMonitor: " + result.getErrorMessage());
            }
        });
    }

    /**
     * Example: answers {b1=true, b2=false} give " [b1=true, b2=false]"; the order follows HashMap
     * iteration, not the building list.
     */
    private void updateStatus(HashMap<String, Boolean> results)
    {
        StringBuilder str = new StringBuilder();
        str.append(" [");

        int i = 0;
        for (Map.Entry<String, Boolean> entry : results.entrySet()) {
            str.append(entry.getKey());
            str.append("=");
            str.append(entry.getValue());
            if (++i < results.size()) {
                str.append(", ");
            }
        }

        str.append("]");
        status = str.toString();
    }
}
