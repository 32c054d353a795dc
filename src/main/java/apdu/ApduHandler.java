/*
 * Drives one card-emulation exchange as a state machine. processApdu parses each command APDU,
 * dispatches on its instruction, returns the response bytes, and reports an error to the DeviceApi
 * listener when a failure comes while the session is still open. SELECT checks the AID and resets
 * per-session state. CHALLENGE and MAINTENANCE gather chained blocks in pendingData, hand the
 * assembled payload to the listener and wrap its reply in a TlvInputStream, which GET_RESPONSE
 * then drains in reader-sized pieces. PROTOCOL_COMPLETE passes the stored key and final data to
 * the listener. The ready flag marks the session as finished, and errorSent limits the listener to
 * one error report until it is reset.
 */
package apdu;

import android.os.Handler;

import app.push.BleResourceInfo;
import app.push.ResourceOptions;

import fi.oblenex.service.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import protocol.DeviceApi;

import resource.ResourceConnectorImpl;
import resource.ResourceConnectorProvider;

import tlv.Tlv;
import tlv.TlvException;
import tlv.TlvInputStream;

public class ApduHandler {

    public final String tag = "ApduHandler";

    // Reference to DeviceApi implementation
    private DeviceApi listener = null;

    /**
     * Collects the data of chained CHALLENGE or MAINTENANCE blocks (P2 = 1) until the closing
     * block (P2 = 0); it is set to null after assembly and on SELECT.
     */
    private ByteArrayOutputStream pendingData = null;
    /**
     * Reply still being sent to the reader; its nextStatus supplies the status word appended after
     * each piece.
     */
    private TlvInputStream responseStream = null;

    /**
     * Value of the last type-1 TLV seen in a CHALLENGE payload; PROTOCOL_COMPLETE passes it to
     * writeKeyData and then clears it.
     */
    private byte[] pendingKey = null;

    /**
     * Result of the latest parseResponse or sendCommand call; its callbacks receive pendingChunk.
     */
    private ResourceOptions session = null;

    /**
     * Filled by the TlvInputStream callback while a MAINTENANCE reply streams, and consumed when
     * the next command arrives.
     */
    private byte[] pendingChunk = null;

    private BleResourceInfo resource = null;

    /**
     * Becomes true when the exchange ends through completion, error or an empty reply; processApdu
     * and NFCService's timeout both consult it.
     */
    private boolean ready = false;
    private boolean maintenanceActive = false;
    private boolean hasResource = false;
    /**
     * Once true, reportError does nothing; only setErrorSent clears it.
     */
    private boolean errorSent = false;
    /**
     * Block size handed to each new TlvInputStream; setMtu replaces the 240 default.
     */
    private int mtu = 240;
    private String protocolVersion = null;
    private boolean legacyProtocol = false;

    /**
     * The listener comes from the global provider, so the provider must already hold a
     * ResourceConnectorImpl or the cast fails.
     */
    public ApduHandler() {
        this.handler = Util.getMainHandler();
        this.listener = ((ResourceConnectorImpl)ResourceConnectorProvider.getInstance()).getProtocol();
    }

    /**
     * A null resource leaves hasResource false, and that flag is forwarded to every
     * TlvInputStream.
     */
    public ApduHandler(BleResourceInfo resource) {
        this();
        this.resource = resource;
        this.hasResource = resource != null;
    }

    /**
     * A failure status while the session is open ends it and reports -4 once; a failure after
     * ready is set goes back to the reader without a new report.
     */
    public byte[] processApdu(byte[] apdu) {
        byte[] result = handleCommand(apdu);

        if (!isReady() && Arrays.equals(result, ApduCommand.statusFailure)) {
            try {
                setReady(true);
                reportError(-4);
            } catch (Throwable t) {
                Util.log(tag, t.getMessage(), t);
            }
        }
        return result;
    }

    public void setMtu (int mtu) {
        this.mtu = mtu;
        Util.log(tag, "Setting TLV_BLOCK_MTU=" + this.mtu);
    }

    /**
     * After a finished exchange, the resource is handed to the listener; a disconnect mid-exchange
     * reports -13 instead, under the same once-only rule.
     */
    public void onResourceDisconnected() {
        Util.log(tag, "onResourceDisconnected()");
        if (isReady()) {
            Util.log(tag, "calling onResourceDisconnected on Listener");
            try {
                listener.sendResource(resource);
            } catch (Exception e) {
                logError(e);
            }
        } else {
            reportError(-13);
        }
    }

    public void abortSession() {
        reportError(-4);
    }

