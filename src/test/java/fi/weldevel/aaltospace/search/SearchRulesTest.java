package fi.weldevel.aaltospace.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaFeatureFactory;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.FacilityFeature;
import fi.weldevel.aaltospace.models.FacilityUsageType;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivityView;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The matching rules of the building-scoped search and of the building picker. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    private static MetaFeature point(String localRef) throws Exception {
        return MetaFeatureFactory.parseFeature(MetaFeatureFactory.getDefaultParser(), new JSONObject(
                "{\"type\":\"Feature\",\"id\":\"poi-" + localRef + "\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.82,60.18]},"
                        + "\"properties\":{\"localRef\":\"" + localRef + "\",\"title\":\"Room\",\"buildingRef\":\"R001\",\"layerIndex\":1}}"));
    }

    @Test
    public void mapPointsMatchByLocalRefOnlyWhileNoOtherFilterIsSet() throws Exception {
        MetaFeature u101 = point("U101");
        assertTrue(new SearchFilter().matches(u101));
        assertTrue(new SearchFilter().update("u10").matches(u101));
        assertFalse(new SearchFilter().update("U2").matches(u101));
        assertFalse(new SearchFilter().update("room").matches(u101));
        assertFalse(new SearchFilter().update("u1").update(FacilityUsageType.SILENT).matches(u101));
        assertFalse(new SearchFilter().update("u1").update(true, false).matches(u101));
        assertFalse(new SearchFilter().update("u1").update(false, true).matches(u101));
        assertFalse(new SearchFilter().update("u1").update(FacilityFeature.BOARD, true).matches(u101));
    }

    @Test
    public void thePickerListsBuildingsWhoseNameOrCodeHoldsTheText() {
        List<Building> buildings = new ArrayList<>();
        for (String[] b : new String[][]{{"R001", "Main Building"}, {"R038", "Learning Centre"}, {"K1", "Innovation House"}}) {
            buildings.add(new Building(b[0], b[1], "", "", new ArrayList<>(), new HashMap<>(), new ArrayList<>()));
        }
        DataProvider provider = new DataProvider(null, null, null, null) {
            @Override
            public List<Building> buildings() {
                return buildings;
            }
        };
        List<String> listed = new ArrayList<>();
        BuildingsSearchPresenter presenter = new BuildingsSearchPresenter(RuntimeEnvironment.getApplication(), provider);
        presenter.attachView((BuildingsSearchActivityView) found -> {
            listed.clear();
            for (Building b : found) {
                listed.add(b.getCode());
            }
        });

        presenter.queryStringChanged("learning");
        assertEquals(List.of("R038"), listed);
        presenter.queryStringChanged("r0");
        assertEquals(List.of("R001", "R038"), listed);
        presenter.queryStringChanged("");
        assertEquals(3, listed.size());
        presenter.queryStringChanged("library");
        assertTrue(listed.isEmpty());
    }
}
