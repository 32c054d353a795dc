package com.fenrelio.sdk.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapServer;

/**
 * Buildings and points of interest from the meta data server, as the app loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    private MetaQueryResult load(MetaQuery query) {
        List<MetaQueryResult> results = new ArrayList<>();
        MetaLoader.load(query, results::add);
        assertTrue(SdkTestSupport.await(() -> !results.isEmpty()));
        return results.get(0);
    }

    @Test
    public void loadsTheBuildingsWithTheirFloors() {
        MetaQueryResult result = load(new MetaQuery.Builder(app, MetaQuery.DataType.BUILDINGS).build());

        assertFalse(result.getErrorMessage(), result.hasError());
        MetaFeature main = null;
        for (MetaFeature feature : result.getMetaFeatures()) {
            if ("R001".equals(feature.getBuildingRef())) {
                main = feature;
            }
        }
        assertEquals("Main Building", main.getTitle());
        assertEquals(3, main.getFloorIndexList().length);
    }

    @Test
    public void loadsThePointsOfOneBuilding() {
        MetaQueryResult result = load(new MetaQuery.Builder(app, MetaQuery.DataType.POINTS_OF_INTEREST)
                .building("R001").build());

        assertFalse(result.getErrorMessage(), result.hasError());
        List<String> refs = new ArrayList<>();
        for (MetaFeature feature : result.getMetaFeatures()) {
            assertEquals("R001", feature.getBuildingRef());
            refs.add(feature.getLocalRef());
        }
        assertTrue(refs.toString(), refs.contains("U101"));
        assertFalse(refs.contains("L110"));
    }
}
