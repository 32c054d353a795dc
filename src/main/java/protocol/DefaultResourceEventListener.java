/*
 * Handles events that a resource reports over the device protocol and, after a token check,
 * forwards them to the server-side logic. Each handler first resolves the resource's id bytes to
 * an auth token. Factory tokens stop all server contact, and device-info handling requires a
 * regular token. Acknowledgement-type events are posted to the "EventListener" handler to run
 * after 3000 or 5000 ms, while onResourceRequest fetches its data synchronously and returns it
 * decoded. Battery alarms and logs are packed into an EventLog and queued.
 */
package protocol;

import app.logic.OblenexLogic;
import app.push.ResourceInfo;
import database.AppRepository;
import database.AssetRecord;
import database.AuthToken;
import database.EventLog;
import fi.oblenex.service.common.Util;

import java.util.List;

public class DefaultResourceEventListener implements ResourceEventListener {
    @Override
    public void onPinCodeCmdDelivered(ResourceInfo resourceInfo) {
        Util.log("DefaultResourceEventListener", "onPinCodeCmdDelivered()");

        // The check runs before anything is scheduled, so an event from a factory-token resource
        // causes no server call.
        if (!isNotFactoryToken(resourceInfo.getResourceIdBytes())) {
            Util.log("DefaultResourceEventListener", "Token is factory token -> not communicating with server!");
            return;
        }

        // The delivery is marked later on the handler, using the resource id and the
        // PIN_DELIVERED_ENDPOINT key, rather than inside the event callback.
        Util.getHandler("EventListener").postDelayed(() -> {
            OblenexLogic.markMessageDelivered(resourceInfo.getResourceId(), "PIN_DELIVERED_ENDPOINT");
        }, 5000);
    }

    @Override
    public byte[] onResourceRequest(ResourceInfo resourceInfo) {
        // Returns null for factory tokens, so the caller gets no payload.
        if (!isNotFactoryToken(resourceInfo.getResourceIdBytes())) {
            Util.log("DefaultResourceEventListener", "Token is factory token -> not communicating with server!");
            return null;
        }

        byte[] result;
        // The fetch result is either a failure code or base64 data. The two codes below give null,
        // and any other string is base64-decoded. A null result would throw in the switch; the
        // dispatcher catches that and returns null.
        String retval = OblenexLogic.fetchRemote(resourceInfo.getResourceIdHex());
        switch (retval) {
            case "RESULT_SET_TIME_FAILED":
            case "RESULT_NO_INTERNET":
                return null;
        }

        result = Util.base64Decode(retval);
        return result;
    }

    /**
     * Stores the device information received from the resource and schedules its delivery
     * to the server when it has not been delivered yet.
     */
    @Override
    public void onResourceInfoReceived(ResourceInfo resourceInfo) {
        Util.log("DefaultResourceEventListener", "onResourceInfoReceived()");

        // Stricter than the other handlers: only REGULAR_TOKEN passes here, whereas they accept
        // any type other than FACTORY_TOKEN.
        if (!isRegularToken(resourceInfo.getResourceIdBytes())) {
            Util.log("DefaultResourceEventListener", "Token is factory token -> not communicating with server!");
            return;
        }

        AppRepository storage = AppRepository.getInstance(Util.getContext());
        // The field mapping matches what the add-resource request reads back: serial holds the
        // resource id, label the serial number text, owner the MAC address, address and type the
        // base64 firmware info and build hash, and status the protocol version.
        AssetRecord record = new AssetRecord();
        record.setSerial(resourceInfo.getResourceId());
        record.setLabel(resourceInfo.getSerialNumberText());
        record.setOwner(resourceInfo.getMacAddress());
        record.setAddress(Util.toBase64(resourceInfo.getFirmwareInfo()));
        record.setType(Util.toBase64(resourceInfo.getBuildHash()));
        record.setStatus(resourceInfo.getProtocolVersion());
        Util.log("DefaultResourceEventListener", "ProtocolVersion: " + resourceInfo.getProtocolVersion());

        // The record is stored as NOT_DELIVERED and synced 3000 ms later only when the repository
        // reports it undelivered, so a delivered record is not sent again.
        if (storage.isDeviceInfoUndelivered(record)) {
            storage.saveDeviceInfo(record, "NOT_DELIVERED");
            Util.getHandler("EventListener").postDelayed(() -> {
                OblenexLogic.syncResourceRecord(record);
            }, 3000);
        }
    }

