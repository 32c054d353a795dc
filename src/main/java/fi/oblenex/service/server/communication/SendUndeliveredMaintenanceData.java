package fi.oblenex.service.server.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logic.OblenexLogic;

import database.AppRepository;
import database.AssetRecord;
import database.DbResource;
import database.EventLog;
import database.ItemGroup;
import database.ResourceSummary;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends to the server what the locks reported while the server could not be reached: black list
 * and PIN code receipts, device infos and event logs. Registered for connectivity changes, it
 * sends them once the network is back; the sync and logout send them directly.
 */
public class SendUndeliveredMaintenanceData extends BroadcastReceiver {

    private static final String TAG = "SendUndeliveredMaintenanceData";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Util.isNetworkConnected(context) || !OblenexLogic.isLoggedIn()) {
            return;
        }
        Util.getHandler("EventListener").post(() -> {
            sendUndeliveredBlackList();
            sendUndeliveredDeviceInfo();
            sendUndeliveredPinCodes();
            sendUndeliveredEventLogs();
        });
    }

    private List<String> resourceIds() {
        List<String> ids = new ArrayList<>();
        List<DbResource> resources = AppRepository.getInstance(Util.getContext()).getAllUserResources();
        if (resources != null) {
            for (DbResource resource : resources) {
                ids.add(resource.getResourceIdText());
            }
        }
        return ids;
    }

    /** Black lists for which the lock gave a receipt (kept in the detail). */
    public void sendUndeliveredBlackList() {
        for (String id : resourceIds()) {
            List<ResourceSummary> list = AppRepository.getInstance(Util.getContext()).getUndeliveredBlackList(id);
            if (list == null) continue;
            for (ResourceSummary summary : list) {
                if (summary.getDetail() != null) {
                    OblenexLogic.sendResourceSummary(summary);
                }
            }
        }
    }

    public void sendUndeliveredDeviceInfo() {
        AppRepository repository = AppRepository.getInstance(Util.getContext());
        for (String id : resourceIds()) {
            List<AssetRecord> list = repository.getDeviceInfos(id);
            if (list == null) continue;
            for (AssetRecord record : list) {
                if (repository.isDeviceInfoUndelivered(record)) {
                    OblenexLogic.syncResourceRecord(record);
                }
            }
        }
    }

    /**
     * Codes the lock took but the server was not told about go to the delivered endpoint; codes
     * the lock refused go to the failed one.
     */
    public void sendUndeliveredPinCodes() {
        AppRepository repository = AppRepository.getInstance(Util.getContext());
        for (String id : resourceIds()) {
            List<ItemGroup> delivered = repository.getDeliveredPinCodes(id);
            if (delivered != null) {
                for (ItemGroup group : delivered) {
                    OblenexLogic.sendItem(group, "PIN_DELIVERED_ENDPOINT");
                }
            }
            List<ItemGroup> failed = repository.getUndeliveredPinCodes(id);
            if (failed != null) {
                for (ItemGroup group : failed) {
                    OblenexLogic.sendItem(group, "PIN_DELIVERY_FAILED_ENDPOINT");
                }
            }
        }
    }

    public void sendUndeliveredEventLogs() {
        for (String id : resourceIds()) {
            List<EventLog> logs = AppRepository.getInstance(Util.getContext()).getEventLogs(id);
            if (logs != null && !logs.isEmpty()) {
                OblenexLogic.sendEventLogs(logs.get(0));
            }
        }
    }

    // After a sync: the new accesses replace the old ones, so what the locks reported about the
    // old ones is sent first.

    public void deliverAuthTokenUpdates() {
        sendUndeliveredEventLogs();
    }

    public void deliverBlackListUpdates() {
        sendUndeliveredBlackList();
    }

    public void notifyReservationConfigurationDelivery() {
        sendUndeliveredDeviceInfo();
    }

    public void deliverReservationConfigurationUpdate() {
        Util.log(TAG, "reservation configuration is delivered with the sync");
    }

    public void sendAndSavePinCodeDeliveryStatus() {
        sendUndeliveredPinCodes();
    }
}
