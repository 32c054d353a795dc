package fi.weldevel.aaltospace.facilities;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static fi.weldevel.aaltospace.floors.FloorsFragmentTest.openBuilding;
import static fi.weldevel.aaltospace.floors.FloorsFragmentTest.shown;
import static fi.weldevel.aaltospace.floors.FloorsFragmentTest.tap;
import static org.junit.Assert.assertNull;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FacilitiesFragmentTest {

    /** A floor's rooms are those the identity may see; a room opens its space detail. */
    @Test
    public void floorListsTheRoomsTheVisitorMaySeeAndOpensOne() {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110003", "Visitor");
        openBuilding(main, "Main Building");
        tap(main, R.id.floor_name, "1");
        await(() -> shown(main, R.id.facility_name, "Silent Reading Room"));
        // U101 on the same floor is not for visitors (the backend leaves it out for their service level).
        assertNull(shown(main, R.id.facility_name, "Study Room U101"));

        tap(main, R.id.facility_name, "Silent Reading Room");
        await(() -> shown(main, R.id.facilityId, "U102"));
    }
}