    @Override
    public void onResourceConfigDelivered(ResourceInfo resourceInfo) {
        Util.log("DefaultResourceEventListener", "onResourceConfigDelivered()");

        if (!isNotFactoryToken(resourceInfo.getResourceIdBytes())) {
            Util.log("DefaultResourceEventListener", "Token is factory token -> not communicating with server!");
            return;
        }

        // The push payload is sent from the handler 5000 ms after the event.
        Util.getHandler("EventListener").postDelayed(() -> {
            OblenexLogic.sendPushPayload(resourceInfo);
        }, 5000);
    }

    @Override
    public void onBlacklistDelivered(ResourceInfo resourceInfo) {
        Util.log("DefaultResourceEventListener", "onBlacklistDelivered()");

        if (!isNotFactoryToken(resourceInfo.getResourceIdBytes())) {
            Util.log("DefaultResourceEventListener", "Token is factory token -> not communicating with server!");
            return;
        }

        Util.getHandler("EventListener").postDelayed(() -> {
            // The acknowledgement also runs later on the handler with the same 5000 ms delay.
            OblenexLogic.acknowledgeMessage(resourceInfo);
        }, 5000);
    }

    @Override
    public void onBatteryAlarmOrLogReceived(ResourceInfo resourceInfo) {
        Util.log("DefaultResourceEventListener", "onBatteryAlarmOrLogReceived()");

        if (!isNotFactoryToken(resourceInfo.getResourceIdBytes())) {
            Util.log("DefaultResourceEventListener", "Token is factory token -> not communicating with server!");
            return;
        }

        // Any non-null battery alarm object counts as an alarm; its content is not read.
        String alarm;
        if (resourceInfo.getBatteryAlarm() != null) {
            alarm = "true";
        } else {
            alarm = "false";
        }

        String[] resourceLog = null;
        // Example: two log entries give a two-element array of base64 strings. The EventLog's data
        // is the first one, and the whole array is passed on to queueEventLog.
        if (resourceInfo.getResourceLogs().size() > 0) {
            resourceLog = new String[resourceInfo.getResourceLogs().size()];
            List<byte[]> logData = resourceInfo.getResourceLogs();
            for (int i = 0; i < logData.size(); i++) {
                resourceLog[i] = Util.toBase64String(logData.get(i));
                Util.log("DefaultResourceEventListener", "Received event log: " + resourceLog[i]);
            }
        }

        // With no logs nothing is queued, even when a battery alarm is set.
        if (resourceLog != null && resourceLog.length > 0) {
            EventLog eventLog = new EventLog();
            eventLog.setResourceId(resourceInfo.getResourceId());
            eventLog.setSerialNr(Util.toBase64String(resourceInfo.getSerialNumber()));
            eventLog.setBatteryLevel(String.valueOf(resourceInfo.getBatteryLevel()));
            eventLog.setAlarm(alarm);
            eventLog.setData(resourceLog[0]);
            OblenexLogic.queueEventLog(eventLog, resourceLog, resourceInfo);
        } else {
            Util.log("DefaultResourceEventListener", "No event log found in the resource");
        }
    }

    /**
     * Check if current authentication token can be used to establish connection with the server
     *
     * @return true when not factory token
     */
    private boolean isNotFactoryToken(byte[] authTokenId) {
        if (authTokenId == null) {
            return false;
        }
        // A null token or a null payload counts as unusable, the same as a factory token.
        AuthToken token = OblenexLogic.resolveToken(authTokenId);
        return token != null && token.getPayload() != null &&
                token.getType() != AuthToken.TokenType.FACTORY_TOKEN;
    }

    /**
     * Check if current authentication token is a regular token
     *
     * @return true when regular token
     */
    private boolean isRegularToken(byte[] authTokenId) {
        if (authTokenId == null) {
            return false;
        }
        AuthToken token = OblenexLogic.resolveToken(authTokenId);
        return token != null && token.getPayload() != null &&
                token.getType() == AuthToken.TokenType.REGULAR_TOKEN;
    }
}
