package resource;

import app.attest.CryptoManager;
import app.logic.OblenexLogic;
import app.push.BleResourceInfo;
import app.push.ResourceConfig;
import app.push.ResourceInfo;
import app.push.ResourceInfoImpl;
import app.push.ResourceOptions;

import database.AppRepository;
import database.AuthToken;
import database.ItemGroup;
import database.ResourceSummary;

import fi.oblenex.service.common.Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

import protocol.DeviceApi;
import protocol.ResourceEventDispatcher;

import tlv.Tlv;
import tlv.TlvException;

/**
 * The phone side of the access protocol, shared by the BLE and NFC transports. The lock's
 * CHALLENGE (ResourceId, Challenge and the lock's info TLVs) is answered with the resource's
 * Token, the HMAC of the challenge under the device key, whatever the server queued for the
 * lock (set time, the synced black list and PIN codes) and the configuration packages the
 * service hands over for an installation or an update. PROTOCOL_COMPLETE carries the lock's
 * verdict: first byte 0 is granted, any other value is the denial reason; BlacklistUpdateStatus,
 * ResourceConfigStatus and ScheduleUpdateStatus (PIN codes) receipts may follow.
 * Transport events are handed to the DeviceListener set by the service.
 */
public class ResourceConnectorImpl {

    private static final String TAG = "ResourceConnector";

    private DeviceApi.DeviceListener listener = null;

    /** MAC address of the lock the BLE transport is connected to; null over NFC. */
    private String currentMac = null;

    private ResourceInfoImpl current = null;

    private final DeviceApi protocol = new DeviceApi() {

        @Override
        public ResourceOptions parseResponse(byte[] message) {
            try {
                ResourceInfoImpl info = readInfo(message);
                current = info;
                byte[] challenge = null;
                for (Tlv tlv : Tlv.parseAll(message)) {
                    if (tlv.getType() == 0x15) {
                        challenge = tlv.getValue();
                    }
                }
                AuthToken token = info.getResourceIdBytes() == null ? null : OblenexLogic.resolveToken(info.getResourceIdBytes());
                // Configuration the service has for this lock (installation or update packages);
                // for a lock being installed it also brings the test token (keyH).
                ResourceConfig config = listener != null ? listener.handleResourceEvent(info) : null;
                boolean configured = config != null && config.isEnabled();
                byte[] tokenBytes = token != null && token.hasPayload() ? token.getPayload()
                        : configured ? config.getKeyH() : null;
                if (tokenBytes == null || challenge == null) {
                    Util.log(TAG, "No access token for resource " + info.getResourceIdHex());
                    notifyEvent(1, info);
                    return new ResourceOptions(new byte[0]);
                }
                dispatchInfo(info);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new Tlv((byte) 0x04, tokenBytes.length, tokenBytes).toBytes());
                byte[] signature = CryptoManager.getInstance().sign(challenge);
                out.write(new Tlv((byte) 0x15, signature.length, signature).toBytes());
                byte[] queued = ResourceEventDispatcher.getInstance().onResourceRequest(info);
                if (queued != null) {
                    out.write(queued);
                }
                // Black list and PIN code packages the last sync brought for this lock.
                AppRepository repository = AppRepository.getInstance(Util.getContext());
                ResourceSummary blackList = repository.getBlackList(info.getResourceId());
                if (blackList != null && blackList.getItems() != null) {
                    for (String item : blackList.getItems()) {
                        out.write(Util.base64Decode(item));
                    }
                }
                List<ItemGroup> pinCodes = repository.getPinCodes(info.getResourceId());
                if (pinCodes != null) {
                    for (ItemGroup group : pinCodes) {
                        for (String value : group.getValues()) {
                            out.write(Util.base64Decode(value));
                        }
                    }
                }
                if (configured) {
                    for (byte[] part : new byte[][]{config.getKeyA(), config.getKeyB(), config.getKeyC(),
                            config.getKeyE(), config.getKeyG()}) {
                        if (part != null) {
                            out.write(part);
                        }
                    }
                }
                return new ResourceOptions(out.toByteArray());
            } catch (Exception e) {
                Util.log(TAG, e.getMessage(), e);
                return null;
            }
        }

        @Override
        public ResourceOptions sendCommand(byte cmdId, byte[] payload) {
            try {
                ResourceInfoImpl info = readInfo(payload);
                current = info;
                dispatchInfo(info);
                byte[] queued = ResourceEventDispatcher.getInstance().onResourceRequest(info);
                return new ResourceOptions(queued);
            } catch (TlvException e) {
                Util.log(TAG, e.getMessage(), e);
                return null;
            }
        }

        @Override
        public void syncResources(BleResourceInfo[] infos, ResourceCallback callback) {
            if (listener != null) listener.onResourcesSynced(infos, callback);
        }

        @Override
        public void removeResource(BleResourceInfo info) {
            currentMac = info.getMacAddress();
            if (listener != null) listener.onResourceRemoved(info);
        }

