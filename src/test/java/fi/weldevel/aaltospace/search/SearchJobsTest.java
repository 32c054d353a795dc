package fi.weldevel.aaltospace.search;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.floors.FloorsFragment;
import fi.weldevel.aaltospace.map.FenrelioMapFragment;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityKt;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivity;
import fi.weldevel.aaltospace.search.global.GlobalSearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

/** Global search and the building picker with the building-scoped search, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchJobsTest {

    private MainActivity main;

    @Before
    public void signIn() {
        AppTestSupport.servers();
        main = AppTestSupport.signIn("+358401110001", "Student");
    }

    /**
     * The toolbar's search lists the spaces the backend finds for the text; reserve opens the
     * reservation screen for the space, the card itself the space's detail on the main screen.
     */
    @Test
    public void globalSearchListsTheBackendsSpacesAndOpensThePickedOne() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_global_search, 0);
        ShadowActivity.IntentForResult started = startedForResult(GlobalSearchActivity.class);
        GlobalSearchActivity search = open(GlobalSearchActivity.class, started);
        ((SearchView) search.findViewById(R.id.search)).setQuery("a1", true);

        await(() -> !texts(search, R.id.facility_code).isEmpty());
        assertEquals(List.of("A101", "A102"), texts(search, R.id.facility_code));
        row(search, "A102").findViewById(R.id.makeReservationButton).performClick();
        ShadowActivity.IntentForResult reserve = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(MakeReservationActivity.class.getName(), reserve.intent.getComponent().getClassName());
        assertEquals("A102", ((BaseFacility) reserve.intent.getParcelableExtra(MakeReservationActivityKt.FACILITY)).getSpaceId());

        // The card's map button asks the main screen to show the space on the map.
        row(search, "A102").findViewById(R.id.mapButton).performClick();
        assertTrue(shadowOf(search).getResultIntent().getBooleanExtra("START_MAP_FOR_SEARCH_RESULT", false));

        row(search, "A102").performClick();
        back(search, started.requestCode);
        await(() -> top() instanceof FacilityFragment && top().getView() != null);
        assertTrue(AppTestSupport.shows(main, "Group Room A102"));
    }

    /**
     * Tapping the toolbar's building name opens the picker; the building picked there shows its
     * floors, and the search of that building opens the space picked in it; its map button the map.
     */
    @Test
    public void pickedBuildingShowsItsFloorsAndItsSearchOpensASpace() {
        main.findViewById(R.id.toolbar).performClick();
        ShadowActivity.IntentForResult started = startedForResult(BuildingsSearchActivity.class);
        BuildingsSearchActivity picker = open(BuildingsSearchActivity.class, started);
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery("learn", false);
        AppTestSupport.idle();
        assertEquals(List.of("Learning Centre"), texts(picker, R.id.name));
        row(picker, "Learning Centre").performClick();
        back(picker, started.requestCode);
        await(() -> top() instanceof FloorsFragment && !texts(main, R.id.floor_name).isEmpty());
        assertEquals("Learning Centre", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("1", "2", "3"), texts(main, R.id.floor_name));

        main.startSearchActivityForCurrentBuilding(false, false);
        ShadowActivity.IntentForResult scoped = startedForResult(SearchActivity.class);
        SearchActivity search = open(SearchActivity.class, scoped);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("a10", false);
        await(() -> !texts(search, R.id.facility_name).isEmpty());
        assertEquals(List.of("Shared Space A101", "Group Room A102"), texts(search, R.id.facility_name));
        row(search, "Group Room A102").performClick();
        back(search, scoped.requestCode);
        await(() -> top() instanceof FacilityFragment && top().getView() != null);
        assertTrue(AppTestSupport.shows(main, "Group Room A102"));

        // The picker's map button shows the building on the map tab.
        main.findViewById(R.id.toolbar).performClick();
        ShadowActivity.IntentForResult again = startedForResult(BuildingsSearchActivity.class);
        BuildingsSearchActivity mapPicker = open(BuildingsSearchActivity.class, again);
        ((SearchView) mapPicker.findViewById(R.id.search_view)).setQuery("learn", false);
        AppTestSupport.idle();
        row(mapPicker, "Learning Centre").findViewById(R.id.info_btn).performClick();
        back(mapPicker, again.requestCode);
        await(() -> top() instanceof FenrelioMapFragment);
        assertEquals(R.id.bottom_bar_map, ((BottomNavigationView) main.findViewById(R.id.bottom_bar)).getSelectedItemId());
    }

    private Fragment top() {
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The main screen's next start of this screen for a result, past other starts (e.g. the permission request). */
    private ShadowActivity.IntentForResult startedForResult(Class<? extends Activity> screen) {
        return await(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null && screen.getName().equals(next.intent.getComponent().getClassName())) return next;
            }
            return null;
        });
    }

    /** The screen the main screen started for a result, shown over it (the main screen stops). */
    private <T extends Activity> T open(Class<T> screen, ShadowActivity.IntentForResult started) {
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        AppTestSupport.mainController().pause().stop();
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** The screen finished with its result: the main screen comes back and gets it. */
    private void back(Activity screen, int requestCode) {
        assertTrue(screen.isFinishing());
        AppTestSupport.mainController().restart();
        AppTestSupport.result(main, requestCode, screen);
        AppTestSupport.mainController().resume();
        AppTestSupport.idle();
    }

    /** The list row (a RecyclerView's child) showing the text. */
    private static View row(Activity screen, String text) {
        layOut(screen);
        View view = find(screen.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the shown views with this id, in screen order. */
    private static List<String> texts(Activity screen, int id) {
        layOut(screen);
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.isShown() && view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    /** Lays the screen out large enough to hold every row. */
    private static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 8000, 8000);
    }
}
