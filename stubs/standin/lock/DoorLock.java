/*
 * Stand-in for a door lock: the BLE peripheral the door-access library opens doors with. Under
 * Robolectric it hooks into the Bluetooth shadows: it advertises through ShadowBluetoothLeScanner
 * (service UUID 00006900-0000-4000-4249-545741524453, manufacturer data of company 0x0836 with the
 * 0x48 reservation status), accepts GATT connections to its MAC (ShadowBluetoothDevice connection
 * interceptor), offers the service with characteristics 6901-6904, and plays the lock (reader)
 * side of the library's APDU protocol (apdu.ApduHandler is the card side):
 *
 *   The phone subscribes to a notify characteristic (6904, else 6901, else 6902, by CCCD write);
 *   the lock sends each command APDU as a notification there and takes each response APDU from
 *   the phone's write to 6903. Commands are sized to the negotiated MTU (default 23).
 *   1. SELECT        00 A4 04 00 Lc AID (length-prefixed domain, 03, version; 1.6.0 by default)
 *   2. CHALLENGE     00 02 00 P2 Lc data, chained (P2 1 = more, 0 = last). Data: TLVs 01 ResourceId,
 *                    15 Challenge (16 random bytes), 19 ResourceProtocolVersion, 21 SerialNumber,
 *                    24 FirmwareInfo, 20 BuildHash, 26 BleMacAddress, 25 Timestamp (lock clock),
 *                    03 BatteryCriticality (level %), 48 ResourceStatus (when reservable), 22 Log*.
 *   3. GET_RESPONSE  00 C0 00 00 Le while the phone answers 61xx/9Fxx; its data is the reply.
 *   4. PROTOCOL_COMPLETE 00 04 00 00 Lc data: the result byte, then TLVs 25 Timestamp and the
 *                    receipts: 54 BlacklistUpdateStatus(version), 70 ResourceConfigStatus(tag),
 *                    6D pin codes stored (count), 31 KeyUpdate(new ResourceId); then the lock
 *                    ends the link.
 * The reply is searched (also inside nested TLVs) for packages made by the door server with this
 * lock's key (DoorTokens): key update, set time, blacklist, pin codes, configurations, which the
 * lock applies when their checksum holds, and for an access token (0x04, or the token TLVs
 * themselves). Access is granted (result 0) when a token made with the lock key names this lock,
 * is not blacklisted, and the lock clock lies in its window and schedule; when the reply also
 * carries a 20-byte 0x15/0xDD/0xED signature and the token a device key, the signature must be the
 * HMAC-SHA1 of the challenge with that key. Denials: 1 no valid token, 2 other lock, 3 outside the
 * window, 4 outside the schedule, 5 blacklisted, 6 bad signature. Each access is logged (0x22:
 * time, token id, result) and reported in the next challenge.
 *
 * Start: DoorLock.fromSeed("0a1b2c3d00000001").install() (Bluetooth adapter enabled first);
 * leave() takes it out of range; startAdvertising(ms) keeps advertising for background scans;
 * tap(...) runs the same session over NFC (host card emulation).
 */
package standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import standin.door.DoorServer;
import standin.door.DoorTokens;

public final class DoorLock {

    public static final UUID SERVICE = UUID.fromString("00006900-0000-4000-4249-545741524453");
    public static final UUID CHAR_6901 = UUID.fromString("00006901-0000-4000-4249-545741524453");
    public static final UUID CHAR_6902 = UUID.fromString("00006902-0000-4000-4249-545741524453");
    public static final UUID CHAR_6903 = UUID.fromString("00006903-0000-4000-4249-545741524453");
    public static final UUID CHAR_6904 = UUID.fromString("00006904-0000-4000-4249-545741524453");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int GRANTED = 0, NO_TOKEN = 1, OTHER_LOCK = 2, OUTSIDE_WINDOW = 3, OUTSIDE_SCHEDULE = 4,
            BLACKLISTED = 5, BAD_SIGNATURE = 6;
    private static final int SELECT = 1, CHALLENGE = 2, GET_RESPONSE = 3, COMPLETE = 4;