    /**
     * Each case returns the complete response APDU; a failure here is the failure status word, and
     * processApdu decides whether to report it.
     */
    private byte[] handleCommand(byte[] apdu) {
        ApduCommand cmd;
        try {
             // Header errors end here as a failure status without touching any session state.
             cmd = new ApduCommand(apdu);
        } catch (ApduException e) {
            Util.log(tag, e.getMessage());
            return ApduCommand.statusFailure;
        }

        switch (cmd.getIns()) {
            case (byte) 0xA4: // SELECT
                logMessage("SELECT");
                byte[] aidBytes = cmd.getData();
                // Strip the optional 0xF0 prefix from the AID
                if (aidBytes.length > 0 && aidBytes[0] == (byte) 0xF0) {
                    // A 7-byte AID starting with 0xF0 becomes the six bytes that follow it.
                    byte[] temp = new byte[aidBytes.length - 1];
                    System.arraycopy(aidBytes, 1, temp, 0, temp.length);
                    aidBytes = temp;
                }
                // An unsupported AID reports 273 and fails; reportError sets ready, so processApdu
                // does not add -4 on top.
                if (!ApduCommand.isSupportedAid(aidBytes)) {
                    Util.log(tag, "This version Oblenex SDK does not support this APDU protocol version: " + ApduCommand.getAidVersion(cmd.getData()) + ", update required!");
                    reportError(273);
                    return ApduCommand.statusFailure;
                }
                try {
                    protocolVersion = ApduCommand.getAidVersion(aidBytes);
                    // protocolVersion becomes null for versions outside 1.x, and that null is
                    // still passed to setResourceName below.
                    if (ApduCommand.isIncompatibleVersion(protocolVersion)) {
                        protocolVersion = null;
                    }
                    // legacyProtocol is true for every version other than 1.3.0 and 1.4.0,
                    // including a null version.
                    if (!"1.3.0".equals(protocolVersion) && !"1.4.0".equals(protocolVersion)) {
                        legacyProtocol = true;
                    } else {
                        legacyProtocol = false;
                    }
                    // A new SELECT clears the previous exchange's key and partial data and reopens
                    // the session; listener errors are only logged, and SELECT still answers with
                    // success.
                    maintenanceActive = false;
                    setReady(false);
                    pendingKey = null;
                    pendingData = null;
                    listener.setResourceName(resource, protocolVersion);
                } catch (Exception e) {
                    logError(e);
                }
                return ApduCommand.statusSuccess;
            case 0x02: // CHALLENGE
                logMessage("CHALLENGE");
                try {
                    maintenanceActive = false;
                    // Delivers any chunk left from the previous reply before the new payload is
                    // handled; a callback error is logged and dropped.
                    try {
                        if (pendingChunk != null) {
                            if (session != null) {
                                session.dataCallback.onData(pendingChunk);
                            }
                            pendingChunk = null;
                        }
                    } catch (Throwable t) {
                        Util.log(tag, "Received error, ignored: " + t.getMessage(), t);
                    }
                    byte[] apduData;
                    // With P1 = 0 the payload may span several blocks: P2 = 1 appends and asks for
                    // more, P2 = 0 appends the last part and continues with the whole buffer, and
                    // any other P2 fails. A nonzero P1 uses this single block's data as the
                    // payload.
                    if (cmd.getP1() == 0) {
                        if (pendingData == null) {
                            pendingData = new ByteArrayOutputStream();
                        }
                        if (cmd.getP2() == 1) {
                            // more blocks follow
                            pendingData.write(cmd.getData());
                            return ApduCommand.statusSuccess;
                        } else if (cmd.getP2() == 0) {
                            // last block
                            pendingData.write(cmd.getData());
                            apduData = pendingData.toByteArray();
                            pendingData.reset();
                            pendingData = null;
                        } else {
                            return ApduCommand.statusFailure;
                        }
                    } else {
                        apduData = cmd.getData();
                    }
                    // Only the last type-1 TLV's value survives as pendingKey; a parse error jumps
                    // to the outer catch and fails.
                    List<Tlv> tlvs = Tlv.parseAll(apduData);
                    for (Tlv tlv : tlvs) {
                        if (tlv.getType() == 1) {
                            pendingKey = tlv.getValue().clone();
                        }
                    }
                    try {
                        session = listener.parseResponse(apduData);
                        if (session == null || session.data == null) {
                            return ApduCommand.statusFailure;
                        }
                        // An empty reply ends the session as ready but still answers with the
                        // failure status.
                        if (session.data.length == 0) {
                            setReady(true);
                            return ApduCommand.statusFailure;
                        } else {
                            // The first status word tells the reader how the reply continues; the
                            // bytes themselves are fetched with GET_RESPONSE.
                            responseStream = new TlvInputStream(session.data, hasResource, mtu);
                            return responseStream.nextStatus();
                        }
                    } catch (Exception e) {
                        logError(e);
                        return ApduCommand.statusFailure;
                    }
                } catch (Exception e) {
                    logError(e);
                    return ApduCommand.statusFailure;
                }
            case (byte) 0xC0: // GET_RESPONSE
                logMessage("GET_RESPONSE");
                try {
                    // A pending chunk is flushed here only while a MAINTENANCE exchange is active.
                    if (maintenanceActive && pendingChunk != null) {
                        if (session != null) {
                            session.dataCallback.onData(pendingChunk);
                        }
                        pendingChunk = null;
                    }
                } catch (Throwable t) {
                    Util.log(tag, "Received error, ignored: " + t.getMessage(), t);
                }

                // A length byte of 0x20 with 100 bytes buffered returns a 34-byte array: 32 data
                // bytes followed by the stream's next two-byte status.
                int requestedLen = cmd.getDataLength();
                int availableLen = responseStream != null ? responseStream.available() : 0;

                // Reject requests without a stream or for more data than is buffered
                if (responseStream == null || requestedLen > availableLen) {
                    logMessage("length: " + requestedLen + ", available: " + availableLen);
                    return ApduCommand.statusFailure;
                }

                byte[] rapdu = new byte[requestedLen + 2];
                responseStream.read(rapdu, 0, requestedLen);
                // The status is taken after the read, so it comes from the stream's state once
                // these bytes have been removed.
                System.arraycopy(responseStream.nextStatus(), 0, rapdu, requestedLen, 2);
                if (availableLen == 0) {
                    responseStream = null;
                }
                return rapdu;
            case 0x10: // MAINTENANCE
                logMessage("MAINTENANCE");
                try {
                    // Marks the exchange as maintenance, so later GET_RESPONSE and
                    // PROTOCOL_COMPLETE deliver pending chunks to the session.
                    maintenanceActive = true;
                    try {
                        if (pendingChunk != null) {
                            if (session != null) {
                                session.dataCallback.onData(pendingChunk);
                            }
                            pendingChunk = null;
                        }
                    } catch (Throwable t) {
                        Util.log(tag, "Received error, ignored: " + t.getMessage(), t);
                    }
                    byte[] commandData;
                    if (pendingData == null) {
                        pendingData = new ByteArrayOutputStream();
                    }
                    // Unlike CHALLENGE, every MAINTENANCE payload goes through pendingData, and P1
                    // is passed through to sendCommand instead of selecting single-block mode.
                    if (cmd.getP2() == 1) {
                        // more blocks follow
                        pendingData.write(cmd.getData());
                        return ApduCommand.statusSuccess;
                    } else if (cmd.getP2() == 0) {
                        // last block
                        pendingData.write(cmd.getData());
                        commandData = pendingData.toByteArray();
                        pendingData.reset();
                        pendingData = null;
                        session = new ResourceOptions();
                    } else {
                        return ApduCommand.statusFailure;
                    }
                    try {
                        session = listener.sendCommand(cmd.getP1(), commandData);
                        if (session == null) {
                            return ApduCommand.statusFailure;
                        }
                        if (session.data == null) {
                            return ApduCommand.statusFailure;
                        }
                    } catch (Exception e) {
                        logError(e);
                        return ApduCommand.statusFailure;
                    }
                    // A non-empty reply is streamed with the session's verbose setting, and each
                    // chunk the stream emits is parked in pendingChunk until the next command; an
                    // empty reply is a plain success.
                    if (session.data.length > 0) {
                        responseStream = new TlvInputStream(session.data, hasResource, mtu, session.settings.verbose,
                                data -> pendingChunk = data);
                        return responseStream.nextStatus();
                    } else {
                        return ApduCommand.statusSuccess;
                    }
                } catch (TlvException e) {
                    logError(e);
                    return ApduCommand.statusFailure;
                } catch (IOException e) {
                    logError(e);
                    return ApduCommand.statusFailure;
                }
            case 0x04: // PROTOCOL_COMPLETE
                logMessage("PROTOCOL_COMPLETE");
                try {
                    // The final chunk of a maintenance reply goes to the result callback rather
                    // than the data callback.
                    if (maintenanceActive && pendingChunk != null) {
                        if (session != null) {
                            session.resultCallback.onResult(pendingChunk);
                        }
                        pendingChunk = null;
                    }
                } catch (Throwable t) {
                    Util.log(tag, "Received error, ignored: " + t.getMessage(), t);
                }
                try {
                    maintenanceActive = false;
                    // Ready is set before writeKeyData, so even a listener failure leaves the
                    // session finished, and processApdu reports nothing for that failure status.
                    setReady(true);
                    listener.writeKeyData(pendingKey, cmd.getData());
                    pendingKey = null;
                    return ApduCommand.statusSuccess;
                } catch (Exception e) {
                    logError(e);
                    return ApduCommand.statusFailure;
                }
            default:
                logMessage("UNKNOWN COMMAND");
                return ApduCommand.statusFailure;
        }
    }
    
    private void setReady (boolean ready) {
        this.ready = ready;
    }

    private Handler handler = null;
    private Runnable timeoutTask = null;

    /**
     * Only the first call after construction, or after setErrorSent(false), reaches the listener;
     * it also ends the session so processApdu and the NFC timeout stop treating it as open.
     */
    public void reportError(final int errorCode) {
        if (!errorSent) {
            try {
                errorSent = true;
                setReady(true);
                listener.setResourceStatus(errorCode, resource);
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    private void logMessage(String msg) {
        Util.log(tag, msg);
    }
    private void logError(Throwable ex) {
        Util.log(tag, ex.getMessage(), ex);
    }

    public boolean isLegacyProtocol() {
        return this.legacyProtocol;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * NFCService sets this to true before reporting its own error, so a later failure from this
     * handler is not reported a second time.
     */
    public void setErrorSent(boolean errorSent) {
        this.errorSent = errorSent;
    }
}
