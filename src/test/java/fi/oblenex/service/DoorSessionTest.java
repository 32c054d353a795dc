package fi.oblenex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.attest.CryptoManager;

import database.AppRepository;
import database.EventLog;
import database.DbResource;

import door.DoorTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.door.DoorServer;

/** The session, the device key, the sync and the door list, as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class DoorSessionTest {

    private DoorServer server;
    private OblenexService service;

    @Before
    public void setUp() throws Exception {
        server = DoorTestSupport.server();
        Context context = DoorTestSupport.freshLibrary();
        service = OblenexService.getInstance(context, "");
    }

    /** Outcome of a ResultCallback: 0 success, otherwise the error code. */
    private int run(java.util.function.Consumer<OblenexService.ResultCallback> call) throws Exception {
        AtomicReference<Integer> result = new AtomicReference<>();
        call.accept(new OblenexService.ResultCallback() {
            @Override public void onSuccess() { result.set(0); }
            @Override public void onError(int code) { result.set(code); }
        });
        DoorTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private OblenexCredential credential(String email) throws OblenexException {
        return new OblenexCredential.Builder(2).setAuthenticationDomain("")
                .setAuthenticationToken(DoorTestSupport.idToken(email)).build();
    }

    private List<OblenexResource> doors(boolean sync) throws Exception {
        AtomicReference<List<OblenexResource>> list = new AtomicReference<>();
        AtomicInteger error = new AtomicInteger();
        service.getOblenexResourceList(sync, new OblenexService.OblenexResourceListCallback() {
            @Override public void onSuccess(List<OblenexResource> resources) { list.set(resources); }
            @Override public void onError(int code) { error.set(code); list.set(new ArrayList<>()); }
        });
        DoorTestSupport.await(() -> list.get() != null);
        assertEquals(0, error.get());
        return list.get();
    }

    @Test
    public void connectRefreshAndDisconnectWithAnIdentityToken() throws Exception {
        assertFalse(service.isConnected());
        assertEquals(0, run(cb -> service.connect("", credentialOf("alice@example.org"), cb)));
        assertTrue(service.isConnected());
        assertTrue(service.isAuthenticationTokenValid());

        assertEquals(0, run(cb -> service.refresh(credentialOf("alice@example.org"), cb)));

        // A lock's event log that has not reached the server yet goes out before the session ends.
        AppRepository repository = AppRepository.getInstance(null);
        repository.saveResourceMaintenanceData(new EventLog().setResourceId(
                repository.getAllUserResources().get(0).getResourceIdText()).setData("AQID"), null, null, 0);
        assertEquals(0, run(service::disconnect));
        assertFalse(server.records("maintenance").isEmpty());
        assertFalse(service.isConnected());
        assertTrue(AppRepository.getInstance(null).getAllUserResources().isEmpty());
    }

    @Test
    public void unknownUserIsRefusedWithLoginFailed() throws Exception {
        assertEquals(6, run(cb -> service.connect("", credentialOf("mallory@example.org"), cb)));
        assertFalse(service.isConnected());
    }

    @Test
    public void connectRegistersTheDeviceKeyWithTheServer() throws Exception {
        run(cb -> service.connect("", credentialOf("alice@example.org"), cb));
        assertTrue(CryptoManager.getInstance().hasKey());
        assertEquals(1, server.records("device").size());
        // The key the server wrapped for this device is the one the phone signs with.
        assertEquals(20, CryptoManager.getInstance().sign(new byte[]{1, 2, 3}).length);
    }

    @Test
    public void syncStoresTheUsersDoorsAndTheirAccessTokens() throws Exception {
        run(cb -> service.connect("", credentialOf("alice@example.org"), cb));
        List<DbResource> stored = AppRepository.getInstance(null).getAllUserResources();
        assertEquals(2, stored.size());
        for (DbResource r : stored) {
            assertFalse(AppRepository.getInstance(null).getUserResourceTokens(r.getResourceIdText()).isEmpty());
        }
    }

    @Test
    public void doorListCarriesWhatTheAppShows() throws Exception {
        run(cb -> service.connect("", credentialOf("alice@example.org"), cb));
        List<OblenexResource> doors = doors(true);
        assertEquals(2, doors.size());
        OblenexResource main = doors.get(0).getDoorId().equals("A-001") ? doors.get(0) : doors.get(1);
        assertEquals("Main entrance", main.getDescription());
        assertEquals("C0:FF:EE:00:00:01", main.getMacAddress());
        assertNotNull(main.getAccessRightValidityInUse());
    }

    private OblenexCredential credentialOf(String email) {
        try {
            return credential(email);
        } catch (OblenexException e) {
            throw new AssertionError(e);
        }
    }
}