    private final String mac;
    private final byte[] serial;
    private byte[] resourceId, key;
    private byte[] aid = {0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x06, 0x00};
    private byte[] protocolVersion = {2, 1, 7};
    private byte[] firmware = "2.1.7".getBytes(StandardCharsets.US_ASCII);
    private byte[] buildHash = DoorTokens.hex("a1b2c3d4");
    private long clockOffset;
    private TimeZone zone = TimeZone.getDefault();
    private int battery = 87;
    private int reservationStatus = -1;
    private String blacklistVersion = "0";
    private final Set<Integer> blacklist = new HashSet<>();
    private final List<String> pinCodes = new ArrayList<>();
    private final List<String> configurations = new ArrayList<>();
    private final List<byte[]> logs = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean inRange;
    private ScanResult advertised;
    private Runnable advertising;

    // the current connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic commandChar;
    private int mtu = 23;
    private int state;
    private final Deque<byte[]> blocks = new ArrayDeque<>();
    private ByteArrayOutputStream reply;
    private byte[] challenge, challengeData;
    private java.util.function.Consumer<byte[]> nfc;

    public DoorLock(String macAddress, byte[] resourceId, byte[] key, byte[] serialNumber) {
        this.mac = canonical(macAddress);
        this.resourceId = resourceId;
        this.key = key;
        this.serial = serialNumber;
    }

