package apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import database.AppRepository;
import database.AuthToken;

import door.DoorTestSupport;

import fi.oblenex.service.common.Util;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tlv.Tlv;
import tlv.TlvException;
import tlv.TlvInputStream;

/** The encoding rules the door jobs rest on: TLV, APDU and AID parsing, chunking, token windows. */
@RunWith(RobolectricTestRunner.class)
public class DoorProtocolRulesTest {

    @Before
    public void setUp() throws Exception {
        DoorTestSupport.freshLibrary();
        Util.initProtocolVersions();
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void tlvHasOneByteTagTwoByteBigEndianLengthAndRejectsShortData() throws Exception {
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 7);
        byte[] data = new byte[5 + 3 + 300];
        System.arraycopy(bytes(0x01, 0x00, 0x02, 0xAA, 0xBB, 0x15, 0x01, 0x2C), 0, data, 0, 8);
        System.arraycopy(big, 0, data, 8, 300);

        List<Tlv> tlvs = Tlv.parseAll(data);
        assertEquals(2, tlvs.size());
        assertArrayEquals(bytes(0xAA, 0xBB), tlvs.get(0).getValue());
        assertEquals(0x15, tlvs.get(1).getType());
        assertEquals(300, tlvs.get(1).getValue().length);
        assertArrayEquals(data, concat(tlvs.get(0).toBytes(), tlvs.get(1).toBytes()));

        try {
            Tlv.parseAll(Arrays.copyOf(data, 100));
            fail();
        } catch (TlvException expected) {
        }
    }

    @Test
    public void responseChunksNeverSplitATlvAndAreAnnouncedByStatusWords() throws Exception {
        // TLVs of 4, 4 and 5 bytes with a 10-byte block: chunks of 8 and 5.
        byte[] data = concat(bytes(0x01, 0x00, 0x01, 0x11), bytes(0x02, 0x00, 0x01, 0x22), bytes(0x03, 0x00, 0x02, 0x33, 0x44));
        TlvInputStream stream = new TlvInputStream(data, false, 10);
        assertArrayEquals(bytes(0x61, 8), stream.nextStatus());
        byte[] first = new byte[8];
        assertEquals(8, stream.read(first, 0, 8));
        assertArrayEquals(bytes(0x61, 5), stream.nextStatus());
        byte[] second = new byte[5];
        assertEquals(5, stream.read(second, 0, 5));
        assertArrayEquals(bytes(0x90, 0x00), stream.nextStatus());
        assertArrayEquals(data, concat(first, second));
    }

    @Test
    public void apduHeaderClassCommandAndLengthAreChecked() throws Exception {
        ApduCommand select = new ApduCommand(concat(bytes(0x00, 0xA4, 0x04, 0x00, 13), ApduCommand.aidVersion14));
        assertArrayEquals(ApduCommand.aidVersion14, select.getData());
        assertEquals(240, new ApduCommand(bytes(0x00, 0xC0, 0x00, 0x00, 0xF0)).getDataLength());

        for (byte[] bad : new byte[][]{
                bytes(0x00, 0xA4, 0x04),                       // header too short
                bytes(0x80, 0xA4, 0x04, 0x00, 0x00),           // class other than 00
                bytes(0x00, 0x99, 0x00, 0x00, 0x00),           // unknown command
                bytes(0x00, 0x02, 0x00, 0x00, 0x03, 0x01)}) {  // data shorter than Lc
            try {
                new ApduCommand(bad);
                fail(Util.bytesToHex(bad));
            } catch (ApduException expected) {
            }
        }
    }

    @Test
    public void aidNamesTheProtocolVersionAndOnlyConfiguredVersionsAreSupported() {
        assertEquals("1.3.0", ApduCommand.getAidVersion(ApduCommand.aidFlefs));
        assertEquals("1.5.0", ApduCommand.getAidVersion(ApduCommand.aidVersion15));
        assertEquals("2.0.0", ApduCommand.getAidVersion(ApduCommand.aidVersion20));
        assertTrue(ApduCommand.isSupportedAid(ApduCommand.aidVersion16));
        assertTrue(ApduCommand.isIncompatibleVersion("2.0.0"));
        byte[] future = ApduCommand.aidVersion20.clone();
        future[10] = 3;
        assertFalse(ApduCommand.isSupportedAid(future));
        assertNull(ApduCommand.getAidVersion(bytes(0x01, 0x02)));
    }

    private static AuthToken token(int payload, long from, long to, int scheduleId) {
        return new AuthToken().setPayload(new byte[]{(byte) payload})
                .setIssuer(String.valueOf(from)).setLabel(String.valueOf(to)).setExpiresIn(scheduleId);
    }

    @Test
    public void tokenInUseIsTheOneWhoseWindowHoldsNow() {
        AppRepository.getInstance(Util.getContext());
        long now = System.currentTimeMillis();
        long day = 86400000L;
        List<AuthToken> tokens = Arrays.asList(
                token(1, now - 3 * day, now - day, 0),    // expired
                token(2, now + day, now + 3 * day, 0),    // not yet valid
                token(3, now - day, now + day, 0));       // valid now
        assertArrayEquals(new byte[]{3}, Util.selectEntry("rid", tokens).getPayload());

        assertNull(Util.selectEntry("rid", tokens.subList(0, 2)).getPayload());

        // A scheduled token with no schedule stored for the resource still opens in its window.
        assertArrayEquals(new byte[]{4}, Util.selectEntry("rid",
                Arrays.asList(token(4, now - day, now + day, 9))).getPayload());
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }
}
