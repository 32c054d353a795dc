package com.fenrelio.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The config description's sections reach the config with their types, and the region goes into
 * the services' host names.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

    private static final String URI = "http://sdk.eu.fenrelio.net:18082/";

    @Test
    public void readsEachSectionIntoTheConfig() throws Exception {
        JSONObject json = new JSONObject("{\"update\": false, \"services\": {"
                + "\"smartmap\": {\"default\": {\"mapDataURL\": \"" + URI + "mapdata/\", \"mapStylePath\": \"styles/indoor.json\","
                + "  \"routeDataURL\": \"" + URI + "routes/\", \"bluedot\": {\"gpsThreshold\": 25},"
                + "  \"viewLimits\": {\"maxZoom\": 19.5, \"minZoom\": 14, \"bounds\": {\"sw\": {\"lat\": 60.1, \"lng\": 24.7}, \"ne\": {\"lat\": 60.2, \"lng\": 24.9}}},"
                + "  \"viewProperties\": {\"bearing\": 12.5, \"pitch\": 30, \"buildingRef\": \"R001\", \"layerIndex\": 1,"
                + "    \"bounds\": {\"sw\": {\"lat\": 60.18, \"lng\": 24.82}, \"ne\": {\"lat\": 60.19, \"lng\": 24.83}}}}},"
                + "\"telemetry\": {\"default\": {\"telemetryURL\": \"" + URI + "telemetry/\", \"beacons\": \"known\", \"location\": \"all\", \"enabled\": false}},"
                + "\"metadata\": {\"default\": {\"metadataURL\": \"" + URI + "meta/v2/\"}},"
                + "\"offline\": {\"default\": {\"offlineDataURL\": \"" + URI + "offline/\"}},"
                + "\"live\": {\"default\": {\"liveURL\": \"" + URI + "live/\", \"enabled\": true}},"
                + "\"positioning\": {\"default\": {\"beaconsURL\": \"" + URI + "beacons/\", \"nddURL\": \"" + URI + "ndd/\", \"eidURL\": \"" + URI + "eid/\", \"gpsThresholdM\": 15, \"useCompass\": true}},"
                + "\"permissions\": {\"android\": {\"trigger\": \"on_sdk_start\"}},"
                + "\"background\": {\"android\": {\"test\": {\"instructions\": true, \"service\": false}}},"
                + "\"region\": \"sg\"}}");

        SdkConfig config = SdkConfig.fromJson(json, "test").apiKey("a.b.c").build();

        assertEquals("on_sdk_start", config.getPermissionCheckTrigger());
        assertEquals("known", config.getTelemetryBeacons());
        assertEquals("all", config.getTelemetryLocation());
        assertFalse(config.isTelemetryEnabled());
        assertTrue(config.isLiveEnabled());
        assertTrue(config.positioningUsesCompass());
        assertEquals(15, config.getPositioningGpsThreshold());
        assertEquals(19.5, config.getViewLimitMaxZoom(), 0);
        assertTrue(config.isTestBackgroundInstructions());
        // The region replaces the second label of the services' host names.
        assertEquals("http://sdk.sg.fenrelio.net:18082/meta/v2/", config.getMetaDataUri().toString());
        assertEquals("http://sdk.sg.fenrelio.net:18082/mapdata/styles/indoor.json", config.getMapStyleUri().toString());
    }

    @Test
    public void aConfigWithoutTheOptionalSectionsStillBuilds() throws Exception {
        JSONObject json = new JSONObject("{\"update\": false, \"services\": {"
                + "\"smartmap\": {\"default\": {\"mapDataURL\": \"" + URI + "mapdata/\", \"mapStylePath\": \"styles/indoor.json\","
                + "  \"routeDataURL\": \"" + URI + "routes/\"}},"
                + "\"metadata\": {\"default\": {\"metadataURL\": \"" + URI + "meta/v2/\"}},"
                + "\"positioning\": {\"default\": {\"beaconsURL\": \"" + URI + "beacons/\"}}}}");

        SdkConfig config = SdkConfig.fromJson(json, "test").apiKey("a.b.c").build();

        assertEquals(URI + "meta/v2/", config.getMetaDataUri().toString());
    }
}
