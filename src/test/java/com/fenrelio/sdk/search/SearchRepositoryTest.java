package com.fenrelio.sdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.domain.entities.Item;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaItemFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The feature search the app uses: text search over meta features, with tags translated
 * to keywords for a locale.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRepositoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Repository<Item> repository;

    @Before
    public void setUp() {
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app).build());
        repository = SearchManager.createRepository(app);
        repository.add(MetaItemFactory.from(Arrays.asList(
                poi("p1", "Cafe Aalto", "cafe"),
                poi("p2", "Lecture hall A1", "meeting_room"),
                poi("p3", "Restroom", "toilet"))));
    }

    @After
    public void stop() {
        FenrelioClient.getInstance().stop();
    }

    private static MetaFeature poi(String id, String title, String tag) {
        return new MetaFeature.Builder()
                .id(id)
                .localRef(id)
                .title(title)
                .building("B1")
                .floor(0)
                .latitude(60.1868)
                .longitude(24.8284)
                .tags(new ArrayList<>(Arrays.asList(tag)))
                .build();
    }

    private List<String> search(Specification query) {
        List<String> titles = new ArrayList<>();
        boolean[] done = {false};
        repository.query(query, new QueryCallback<Item>() {
            @Override
            public void onResult(Specification specification, List<Item> results) {
                for (Item item : results) {
                    titles.add(item.getTitle());
                }
                done[0] = true;
            }
        });
        assertTrue(SdkTestSupport.await(() -> done[0]));
        return titles;
    }

    @Test
    public void findsFeaturesByTitleIgnoringCase() {
        assertEquals(Arrays.asList("Cafe Aalto"), search(new SearchQuery("CAFE")));
        assertEquals(Arrays.asList("Lecture hall A1"), search(new SearchQuery("hall")));
        assertTrue(search(new SearchQuery("library")).isEmpty());
    }

    @Test
    public void aLocaleMatchesTheKeywordsItsTagsTranslateTo() {
        // Without a locale, only the raw tag is searched.
        assertTrue(search(new SearchQuery("wc")).isEmpty());
        assertEquals(Arrays.asList("Restroom"), search(new SearchQuery("wc").setLocale("en")));
        assertEquals(Arrays.asList("Cafe Aalto"), search(new SearchQuery("kahvila").setLocale("fi")));
    }
}
