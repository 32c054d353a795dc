package fi.oblenex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.push.BleResourceInfo;

import database.AccountInfo;
import database.AppRepository;

import door.DoorTestSupport;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.resource.communication.NFCService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.door.DoorServer;
import standin.lock.DoorLock;

/** The jobs that talk to a lock (the lock stand-in over BLE or NFC). */
@RunWith(RobolectricTestRunner.class)
public class DoorLockJobsTest {

    private DoorServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = DoorTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NFC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DoorTestSupport.freshLibrary();
    }

    private List<OblenexResource> doors(OblenexService service) throws Exception {
        AtomicReference<List<OblenexResource>> list = new AtomicReference<>();
        service.getOblenexResourceList(false, new OblenexService.OblenexResourceListCallback() {
            @Override public void onSuccess(List<OblenexResource> resources) { list.set(resources); }
            @Override public void onError(int code) { list.set(new ArrayList<>()); }
        });
        DoorTestSupport.await(() -> list.get() != null);
        return list.get();
    }

    private OblenexResource door(OblenexService service, String doorId) throws Exception {
        for (OblenexResource r : doors(service)) {
            if (doorId.equals(r.getDoorId())) return r;
        }
        throw new AssertionError("no door " + doorId);
    }

    /** The lock as the background scan finds it in range (how a caller gets a door it holds no access to). */
    private OblenexResource inRange(OblenexService service, DoorLock lock) throws Exception {
        AtomicReference<OblenexResource> found = new AtomicReference<>();
        service.startBackgroundScan(new OblenexService.BackgroundScanCallback() {
            @Override public void onResourceFound(OblenexResource r) {
                if (lock.macAddress().equalsIgnoreCase(r.getMacAddress())) found.set(r);
            }
            @Override public void onResourceLost(OblenexResource r) { }
            @Override public void onError(int code) { }
        });
        lock.startAdvertising(200);
        DoorTestSupport.await(() -> found.get() != null);
        lock.stopAdvertising();
        service.stopBackgroundScan();
        return found.get();
    }

    /** Opens the door as the app does and tells which callback answered. */
    private String open(OblenexService service, OblenexResource door) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        service.connectToResource(door, new OblenexService.BLEResourceCallback() {
            @Override public void onAccessGranted(OblenexResource r) { outcome.set("granted"); }
            @Override public void onAccessDenied(OblenexResource r, int code) { outcome.set("denied " + code); }
            @Override public void onResourceNotFound(OblenexResource r) { outcome.set("not found"); }
            @Override public void onError(OblenexResource r, int code) { outcome.set("error " + code); }
            @Override public void onSelectResource(List<OblenexResource> l, OblenexService.SelectResourceCallback c) { }
        });
        DoorTestSupport.await(() -> outcome.get() != null);
        assertFalse(service.isOperationActive());
        return outcome.get();
    }

    @Test
    public void backgroundScanReportsALockComingIntoAndLeavingRange() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "alice@example.org");
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000001").install();
        List<String> events = new ArrayList<>();
        service.startBackgroundScan(new OblenexService.BackgroundScanCallback() {
            @Override public void onResourceFound(OblenexResource r) { events.add("found " + r.getDoorId()); }
            @Override public void onResourceLost(OblenexResource r) { events.add("lost " + r.getDoorId()); }
            @Override public void onError(int code) { events.add("error " + code); }
        });
        assertTrue(service.isBackgroundScanActive());
        lock.startAdvertising(200);
        DoorTestSupport.await(() -> events.contains("found A-001"));
        lock.leave();
        DoorTestSupport.await(() -> events.contains("lost A-001"));
        service.stopBackgroundScan();
        assertFalse(service.isBackgroundScanActive());
    }

    @Test
    public void openingADoorOverBleIsGrantedByTheLock() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "alice@example.org");
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000001").install();
        OblenexResource main = door(service, "A-001");
        assertTrue(server.records("blackListDelivered").isEmpty());
        assertEquals("granted", open(service, main));
        assertEquals(1, lock.openings());
        // The synced black list and PIN codes went to the lock; its receipts reach the server.
        assertEquals(java.util.Arrays.asList("2468", "1357"), lock.pinCodes());
        DoorTestSupport.await(() -> !server.records("blackListDelivered").isEmpty() && !server.records("pinDelivered").isEmpty());
        // What the lock told about itself (firmware, build, protocol) is uploaded after the access.
        DoorTestSupport.await(() -> !server.records("deviceInfo").isEmpty());
    }

    @Test
    public void aDoorTheUserHasNoAccessToIsDenied() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "alice@example.org");
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000003").install();
        OblenexResource serverRoom = new OblenexResource(new BleResourceInfo(null, lock.macAddress()));
        assertEquals("denied " + DoorLock.NO_TOKEN, open(service, serverRoom));
        assertEquals(0, lock.openings());
    }

    @Test
    public void aDoorOutOfRangeIsReportedNotFound() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "alice@example.org");
        assertEquals("not found", open(service, door(service, "A-001")));
    }

    @Test
    public void phoneHeldToTheReaderOpensOverNfc() throws Exception {
        DoorTestSupport.connected(app, "alice@example.org");
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000001");
        NFCService nfc = Robolectric.buildService(NFCService.class).create().get();
        // The NFC stack talks to a card emulation service through its messenger, and the service
        // answers through the messenger the stack gave it.
        Messenger service = new Messenger(nfc.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        Messenger stack = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) {
                lock.nfcResponse(msg.getData().getByteArray("data"));
            }
        });
        lock.tap(apdu -> {
            Message m = Message.obtain(null, 0);
            Bundle data = new Bundle();
            data.putByteArray("data", apdu);
            m.setData(data);
            m.replyTo = stack;
            try {
                service.send(m);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        DoorTestSupport.await(() -> !lock.results().isEmpty());
        assertEquals(DoorLock.GRANTED, (int) lock.results().get(0));
    }

    /** The first reservable room of the first location, as the reservation screens list them. */
    private static OblenexReservationService.Resource firstRoom(OblenexReservationService reservations) throws InterruptedException {
        AtomicReference<List<OblenexReservationService.Location>> locations = new AtomicReference<>();
        reservations.getLocationList(true, (status, list) -> locations.set(list));
        DoorTestSupport.await(() -> locations.get() != null);
        AtomicReference<List<OblenexReservationService.Resource>> rooms = new AtomicReference<>();
        locations.get().get(0).getCategoryList().get(0).getResourceList(true, (status, list) -> rooms.set(list));
        DoorTestSupport.await(() -> rooms.get() != null);
        return rooms.get().get(0);
    }

    @Test
    public void reservingARoomOpensItsLockAndConfirmsTheReservation() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "alice@example.org");
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000004").install();
        OblenexReservationService reservations = OblenexReservationService.getInstance(service);

        AtomicReference<OblenexReservationService.OperationStatus> result = new AtomicReference<>();
        AtomicReference<OblenexReservationService.Reservation> booked = new AtomicReference<>();
        reservations.makeReservation(firstRoom(reservations), 1, (status, reservation) -> {
            booked.set(reservation);
            result.set(status);
        });
        DoorTestSupport.await(() -> result.get() != null);
        assertEquals(OblenexReservationService.OperationStatus.SUCCESS, result.get().getStatus());
        // The server's times are in seconds; the reservation ends in the future, not in 1970.
        assertTrue(booked.get().getEndTime().after(new Date()));
        assertEquals(1, lock.openings());
        assertEquals(1, reservations.getCurrentReservation(true).size());
    }

    @Test
    public void aReservationWhoseLockIsNotFoundIsNotKept() throws Exception {
        OblenexReservationService reservations = OblenexReservationService.getInstance(DoorTestSupport.connected(app, "alice@example.org"));
        AtomicReference<OblenexReservationService.OperationStatus> result = new AtomicReference<>();
        reservations.makeReservation(firstRoom(reservations), 1, (status, reservation) -> result.set(status));
        DoorTestSupport.await(() -> result.get() != null);
        assertEquals(-12, result.get().getErrorCode());
        assertTrue(reservations.getCurrentReservation(false).isEmpty());
    }

    @Test
    public void installerProvisionsAFactoryNewLock() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "bob@example.org");
        AtomicReference<List<OblenexInstallationRequest>> pending = new AtomicReference<>();
        service.getOblenexInstallationRequestList(true, new OblenexService.OblenexInstallationRequestListCallback() {
            @Override public void onSuccess(List<OblenexInstallationRequest> requests) { pending.set(requests); }
            @Override public void onError(int code) { pending.set(new ArrayList<>()); }
        });
        DoorTestSupport.await(() -> pending.get() != null);
        assertEquals(1, pending.get().size());
        OblenexInstallationRequest request = pending.get().get(0);
        DoorLock lock = DoorLock.factoryNew("C0:FF:EE:00:00:06", "5345523030303036").install();

        AtomicReference<String> outcome = new AtomicReference<>();
        OblenexInstallationTask task = new OblenexInstallationTask.Builder(request)
                .setOblenexResource(inRange(service, lock))
                .setOnSuccessCallback(t -> outcome.set("installed"))
                .setOnFailureCallback((t, reason) -> outcome.set("failed " + reason))
                .build(service);
        task.install();
        DoorTestSupport.await(() -> outcome.get() != null);
        assertEquals("installed", outcome.get());
        assertEquals(OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL, task.getStatus());
        // The lock took the key update: it now answers as the resource the request planned.
        assertArrayEquals(request.getResourceId(), lock.resourceId());
        // ... and applied the request's desfire, resource and BLE configurations.
        assertEquals(Arrays.asList("36:aid=F48EF1;keys=2", "38:openTime=5;mode=NORMAL", "39:txPower=-8;interval=250"),
                lock.configurations());

        outcome.set(null);
        task.finalize(t -> outcome.set("finalized"));
        DoorTestSupport.await(() -> outcome.get() != null);
        assertEquals("finalized", outcome.get());
        assertNotNull(server.resource(Util.bytesToHex(request.getResourceId()).toLowerCase()));
    }

    @Test
    public void adminDeliversAConfigurationUpdateToTheLock() throws Exception {
        OblenexService service = DoorTestSupport.connected(app, "bob@example.org");
        // The library keeps one role per account; bob is admin (and installer) in account 1.
        AccountInfo account = AppRepository.getInstance(app).getUserAccount(1);
        account.setRole("ROLE_ADMIN");
        AppRepository.getInstance(app).saveUserAccount(account);
        // The ticket's door (B-214) is one bob holds no access of his own to.
        DoorLock lock = DoorLock.fromSeed("0a1b2c3d00000002").install();
        OblenexResourceUpdateService updates = OblenexResourceUpdateService.getInstance(service);
        AtomicReference<List<OblenexResourceUpdateService.Location>> locations = new AtomicReference<>();
        updates.getLocationList(true, (status, list) -> locations.set(list));
        DoorTestSupport.await(() -> locations.get() != null);
        AtomicReference<List<OblenexResourceUpdateService.ResourceUpdateRequest>> requests = new AtomicReference<>();
        locations.get().get(0).getResourceUpdateRequestList(true, (status, list) -> requests.set(list));
        DoorTestSupport.await(() -> requests.get() != null);
        OblenexResourceUpdateService.ResourceUpdateRequest request = requests.get().get(0);
        assertEquals("OPEN_TIME", request.getResourceUpdateList().get(0).getResourceUpdateType());

        AtomicReference<String> outcome = new AtomicReference<>();
        OblenexResourceUpdateTask task = new OblenexResourceUpdateTask.Builder(request)
                .setOblenexResource(inRange(service, lock))
                .setOnSuccessCallback(t -> outcome.set("updated"))
                .setOnFailureCallback((t, code) -> outcome.set("failed " + code))
                .build(service);
        task.update();
        DoorTestSupport.await(() -> outcome.get() != null);
        assertEquals("updated", outcome.get());
        assertEquals(DoorLock.GRANTED, (int) lock.results().get(0));
        // The ticket's configuration parts in order, then its resource and BLE configurations.
        assertEquals(Arrays.asList("38:openTime=8", "38:buzzer=on", "38:mode=NORMAL", "39:txPower=-4;interval=200"),
                lock.configurations());

        outcome.set(null);
        task.finalize(t -> outcome.set("finalized"));
        DoorTestSupport.await(() -> outcome.get() != null);
        assertEquals("finalized", outcome.get());
        assertEquals(1, server.records("resourceUpdateComplete").size());
    }
}