        @Override
        public void resetResource(BleResourceInfo info) {
            if (listener != null) listener.onResourceReset(info);
        }

        @Override
        public void updateResource(BleResourceInfo info) {
            if (listener != null) listener.onResourceDeleted(info);
        }

        @Override
        public void setResourcePriority(BleResourceInfo info, int priority) {
            if (listener != null) listener.onResourceChanged(info, priority);
        }

        @Override
        public void setResourceName(BleResourceInfo info, String resourceName) {
            // Called at SELECT: an NFC session has no BLE resource.
            currentMac = info != null ? info.getMacAddress() : null;
            Util.log(TAG, "session started, protocol " + resourceName);
        }

        @Override
        public void setResourceStatus(int status, BleResourceInfo info) {
            ResourceInfoImpl event = current != null ? current : new ResourceInfoImpl();
            if (info != null && info.getMacAddress() != null) {
                event.setMacAddress(info.getMacAddress());
            }
            current = null;
            notifyEvent(status, event);
        }

        @Override
        public void setResourceSlot(BleResourceInfo info, int slot) {
            if (listener != null) listener.onResourceAdded(info.setRssi(slot));
        }

        @Override
        public void sendResource(BleResourceInfo info) {
            if (listener != null && current != null) listener.onResourceEventSent(current);
        }

        @Override
        public void activateResource(BleResourceInfo info) {
            currentMac = info.getMacAddress();
        }

        @Override
        public void writeKeyData(byte[] encryptionKey, byte[] keysOldAndNew) {
            ResourceInfoImpl info = current != null ? current : new ResourceInfoImpl().setResourceId(encryptionKey);
            int status = (keysOldAndNew == null || keysOldAndNew.length == 0) ? 1 : keysOldAndNew[0] & 0xff;
            info.setStatusCode(status);
            if (keysOldAndNew != null && keysOldAndNew.length > 1) {
                try {
                    byte[] rest = new byte[keysOldAndNew.length - 1];
                    System.arraycopy(keysOldAndNew, 1, rest, 0, rest.length);
                    for (Tlv tlv : Tlv.parseAll(rest)) {
                        if (tlv.getType() == 0x54) {
                            info.setRawData(tlv.getValue());
                            ResourceEventDispatcher.getInstance().onBlacklistDelivered(info);
                        } else if (tlv.getType() == 0x70) {
                            ResourceEventDispatcher.getInstance().onResourceConfigDelivered(info);
                        } else if (tlv.getType() == 0x6d) {
                            ResourceEventDispatcher.getInstance().onPinCodeCmdDelivered(info);
                        }
                    }
                } catch (TlvException e) {
                    Util.log(TAG, e.getMessage(), e);
                }
            }
            notifyEvent(status, info);
        }
    };

    private ResourceInfoImpl readInfo(byte[] data) throws TlvException {
        ResourceInfoImpl info = new ResourceInfoImpl()
                .setResourceType(currentMac != null ? "BLE" : "NFC")
                .setRawData(data);
        if (currentMac != null) {
            info.setMacAddress(currentMac);
        }
        List<Tlv> tlvs = Tlv.parseAll(data);
        for (Tlv tlv : tlvs) {
            byte[] v = tlv.getValue();
            switch (tlv.getType()) {
                case 0x01: info.setResourceId(v); break;
                case 0x03: info.setBatteryLevel(v.length > 0 ? v[0] & 0xff : -1); break;
                case 0x19: info.setProtocolVersion(v); break;
                case 0x20: info.setBuildHash(v); break;
                case 0x21: info.setSerialNumber(v); break;
                case 0x22: info.addResourceLog(v); break;
                case 0x23: info.setBatteryAlarm(v); break;
                case 0x24: info.setFirmwareInfo(v); break;
                case 0x25: info.setResourceTime(v); break;
                case (byte) 0x99: info.setErrorCodes(v); break;
                default: info.addPayload(tlv.toBytes()); break;
            }
        }
        return info;
    }

    private void dispatchInfo(ResourceInfoImpl info) {
        ResourceEventDispatcher dispatcher = ResourceEventDispatcher.getInstance();
        if (info.getFirmwareInfo() != null || info.getBuildHash() != null) {
            dispatcher.onResourceInfoReceived(info);
        }
        if (!info.getResourceLogs().isEmpty() || info.getBatteryAlarm() != null) {
            dispatcher.onBatteryAlarmOrLogReceived(info);
        }
    }

    private void notifyEvent(int status, ResourceInfo info) {
        if (listener != null) {
            listener.onResourceEvent(status, info);
        }
    }

    public DeviceApi getProtocol() {
        return protocol;
    }

    public void setListener(DeviceApi.DeviceListener listener) {
        this.listener = listener;
    }

    /** The NFC transport has no MAC; the BLE transport sets it when it connects. */
    public void setCurrentMac(String mac) {
        this.currentMac = mac;
    }
}
