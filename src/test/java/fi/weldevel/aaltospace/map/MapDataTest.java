package fi.weldevel.aaltospace.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.meta.MetaFeature;

import fi.weldevel.aaltospace.utils.FeatureProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.map.MapServer;

/**
 * The map's data: the app's FeatureProvider loads buildings and points from the meta data address
 * the app sets (https://meta2.eu.fenrelio.net/meta/v2/, answered by the map server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    @Test
    public void pointsAndFloorNamesComeFromTheAppsMetaAddress() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app)
                .metaDataUri(Uri.parse("https://meta2.eu.fenrelio.net/meta/v2/")).build());
        FeatureProvider provider = new FeatureProvider(app);
        List<MetaFeature> points = new ArrayList<>();
        provider.getAllFeatures(points::addAll);
        assertTrue(SdkTestSupport.await(() -> !points.isEmpty()));

        MetaFeature u201 = null;
        for (MetaFeature p : points) {
            if ("U201".equals(p.getLocalRef())) {
                u201 = p;
            }
        }
        assertEquals("Meeting Room U201", u201.getTitle());
        assertEquals("2", provider.findFloorName(u201));
        assertEquals(3, provider.getBuildingFeatures().size());
    }
}
