package fi.weldevel.aaltospace.floors;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FloorsFragmentTest {

    /** The shown view with this id and text. */
    public static View shown(MainActivity main, int id, String text) {
        return find(main.getWindow().getDecorView(), v -> v.getId() == id && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the clickable view that holds the shown text view with this id and text, once it shows. */
    public static void tap(MainActivity main, int id, String text) {
        View view = await(() -> shown(main, id, text));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppTestSupport.idle();
    }

    /** The spaces tab, a building's card: its floors. */
    public static void openBuilding(MainActivity main, String name) {
        main.findViewById(R.id.bottom_bar_spaces).performClick();
        tap(main, R.id.building_name, name);
    }

    /** The spaces tab, a building, its floor cards; a floor card shows the rooms on that floor. */
    @Test
    public void buildingShowsItsFloorsAndAFloorItsRooms() {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110002", "Staff");
        openBuilding(main, "Learning Centre");
        await(() -> shown(main, R.id.floor_name, "3"));
        tap(main, R.id.floor_name, "1");
        await(() -> shown(main, R.id.facility_name, "Group Room A102"));
        assertNotNull(shown(main, R.id.facility_name, "Shared Space A101"));
    }
}
