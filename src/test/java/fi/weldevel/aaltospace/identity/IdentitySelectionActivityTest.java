package fi.weldevel.aaltospace.identity;

import static org.junit.Assert.assertEquals;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IdentitySelectionActivityTest {

    /** A user with two identities picks one from the list and lands on the main screen. */
    @Test
    public void chooseIdentity() {
        BackendServer backend = AppTestSupport.servers();

        MainActivity main = AppTestSupport.signIn("+358401110002", "Staff");

        assertEquals("staff-tero", AppTestSupport.session(main).getIdentityId());
    }
}