    /** The lock of a resource in the door server's seed, with its key, serial and blacklist. */
    public static DoorLock fromSeed(String resourceIdHex) throws IOException {
        for (JsonElement e : seed().getAsJsonArray("resources")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.get("resourceId").getAsString().equalsIgnoreCase(resourceIdHex)) continue;
            DoorLock lock = new DoorLock(r.get("macAddress").getAsString(), DoorTokens.hex(resourceIdHex),
                    DoorTokens.hex(r.get("lockKey").getAsString()), DoorTokens.hex(r.get("serialNumber").getAsString()));
            lock.blacklistVersion = r.get("blackListVersion").getAsString();
            for (JsonElement id : r.getAsJsonArray("blackList")) lock.blacklist.add(id.getAsInt());
            if (r.has("reservable") && r.get("reservable").getAsBoolean()) lock.reservationStatus = 1;
            return lock;
        }
        throw new IllegalArgumentException("No resource " + resourceIdHex + " in the seed");
    }

    /**
     * A lock as it leaves the factory: the manufacturer's factory key, and its serial number as its
     * resource id until a key update from the server gives it both anew.
     */
    public static DoorLock factoryNew(String macAddress, String serialHex) throws IOException {
        return new DoorLock(macAddress, DoorTokens.hex(serialHex), DoorTokens.hex(seed().get("factoryKey").getAsString()),
                DoorTokens.hex(serialHex));
    }

    private static JsonObject seed() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DoorServer.defaultSeed()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---------------------------------------------------------------- radio

    /** Comes into range: connections to its MAC reach it and scans see its advertisement. */
    public DoorLock install() {
        inRange = true;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("Door " + DoorTokens.hex(resourceId));
        shadow.setGattConnectionInterceptor(this::onConnect);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null && advertised == null) {
            advertised = scanResult(device);
            ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).addScanResult(advertised);
        }
        advertise();
        return this;
    }

    /** Goes out of range: no more advertisements, connection attempts never complete. */
    public void leave() {
        inRange = false;
        stopAdvertising();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null && advertised != null) {
            try {
                Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
                f.setAccessible(true);
                ((Set<?>) f.get(Shadow.extract(scanner))).remove(advertised);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        advertised = null;
        if (gatt != null) disconnect();
    }

    /** One advertisement to every scan running now. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!inRange || scanner == null) return;
        ScanResult result = scanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        for (ScanCallback cb : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks()) {
            cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Advertises every intervalMs (main looper time) until stopAdvertising() or leave(). */
    public void startAdvertising(long intervalMs) {
        stopAdvertising();
        advertising = new Runnable() {
            public void run() {
                advertise();
                handler.postDelayed(this, intervalMs);
            }
        };
        advertising.run();
    }

    public void stopAdvertising() {
        if (advertising != null) handler.removeCallbacks(advertising);
        advertising = null;
    }

    private ScanResult scanResult(BluetoothDevice device) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        write(ad, new byte[]{2, 0x01, 0x06});
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array();
        write(ad, new byte[]{17, 0x07});
        write(ad, reverse(uuid));
        byte[] status = reservationStatus >= 0 ? DoorTokens.tlv(0x48, new byte[]{(byte) reservationStatus}) : DoorTokens.tlv(DoorTokens.RESOURCE_ID, resourceId);
        write(ad, new byte[]{(byte) (3 + status.length), (byte) 0xff, 0x36, 0x08});
        write(ad, status);
        byte[] name = ("Door " + DoorTokens.hex(resourceId)).getBytes(StandardCharsets.US_ASCII);
        write(ad, new byte[]{(byte) (1 + name.length), 0x09});
        write(ad, name);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -58, SystemClock.elapsedRealtimeNanos());
    }

    // ---------------------------------------------------------------- GATT

    private void onConnect(BluetoothGatt newGatt) {
        if (!inRange) return;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        commandChar = null;
        state = 0;
        mtu = 23;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{CHAR_6901, CHAR_6902, CHAR_6903, CHAR_6904}) {
            int props = u.equals(CHAR_6903) ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    : BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                    | (u.equals(CHAR_6904) ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (!u.equals(CHAR_6903)) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                c.setValue(u.equals(CHAR_6902) ? DoorTokens.tlv(DoorTokens.RESOURCE_ID, resourceId) : new byte[0]);
            }
            service.addCharacteristic(c);
        }
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if (!c.getUuid().equals(CHAR_6903)) shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new Link());
        handler.post(() -> {
            if (gatt == newGatt) newGatt.connect();
        });
    }

    /** Sits between the shadow GATT and the phone's callback, seeing what the phone does. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            phone.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
            byte[] v = d.getValue();
            if (d.getUuid().equals(CCCD) && v != null && v.length > 0 && v[0] != 0 && prefer(d.getCharacteristic())) {
                commandChar = d.getCharacteristic();
                if (state == 0) handler.post(DoorLock.this::startSession);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            phone.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(CHAR_6903) && value != null) {
                handler.post(() -> {
                    if (state == 0) startSession();
                    else onResponse(value);
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            phone.onConnectionUpdated(g, interval, latency, timeout, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            phone.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            phone.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            phone.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            phone.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            phone.onPhyRead(g, txPhy, rxPhy, status);
        }
    }

    private boolean prefer(BluetoothGattCharacteristic c) {
        List<UUID> order = Arrays.asList(CHAR_6904, CHAR_6901, CHAR_6902);
        return order.contains(c.getUuid()) && (commandChar == null || order.indexOf(c.getUuid()) < order.indexOf(commandChar.getUuid()));
    }

    private void send(byte[] apdu) {
        if (nfc != null) {
            nfc.accept(apdu);
            return;
        }
        if (gatt == null || commandChar == null) return;
        commandChar.setValue(apdu);
        phone.onCharacteristicChanged(gatt, commandChar, apdu);
    }

    private void disconnect() {
        BluetoothGatt g = gatt;
        state = 0;
        nfc = null;
        if (g != null) g.disconnect();
    }

    // ---------------------------------------------------------------- APDU session (reader side)

    private void startSession() {
        if (nfc == null && (gatt == null || commandChar == null)) return;
        challenge = DoorTokens.random(16);
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        write(d, DoorTokens.tlv(DoorTokens.RESOURCE_ID, resourceId));
        write(d, DoorTokens.tlv(DoorTokens.CHALLENGE, challenge));
        write(d, DoorTokens.tlv(0x19, protocolVersion));
        write(d, DoorTokens.tlv(0x21, serial));
        write(d, DoorTokens.tlv(0x24, firmware));
        write(d, DoorTokens.tlv(0x20, buildHash));
        write(d, DoorTokens.tlv(0x26, DoorTokens.hex(mac.replace(":", ""))));
        write(d, DoorTokens.tlv(DoorTokens.TIMESTAMP, DoorTokens.minutes(now())));
        write(d, DoorTokens.tlv(0x03, new byte[]{(byte) battery}));
        if (reservationStatus >= 0) write(d, DoorTokens.tlv(0x48, new byte[]{(byte) reservationStatus}));
        for (byte[] log : logs) write(d, DoorTokens.tlv(0x22, log));
        challengeData = d.toByteArray();
        blocks.clear();
        int size = Math.max(1, Math.min(240, mtu - 3 - 5));
        for (int pos = 0; pos < challengeData.length; pos += size) {
            byte[] part = Arrays.copyOfRange(challengeData, pos, Math.min(challengeData.length, pos + size));
            blocks.add(apdu(0x02, 0, pos + size < challengeData.length ? 1 : 0, part));
        }
        state = SELECT;
        send(apdu(0xA4, 0x04, 0x00, aid));
    }

    private void onResponse(byte[] r) {
        if (r.length < 2) {
            disconnect();
            return;
        }
        int sw1 = r[r.length - 2] & 0xff, sw2 = r[r.length - 1] & 0xff;
        byte[] data = Arrays.copyOf(r, r.length - 2);
        if (state == SELECT || (state == CHALLENGE && !blocks.isEmpty())) {
            if (sw1 != 0x90) {
                disconnect();
                return;
            }
            state = CHALLENGE;
            reply = new ByteArrayOutputStream();
            send(blocks.poll());
        } else if (state == CHALLENGE || state == GET_RESPONSE) {
            write(reply, data);
            if (sw1 == 0x61 || sw1 == 0x9f) {
                state = GET_RESPONSE;
                int le = sw2 == 0 ? 256 : sw2;
                send(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) Math.min(le, Math.min(255, mtu - 3 - 2))});
            } else if (sw1 == 0x90) {
                state = COMPLETE;
                send(apdu(0x04, 0, 0, evaluate(reply.toByteArray())));
            } else {
                disconnect();
            }
        } else if (state == COMPLETE) {
            if (sw1 == 0x90) logs.clear();
            handler.post(this::disconnect);
            state = 0;
        }
    }

    /** Applies the packages in the phone's reply, checks its token; the PROTOCOL_COMPLETE data. */
    private byte[] evaluate(byte[] response) {
        List<byte[]> values = new ArrayList<>();
        collect(response, values);
        ByteArrayOutputStream receipts = new ByteArrayOutputStream();
        for (byte[] tlv : values) applyPackage(tlv, receipts);
        DoorTokens.Token token = null;
        for (byte[] candidate : values) {
            List<DoorTokens.Tlv> list = DoorTokens.parse(candidate);
            byte[] inner = list != null && list.size() == 1 && list.get(0).tag == DoorTokens.TOKEN ? list.get(0).value : candidate;
            token = DoorTokens.readToken(key, inner);
            if (token != null) break;
        }
        int result = check(token, DoorTokens.parse(response));
        results.add(result);
        logs.add(ByteBuffer.allocate(9).put(DoorTokens.minutes(now())).putInt(token == null ? 0 : token.tokenId).put((byte) result).array());
        return DoorTokens.concat(DoorTokens.concat(new byte[]{(byte) result},
                DoorTokens.tlv(DoorTokens.TIMESTAMP, DoorTokens.minutes(now()))), receipts.toByteArray());
    }

    private int check(DoorTokens.Token token, List<DoorTokens.Tlv> top) {
        if (token == null) return NO_TOKEN;
        if (!Arrays.equals(token.resourceId, resourceId)) return OTHER_LOCK;
        if (blacklist.contains(token.tokenId)) return BLACKLISTED;
        long now = now();
        if (now < token.notBefore || now >= token.notAfter) return OUTSIDE_WINDOW;
        if (!token.allows(now, zone)) return OUTSIDE_SCHEDULE;
        if (token.userKey != null && top != null) {
            for (DoorTokens.Tlv t : top) {
                if ((t.tag == DoorTokens.CHALLENGE || t.tag == 0xDD || t.tag == 0xED) && t.value.length == 20
                        && !MessageDigest.isEqual(t.value, DoorTokens.hmac(token.userKey, challenge))
                        && !MessageDigest.isEqual(t.value, DoorTokens.hmac(token.userKey, challengeData))) {
                    return BAD_SIGNATURE;
                }
            }
        }
        return GRANTED;
    }

    /** Every TLV (tag, length and value) in the data, nested ones included, and the data itself. */
    private static void collect(byte[] data, List<byte[]> out) {
        out.add(data);
        List<DoorTokens.Tlv> list = DoorTokens.parse(data);
        if (list == null || list.size() < 1) return;
        for (DoorTokens.Tlv t : list) {
            byte[] whole = DoorTokens.tlv(t.tag, t.value);
            if (list.size() > 1) out.add(whole);
            if (t.value.length > 0 && t.tag != DoorTokens.CHECKSUM) collect(t.value, out);
        }
    }

    private void applyPackage(byte[] tlv, ByteArrayOutputStream receipts) {
        List<DoorTokens.Tlv> one = DoorTokens.parse(tlv);
        if (one == null || one.size() != 1) return;
        int tag = one.get(0).tag;
        if (tag == DoorTokens.KEY_UPDATE) {
            List<DoorTokens.Tlv> body = DoorTokens.open(key, one.get(0).value);
            byte[] newKey = body == null ? null : DoorTokens.decrypt(key, DoorTokens.find(body, DoorTokens.NEW_KEY));
            if (newKey != null) {
                key = newKey;
                resourceId = DoorTokens.find(body, DoorTokens.RESOURCE_ID);
                write(receipts, DoorTokens.tlv(DoorTokens.KEY_UPDATE, resourceId));
            }
            return;
        }
        if (tag == DoorTokens.DESFIRE || tag == DoorTokens.RESOURCE_CONFIG || tag == DoorTokens.BLE_CONFIG) {
            byte[] settings = DoorTokens.unseal(key, one.get(0).value);
            if (settings != null) {
                configurations.add(String.format("%02x:", tag) + new String(settings, StandardCharsets.UTF_8));
                write(receipts, DoorTokens.tlv(0x70, new byte[]{(byte) tag}));
            }
            return;
        }
        List<DoorTokens.Tlv> body = DoorTokens.open(key, one.get(0).value);
        if (body == null) return;
        if (tag == DoorTokens.SET_TIME) {
            long time = DoorTokens.millis(DoorTokens.find(body, DoorTokens.TIMESTAMP), 0);
            if (Math.abs(time - now()) >= 60000L) setTime(time);
        } else if (tag == DoorTokens.UPDATE_BLACKLIST) {
            blacklistVersion = new String(DoorTokens.find(body, DoorTokens.BLACKLIST_VERSION), StandardCharsets.US_ASCII);
            blacklist.clear();
            for (DoorTokens.Tlv t : body) if (t.tag == DoorTokens.BLACKLISTED_TOKEN) blacklist.add(ByteBuffer.wrap(t.value).getInt());
            write(receipts, DoorTokens.tlv(0x54, blacklistVersion.getBytes(StandardCharsets.US_ASCII)));
        } else if (tag == DoorTokens.PIN_CODE_SETTING) {
            pinCodes.clear();
            pinCodes.addAll(Arrays.asList(new String(DoorTokens.find(body, DoorTokens.PIN_CODE_ARRAY), StandardCharsets.US_ASCII).split(",")));
            write(receipts, DoorTokens.tlv(0x6d, new byte[]{(byte) pinCodes.size()}));
        }
    }

    /**
     * A phone held to the lock's NFC reader: the same session over ISO-DEP. Each command goes to
     * toPhone (e.g. an HCE service's processCommandApdu); the phone's answers come back through
     * nfcResponse (e.g. from its sendResponseApdu).
     */
    public void tap(java.util.function.Consumer<byte[]> toPhone) {
        nfc = toPhone;
        mtu = 248;
        startSession();
    }

    public void nfcResponse(byte[] rapdu) {
        handler.post(() -> onResponse(rapdu));
    }

    // ---------------------------------------------------------------- state a test can look at or set

    /** The lock's clock (it keeps time by itself; a set-time package or setTime moves it). */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void setTime(long millis) {
        clockOffset = millis - System.currentTimeMillis();
    }

    public void setTimeZone(TimeZone zone) {
        this.zone = zone;
    }

    /** The 0x48 status it advertises: 0 assigned, 1 free, 2 booked, 3 releasing, 4 expired. */
    public void setReservationStatus(int status) {
        reservationStatus = status;
    }

    public void setBatteryLevel(int percent) {
        battery = percent;
    }

    /** The AID version it selects, e.g. "1.4.0". */
    public void setProtocolVersion(String version) {
        String[] v = version.split("\\.");
        aid = Arrays.copyOf(aid, aid.length);
        for (int i = 0; i < 3; i++) aid[10 + i] = (byte) Integer.parseInt(v[i]);
    }

    /** The outcome of every access so far (GRANTED or a denial code). */
    public List<Integer> results() {
        return new ArrayList<>(results);
    }

    public int openings() {
        int n = 0;
        for (int r : results) if (r == GRANTED) n++;
        return n;
    }

    public String macAddress() {
        return mac;
    }

    public byte[] resourceId() {
        return resourceId.clone();
    }

    public String blacklistVersion() {
        return blacklistVersion;
    }

    public List<String> pinCodes() {
        return new ArrayList<>(pinCodes);
    }

    /** Configurations applied so far, each "tag:settings". */
    public List<String> configurations() {
        return new ArrayList<>(configurations);
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] apdu(int ins, int p1, int p2, byte[] data) {
        byte[] a = new byte[5 + data.length];
        a[1] = (byte) ins;
        a[2] = (byte) p1;
        a[3] = (byte) p2;
        a[4] = (byte) data.length;
        System.arraycopy(data, 0, a, 5, data.length);
        return a;
    }

    private static String canonical(String mac) {
        String m = mac.replace(":", "").toUpperCase();
        return m.replaceAll("(..)(?!$)", "$1:");
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
