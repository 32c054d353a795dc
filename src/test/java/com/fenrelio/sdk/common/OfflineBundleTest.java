package com.fenrelio.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaLoader;
import com.fenrelio.sdk.meta.MetaQuery;
import com.fenrelio.sdk.meta.MetaQueryResult;
import com.fenrelio.sdk.meta.MetaServices;
import com.fenrelio.sdk.storage.FileServices;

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
 * The client downloads the offline bundle at start and installs it, so its data is there
 * when the server is gone and at the next start; an uninstall request removes it, and a failed
 * download leaves the meta data to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineBundleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FenrelioClient client;

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        client = SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).downloadOfflineBundle(true).build());
        // started, and the install's last pass done (it switches the bundle on; tearDown switches it off)
        assertTrue(SdkTestSupport.await(() -> client.getStatus() == 5 && MetaServices.isOfflineBundleEnabled()));
        MapServer.start().stop();
    }

    @After
    public void tearDown() {
        client.stop();
        MetaServices.enableOfflineBundle(false);
    }

    @Test
    public void theBundlesDataIsThereWithoutTheServer() {
        List<MetaQueryResult> results = new ArrayList<>();
        MetaLoader.load(new MetaQuery.Builder(app, MetaQuery.DataType.BUILDINGS).build(), results::add);
        assertTrue(SdkTestSupport.await(() -> !results.isEmpty()));

        assertFalse(results.get(0).getErrorMessage(), results.get(0).hasError());
        List<String> titles = new ArrayList<>();
        for (MetaFeature feature : results.get(0).getMetaFeatures()) {
            titles.add(feature.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Main Building"));
        assertEquals(3, titles.size());
    }

    @Test
    public void theInstalledBundleIsReusedUntilAnUninstallRequest() {
        String buildingsUrl = SdkConfig.getDefault().getMetaDataUri() + "buildings";
        assertNotNull(FileServices.getFileCache().getEtag(buildingsUrl));

        // A new start with the bundle in place needs no server.
        client.stop();
        client = SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).downloadOfflineBundle(true).build());
        assertTrue(SdkTestSupport.await(() -> client.getStatus() == 5));

        client.stop();
        List<String> errors = new ArrayList<>();
        client.start(app, SdkTestSupport.defaultConfig(app).downloadOfflineBundle(true).uninstallOfflineBundle(true).build(),
                new SdkStartCallback() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onError(SdkLoadException error) {
                        errors.add(error.getErrorCode() + "/" + error.getReasonCode());
                    }
                });

        // The bundle is removed, files and cache entries, and the new download fails with the
        // server gone.
        assertTrue(SdkTestSupport.await(() -> !errors.isEmpty()));
        assertEquals("-102/0", errors.get(0));
        assertFalse(MetaServices.isOfflineBundleEnabled());
        assertFalse(FileServices.getBuildingsMetaFile().exists());
        assertNull(FileServices.getFileCache().getEtag(buildingsUrl));

        // After the failed download the meta data comes from the server again.
        MapServer.start();
        client.stop();
        client = SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        List<MetaQueryResult> results = new ArrayList<>();
        MetaLoader.load(new MetaQuery.Builder(app, MetaQuery.DataType.BUILDINGS).build(), results::add);
        assertTrue(SdkTestSupport.await(() -> !results.isEmpty()));
        assertEquals(3, results.get(0).getMetaFeatures().size());
        MapServer.start().stop();
    }
}
