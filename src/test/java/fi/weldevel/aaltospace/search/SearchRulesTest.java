package fi.weldevel.aaltospace.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrelio.sdk.meta.MetaFeature;
import com.fenrelio.sdk.meta.MetaFeatureFactory;

import com.google.gson.Gson;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.di.modules.NetworkModule;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideGsonFactory;
import fi.weldevel.aaltospace.find_space.FindSpaceResults;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.FacilityFeature;
import fi.weldevel.aaltospace.models.FacilityResponse;
import fi.weldevel.aaltospace.models.FacilityUsageType;
import fi.weldevel.aaltospace.models.FeatureResult;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.SearchResult;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivityView;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchPresenter;
import fi.weldevel.aaltospace.search.global.GlobalSearchViewModel;
import fi.weldevel.aaltospace.utils.FeatureProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/** The matching rules of the building-scoped search, of the building picker and of the global search. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    private static final Gson GSON = NetworkModule_ProvideGsonFactory.proxyProvideGson(new NetworkModule("http://127.0.0.1:18080/"));

    private static MetaFeature point(String localRef) throws Exception {
        return feature(localRef, "Room", "R001", 1);
    }

    private static MetaFeature feature(String localRef, String title, String buildingRef, int layer) throws Exception {
        return MetaFeatureFactory.parseFeature(MetaFeatureFactory.getDefaultParser(), new JSONObject(
                "{\"type\":\"Feature\",\"id\":\"poi-" + localRef + "\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.82,60.18]},"
                        + "\"properties\":{\"localRef\":\"" + localRef + "\",\"title\":\"" + title + "\",\"buildingRef\":\"" + buildingRef
                        + "\",\"layerIndex\":" + layer + ",\"tags\":[\"" + buildingRef + "\"]}}"));
    }

    /** A space as the backend sends it; rights is the L1 level's ad hoc / in advance flags. */
    private static Facility facility(String spaceId, String name, String type, int freeSeats, String status, String categories, String rights) {
        return GSON.fromJson("{facility:{buildingCode:R001,spaceType:'" + name + "',capacity:40,spaceId:" + spaceId + ",floor:'1',freeSeats:" + freeSeats
                + ",rating:0,userRating:0,type:" + type + ",ratingCount:0,pictureUrls:[],category:c,equipments:[],filterCategories:[" + categories
                + "],adjustable:false,temperature:0,nextReservationAt:'',serviceLevels:[{level_name:L1,visible:true," + rights
                + ",reservable_whole:false,chargeable:false}],reservationStatus:{now:" + status + "},pricing:[]}}", FacilityResponse.class).getFacility();
    }

    @Test
    public void spacesMatchTextTypeEveryFeatureFreeSeatsAndTheIdentitysRights() {
        Identity student = GSON.fromJson("{id:x,campusGroup:STUDENT,serviceLevel:L1}", Identity.class);
        Identity visitor = GSON.fromJson("{id:y,campusGroup:VISITOR,serviceLevel:L0}", Identity.class);
        Facility meeting = facility("U201", "Meeting Room", "group", 4, "free", "'screen','board'", "reservable_adhoc:true,reservable_in_advance:true");
        Facility reading = facility("U102", "Silent Reading", "silent", 20, "booked", "", "reservable_adhoc:true,reservable_in_advance:false");

        assertTrue(meeting.matchesSearchFilter(new SearchFilter(), student) && reading.matchesSearchFilter(new SearchFilter(), student));
        assertTrue(meeting.matchesSearchFilter(new SearchFilter().update("MEET"), student));
        assertFalse(reading.matchesSearchFilter(new SearchFilter().update("meet"), student));
        assertTrue(reading.matchesSearchFilter(new SearchFilter().update("u10"), student));
        assertFalse(reading.matchesSearchFilter(new SearchFilter().update(FacilityUsageType.GROUP), student));
        assertTrue(meeting.matchesSearchFilter(new SearchFilter().update(FacilityFeature.BOARD, true), student));
        assertFalse(meeting.matchesSearchFilter(new SearchFilter().update(FacilityFeature.BOARD, true).update(FacilityFeature.SPEAKERS, true), student));
        assertFalse(meeting.matchesSearchFilter(new SearchFilter().update(5), student));
        assertTrue(reading.matchesSearchFilter(new SearchFilter().update(5), student));
        // Reservable now: the right to reserve ad hoc and not booked; in advance: the right to pre-reserve.
        assertTrue(meeting.matchesSearchFilter(new SearchFilter().update(true, true), student));
        assertFalse(reading.matchesSearchFilter(new SearchFilter().update(true, false), student));
        assertFalse(reading.matchesSearchFilter(new SearchFilter().update(false, true), student));
        assertFalse(meeting.matchesSearchFilter(new SearchFilter().update(true, false), visitor));
    }

    /**
     * The global search adds the map points whose title holds the text, in any case, under their
     * building after its spaces, by floor; wing names, points naming a listed space and points of
     * unknown buildings are left out. A failed search shows its error until a retry succeeds.
     */
    @Test
    public void globalSearchAddsMatchingMapPointsUnderTheirBuildingByFloorAndRetriesAfterAnError() throws Exception {
        Building main = new Building("R001", "Main Building", "", "", new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        Facility u101 = facility("U101", "Study Room", "group", 6, "free", "", "reservable_adhoc:true,reservable_in_advance:true");
        MetaFeature building = feature("R001", "Main Building", "R001", 0);
        List<MetaFeature> points = List.of(feature("p1", "Wing lobby", "R001", 2), feature("p2", "H Wing", "R001", 1),
                feature("p3", "WING study", "R001", 1), feature("p4", "U101", "R001", 1), feature("p5", "U105", "R001", 3),
                feature("p6", "U150 wing", "R999", 1));
        int[] calls = {0};
        DataProvider provider = new DataProvider(null, null, null, null) {
            @Override
            public List<Building> buildings() {
                return List.of(main);
            }

            @Override
            public Observable<FindSpaceResults> searchForFacilityByName(String term) {
                if (calls[0]++ == 1) return Observable.error(new IOException("offline"));
                HashMap<Building, List<SearchResult>> found = new HashMap<>();
                found.put(main, List.of(u101));
                return Observable.just(new FindSpaceResults(found, null, false));
            }
        };
        FeatureProvider features = new FeatureProvider(RuntimeEnvironment.getApplication()) {
            @Override
            public void getAllFeatures(AllFeaturesListener listener) {
                listener.onAllFeatures(points);
            }

            @Override
            public MetaFeature getBuildingFeature(String ref) {
                return ref.equals("R001") ? building : null;
            }
        };
        IRealService service = (IRealService) java.lang.reflect.Proxy.newProxyInstance(IRealService.class.getClassLoader(),
                new Class<?>[]{IRealService.class}, (proxy, method, args) -> null);
        GlobalSearchViewModel model = new GlobalSearchViewModel(service, provider, features, new FavoritesProvider(service));

        model.doSearch("wing");
        assertEquals(List.of("U101", "WING study", "Wing lobby"), listed(model, main));
        model.doSearch("u1");
        assertEquals("offline", model.results().getValue().getError());
        model.reload();
        assertNull(model.results().getValue().getError());
        assertEquals(List.of("U101", "U105"), listed(model, main));
    }

    private static List<String> listed(GlobalSearchViewModel model, Building building) {
        Map<Building, List<SearchResult>> results = model.results().getValue().getResults().getResults();
        return results.get(building).stream().map(r -> r instanceof FeatureResult ? ((FeatureResult) r).feature.getTitle() : ((Facility) r).getSpaceId())
                .collect(Collectors.toList());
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
