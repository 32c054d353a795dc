package fi.oblenex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.logic.JsonFailureException;
import app.logic.OblenexLogic;
import app.prefs.SettingsStore;
import app.push.ResourceInfoImpl;

import database.AccountInfo;
import database.AppRepository;
import database.UserProfile;

import door.DoorTestSupport;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.server.communication.AlarmReceiver;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.ResourceEventDispatcher;

import standin.door.DoorServer;

/** The door server jobs against the door server stand-in, and the 401 → re-login rule. */
@RunWith(RobolectricTestRunner.class)
public class DoorServerJobsTest {

    private DoorServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = DoorTestSupport.server();
        context = DoorTestSupport.freshLibrary();
    }

    @Test
    public void reservationLocationsListTheirCategoriesFloorsAndResources() throws Exception {
        OblenexService service = DoorTestSupport.connected(context, "alice@example.org");
        OblenexReservationService reservations = OblenexReservationService.getInstance(service);
        AtomicReference<List<OblenexReservationService.Location>> locations = new AtomicReference<>();
        reservations.getLocationList(true, (status, list) -> locations.set(list));
        DoorTestSupport.await(() -> locations.get() != null);

        OblenexReservationService.Location main = locations.get().get(0);
        assertEquals("Main Building", main.getName());
        assertEquals(2, main.getFloorList().size());
        OblenexReservationService.Category meeting = main.getCategoryList().get(0);
        assertEquals("Meeting rooms", meeting.getName());

        AtomicReference<List<OblenexReservationService.Resource>> resources = new AtomicReference<>();
        meeting.getResourceList(true, (status, list) -> resources.set(list));
        DoorTestSupport.await(() -> resources.get() != null);
        assertEquals(1, resources.get().size());
        assertEquals("C0:FF:EE:00:00:04", Util.formatMacAddress(resources.get().get(0).getMacAddress()));
    }

    @Test
    public void profileAccountsResourceTypesAndPasswordChange() throws Exception {
        OblenexService service = DoorTestSupport.connected(context, "bob@example.org");

        UserProfile profile = OblenexLogic.getUserProfile(true);
        assertEquals("Bob", profile.getFirstName());
        // Three memberships in two accounts: one stored row per account.
        List<AccountInfo> accounts = OblenexLogic.getCategories();
        assertEquals(2, accounts.size());
        assertEquals(3, OblenexLogic.fetchResourceUpdates(true).size());

        try {
            OblenexLogic.changePassword("wrong", "NewPass2025");
            fail();
        } catch (JsonFailureException e) {
            assertEquals("Password change failed, old password does not match", e.getResult());
        }
        OblenexLogic.changePassword("Bob2024pass", "NewPass2025");

        // The new password now signs in.
        AtomicReference<Integer> result = new AtomicReference<>();
        service.connect("", new OblenexCredential.Builder(1).setUsername("bob@example.org").setPassword("NewPass2025").build(),
                new OblenexService.ResultCallback() {
                    @Override public void onSuccess() { result.set(0); }
                    @Override public void onError(int code) { result.set(code); }
                });
        DoorTestSupport.await(() -> result.get() != null);
        assertEquals(0, (int) result.get());
    }

    @Test
    public void adminGetsTheCompanyNfcUrls() throws Exception {
        OblenexService service = DoorTestSupport.connected(context, "bob@example.org");
        AtomicReference<Object> urls = new AtomicReference<>();
        OblenexAdminService.getInstance(service).getCompanyNfcUrlsListAsync(new OblenexAdminService.OblenexAdminCallback() {
            @Override public void onError(OblenexException e) { urls.set(e); }
            @Override public void onSuccess(Object result) { urls.set(result); }
        });
        DoorTestSupport.await(() -> urls.get() != null);
        List<?> list = (List<?>) urls.get();
        assertFalse(list.isEmpty());
        assertEquals("Campus Facilities", ((OblenexAdminService.CompanyNfcUrls) list.get(0)).getName());
    }

    @Test
    public void logsALockReportsAreUploadedAsMaintenance() throws Exception {
        DoorTestSupport.connected(context, "alice@example.org");
        ResourceInfoImpl info = new ResourceInfoImpl()
                .setResourceId(Util.hexToBytes("0a1b2c3d00000001"))
                .setSerialNumber(Util.hexToBytes("5345523030303031"))
                .setBatteryLevel(87)
                .addResourceLog(new byte[]{0x01, 0x02, 0x03});
        ResourceEventDispatcher.getInstance().onBatteryAlarmOrLogReceived(info);
        DoorTestSupport.await(() -> !server.records("maintenance").isEmpty());
        assertTrue(server.records("maintenance").get(0).toString().contains(Util.toBase64(new byte[]{1, 2, 3})));
    }

    @Test
    public void periodicAlarmRefreshesSyncsAndSchedulesTheNextRun() throws Exception {
        DoorTestSupport.connected(context, "alice@example.org");
        AppRepository.getInstance(context).clearAllTables();
        assertTrue(AppRepository.getInstance(context).getAllUserResources().isEmpty());

        new AlarmReceiver().onReceive(context,
                new Intent("fi.oblenex.service.server.communication.AlarmReceiver.ACTION_EXECUTE"));

        DoorTestSupport.await(() -> AppRepository.getInstance(context).getAllUserResources().size() == 2);
        assertNotNull(SettingsStore.getInstance().getProperty("last.sync.time"));
        DoorTestSupport.await(() -> shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    @Test
    public void unauthorizedRequestLogsInAgainOnceAndRetries() throws Exception {
        DoorTestSupport.connected(context, "alice@example.org");

        // The server ends the session: the next request gets 401, logs in again and is retried.
        server.revokeSessions("alice@example.org");
        assertEquals("Alice", OblenexLogic.getUserProfile(true).getFirstName());

        // When the login itself is refused, the request fails instead of looping, and the
        // refused token is dropped.
        server.revokeSessions("alice@example.org");
        SettingsStore.getInstance().setProperty("oauth2.authToken", "not-a-token");
        try {
            OblenexLogic.getUserProfile(true);
            fail();
        } catch (JsonFailureException expected) {
            assertEquals("RESULT_AUTH_TOKEN_NOT_AVAILABLE", AppRepository.getInstance(context).getAuthTokenJson());
        }
    }

    private static byte[] apdu(int ins, int p1, int p2, byte[] data) {
        byte[] a = new byte[5 + data.length];
        a[1] = (byte) ins;
        a[2] = (byte) p1;
        a[3] = (byte) p2;
        a[4] = (byte) data.length;
        System.arraycopy(data, 0, a, 5, data.length);
        return a;
    }

    @Test
    public void challengeChainedOverBlocksIsAnsweredWithTheDoorsTokenAndSignature() throws Exception {
        DoorTestSupport.connected(context, "alice@example.org");
        byte[] resourceId = Util.hexToBytes("0a1b2c3d00000001");
        byte[] challenge = new byte[16];
        java.util.Arrays.fill(challenge, (byte) 0x5a);
        byte[] data = concat(new tlv.Tlv((byte) 0x01, resourceId.length, resourceId).toBytes(),
                new tlv.Tlv((byte) 0x15, challenge.length, challenge).toBytes());
        byte[] first = java.util.Arrays.copyOf(data, 10);
        byte[] rest = java.util.Arrays.copyOfRange(data, 10, data.length);

        apdu.ApduHandler card = new apdu.ApduHandler();
        byte[] ok = {(byte) 0x90, 0x00};
        assertArrayEquals(ok, card.processApdu(apdu(0xA4, 4, 0, apdu.ApduCommand.aidVersion14)));
        // P1 0, P2 1: a block with more to follow is only stored.
        assertArrayEquals(ok, card.processApdu(apdu(0x02, 0, 1, first)));
        byte[] status = card.processApdu(apdu(0x02, 0, 0, rest));
        assertEquals(0x61, status[0] & 0xff);
        byte[] response = card.processApdu(new byte[]{0, (byte) 0xC0, 0, 0, status[1]});
        List<tlv.Tlv> reply = tlv.Tlv.parseAll(java.util.Arrays.copyOf(response, response.length - 2));
        assertArrayEquals(OblenexLogic.resolveToken(resourceId).getPayload(), reply.get(0).getValue());
        assertArrayEquals(app.attest.CryptoManager.getInstance().sign(challenge), reply.get(1).getValue());

        // A chaining flag other than 0 or 1 fails the command.
        assertArrayEquals(new byte[]{0x69, 0x00}, new apdu.ApduHandler().processApdu(apdu(0x02, 0, 2, first)));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
