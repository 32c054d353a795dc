package fi.oblenex.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.logic.JsonFailureException;
import app.logic.OblenexLogic;
import app.push.BleResourceInfo;
import app.push.ResourceConfig;
import app.push.ResourceFlags;
import app.push.ResourceInfo;

import app.remote.DefaultServerTask;

import ble.BleService;

import database.AppRepository;
import database.AssetRecord;
import database.DbResource;
import database.ProfileRecord;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import protocol.DeviceApi;

import resource.ResourceConnectorProvider;

/**
 * The door-access service: session (connect, refresh, disconnect), the user's resources, the
 * background BLE scan and opening a resource over BLE. Work runs on the "OblenexServiceHandler"
 * thread; callbacks are posted to the main thread (getCallbackHandler).
 *
 * Error codes given to onError: 1 general failure, 4 not connected, 6 login failed, 16 an
 * operation or scan is already active, 29 authentication token expired, 48 refresh failed,
 * -4 bad resource, -5 GATT error, -12 resource out of range, and the transport's own codes.
 * Access denials carry the lock's reason.
 */
public class OblenexService {

    private static final String TAG = "OblenexService";

    public interface ResultCallback {
        void onSuccess();

        void onError(int code);
    }

    public interface OblenexResourceListCallback {
        void onSuccess(List<OblenexResource> resources);

        void onError(int code);
    }

    public interface OblenexInstallationRequestListCallback {
        void onSuccess(List<OblenexInstallationRequest> requests);

        void onError(int code);
    }

    /** Answer to onSelectResource: the resource to open, or null for none. */
    public interface SelectResourceCallback {
        void select(OblenexResource resource);
    }

    public interface BLEResourceCallback {
        void onAccessGranted(OblenexResource resource);

        void onAccessDenied(OblenexResource resource, int code);

        void onResourceNotFound(OblenexResource resource);

        void onError(OblenexResource resource, int code);

        void onSelectResource(List<OblenexResource> resources, SelectResourceCallback callback);
    }

    /** A BLE operation that only delivers maintenance data (logs, configuration) to the lock. */
    public interface BLEResourceMaintenanceCallback extends BLEResourceCallback {
    }

    public static abstract class BackgroundScanCallback {
        public abstract void onResourceFound(OblenexResource resource);

        public abstract void onResourceLost(OblenexResource resource);

        public abstract void onError(int code);
    }

    /**
     * Error reports to the door-access server.
     */
    public static class Debug {

        public static void sendErrorReport(String message, boolean async) {
            Properties properties = new Properties();
            properties.put("OBLENEX_MESSAGE", message);
            sendErrorReport(properties, async);
        }

        public static void sendErrorReport(Properties properties, boolean async) {
            // A report about a failed report would start a loop.
            if (String.valueOf(properties.get("OBLENEX_SERVER_URL")).endsWith("/errorreport")) {
                return;
            }
            Properties report = new Properties();
            report.putAll(properties);
            report.put("OBLENEX_DEVICE", Build.MANUFACTURER + " " + Build.MODEL);
            report.put("OBLENEX_OS_VERSION", String.valueOf(Build.VERSION.SDK_INT));
            report.put("OBLENEX_USER_AGENT", OblenexLogic.getUserAgent());
            Runnable send = () -> new DefaultServerTask().sendErrorReport(report);
            if (async) {
                Util.getHandler("ErrorReportHandler").post(send);
            } else {
                send.run();
            }
        }
    }

    private static OblenexService instance = null;

    private final String domain;

    private BackgroundScanCallback scanCallback = null;
    private final List<String> foundMacs = new ArrayList<>();

    private OblenexResource operationResource = null;
    private BLEResourceCallback operationCallback = null;

    /** Packages for the lock of the running installation or update task, else null. */
    private ResourceConfig pendingConfig = null;

    /** What the lock told about itself in the last session. */
    private ResourceInfo lastInfo = null;

    private OblenexInstallationTask installationTask = null;
    private OblenexResourceUpdateTask updateTask = null;

    private OblenexService(Context context, String domain) throws OblenexException {
        this.domain = domain;
        try {
            OblenexLogic.initialize(context);
        } catch (JsonFailureException e) {
            throw new OblenexException(e.getMessage(), e);
        }
        Util.initProtocolVersions();
        ResourceConnectorProvider.getInstance().setListener(deviceListener);
    }

    public static synchronized OblenexService getInstance(Context context, String domain) throws OblenexException {
        if (instance == null) {
            instance = new OblenexService(context, domain);
        }
        return instance;
    }

    public static OblenexService getCurrentInstance() {
        return instance;
    }

    public static Handler getCallbackHandler() {
        return Util.getMainHandler();
    }

    private static Handler getWorker() {
        return Util.getHandler("OblenexServiceHandler");
    }

    /** Maps a server result code to the code given to onError. */
    static int toErrorCode(JsonFailureException e) {
        String result = e.getResult();
        if (result == null) return 1;
        switch (result) {
            case "RESULT_AUTH_TOKEN_EXPIRED":
                return 29;
            case "RESULT_LOGIN_FAILED":
            case "RESULT_OAUTH_LOGIN_FAILED":
            case "RESULT_OAUTH_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS":
            case "RESULT_ACCESS_FORBIDDEN":
                return 6;
            default:
                return 1;
        }
    }

    private static void postError(ResultCallback callback, int code) {
        getCallbackHandler().post(() -> callback.onError(code));
    }

    // ---- session ----

    public void connect(String domain, OblenexCredential credential, ResultCallback callback) {
        getWorker().post(() -> {
            try {
                OblenexLogic.setupSession(domain, credential.getSpec());
                getCallbackHandler().post(callback::onSuccess);
            } catch (JsonFailureException e) {
                Util.log(TAG, e.getMessage(), e);
                postError(callback, toErrorCode(e));
            }
        });
    }

    /**
     * Logs in again with the credential's (fresh) token, without clearing the session.
     */
    public void refresh(OblenexCredential credential, ResultCallback callback) {
        getWorker().post(() -> {
            if (!isConnected()) {
                postError(callback, 4);
                return;
            }
            OblenexLogic.setRefreshing(true);
            try {
                OblenexLogic.login(credential.getSpec());
                OblenexLogic.scheduleTokenExpiryCheck();
                getCallbackHandler().post(callback::onSuccess);
            } catch (JsonFailureException e) {
                Util.log(TAG, e.getMessage(), e);
                postError(callback, 48);
            } finally {
                OblenexLogic.setRefreshing(false);
            }
        });
    }

    public void disconnect(ResultCallback callback) {
        getWorker().post(() -> {
            try {
                if (scanCallback != null) {
                    stopBackgroundScan();
                }
                OblenexLogic.logout();
                getCallbackHandler().post(callback::onSuccess);
            } catch (JsonFailureException e) {
                Util.log(TAG, e.getMessage(), e);
                postError(callback, toErrorCode(e));
            }
        });
    }

    public boolean isConnected() {
        return OblenexLogic.isLoggedIn();
    }

    /** True while the stored token is before its expiry time. */
    public boolean isAuthenticationTokenValid() {
        return OblenexLogic.isAuthTokenExpired();
    }

    // ---- resources ----

    public void getOblenexResourceList(boolean sync, OblenexResourceListCallback callback) {
        getWorker().post(() -> {
            if (!isConnected()) {
                getCallbackHandler().post(() -> callback.onError(4));
                return;
            }
            try {
                if (sync) {
                    OblenexLogic.syncWithServer();
                }
                List<OblenexResource> resources = new ArrayList<>();
                List<DbResource> stored = AppRepository.getInstance(Util.getContext()).getAllUserResources();
                if (stored != null) {
                    for (DbResource r : stored) {
                        resources.add(new OblenexResource(r));
                    }
                }
                getCallbackHandler().post(() -> callback.onSuccess(resources));
            } catch (JsonFailureException e) {
                Util.log(TAG, e.getMessage(), e);
                int code = toErrorCode(e);
                getCallbackHandler().post(() -> callback.onError(code));
            }
        });
    }

    /** The installation requests pending for the user's installer accounts; sync fetches them anew. */
    public void getOblenexInstallationRequestList(boolean sync, OblenexInstallationRequestListCallback callback) {
        getWorker().post(() -> {
            if (!isConnected()) {
                getCallbackHandler().post(() -> callback.onError(4));
                return;
            }
            try {
                List<OblenexInstallationRequest> requests = new ArrayList<>();
                List<ProfileRecord> pending = OblenexLogic.getPendingItems(sync);
                if (pending != null) {
                    for (ProfileRecord r : pending) {
                        requests.add(new OblenexInstallationRequest(r));
                    }
                }
                getCallbackHandler().post(() -> callback.onSuccess(requests));
            } catch (JsonFailureException e) {
                Util.log(TAG, e.getMessage(), e);
                int code = toErrorCode(e);
                getCallbackHandler().post(() -> callback.onError(code));
            }
        });
    }

    /** The stored resource with this MAC address, or one made from the scan result. */
    private OblenexResource toResource(BleResourceInfo info) {
        AppRepository repository = AppRepository.getInstance(Util.getContext());
        String id = info.getMacAddress() == null ? null : repository.getUserResourceIdByMacAddress(info.getMacAddress());
        DbResource stored = id == null ? null : repository.getUserResource(id);
        OblenexResource resource = stored != null && stored.getResourceId() != null
                ? new OblenexResource(stored) : new OblenexResource(info);
        resource.setRSSI(info.getRssi()).setFriendlyName(info.getFriendlyName()).setScanRecord(info.getScanRecord());
        return resource;
    }

    // ---- background scan ----

    public void startBackgroundScan(BackgroundScanCallback callback) {
        if (scanCallback != null) {
            getCallbackHandler().post(() -> callback.onError(16));
            return;
        }
        scanCallback = callback;
        foundMacs.clear();
        BleService.startBackgroundScan();
    }

    public void stopBackgroundScan() {
        scanCallback = null;
        foundMacs.clear();
        BleService.stopBackgroundScanDefault();
    }

    public boolean isBackgroundScanActive() {
        return scanCallback != null;
    }

    // ---- opening a resource ----

    public boolean isOperationActive() {
        return operationCallback != null;
    }

    public void connectToResource(OblenexResource resource, BLEResourceCallback callback) throws OblenexException {
        startOperation(resource, callback);
    }

    public void accessResource(OblenexResource resource, BLEResourceCallback callback) throws OblenexException {
        startOperation(resource, callback);
    }

    /**
     * Like connectToResource; an active operation makes it throw with error 16, which the
     * maintenance runnables hand to the callback.
     */
    public void connectForMaintenance(OblenexResource resource, BLEResourceMaintenanceCallback callback, boolean maintenance) throws OblenexException {
        startOperation(resource, callback);
    }

    private synchronized void startOperation(OblenexResource resource, BLEResourceCallback callback) throws OblenexException {
        if (operationCallback != null) {
            throw new OblenexException("Operation already active", 16);
        }
        String mac = resource.getMacAddress();
        if (mac == null) {
            throw new OblenexException("Resource has no BLE address", -4);
        }
        operationResource = resource;
        operationCallback = callback;
        BleService.connect(Util.formatMacAddress(mac));
    }

    private synchronized BLEResourceCallback endOperation() {
        BLEResourceCallback callback = operationCallback;
        operationCallback = null;
        return callback;
    }

    private OblenexResource resultResource(ResourceInfo info) {
        OblenexResource resource = operationResource != null ? operationResource : new OblenexResource(info);
        return resource.setHardware(info);
    }

    /** Receives the transports' events (see ResourceConnectorImpl). */
    private final DeviceApi.DeviceListener deviceListener = new DeviceApi.DeviceListener() {

        @Override
        public void onResourceAdded(BleResourceInfo info) {
            BackgroundScanCallback callback = scanCallback;
            if (callback == null) return;
            foundMacs.add(info.getMacAddress());
            OblenexResource resource = toResource(info);
            getCallbackHandler().post(() -> callback.onResourceFound(resource));
        }

        @Override
        public void onResourceDeleted(BleResourceInfo info) {
            BackgroundScanCallback callback = scanCallback;
            if (callback == null || !foundMacs.remove(info.getMacAddress())) return;
            OblenexResource resource = toResource(info);
            getCallbackHandler().post(() -> callback.onResourceLost(resource));
        }

        @Override
        public void onResourceReset(BleResourceInfo info) {
            BLEResourceCallback callback = endOperation();
            if (callback == null) return;
            OblenexResource resource = operationResource;
            getCallbackHandler().post(() -> callback.onResourceNotFound(resource));
        }

        @Override
        public void onResourceEvent(int status, ResourceInfo info) {
            if (info != null && info.getSerialNumber() != null) {
                lastInfo = info;
            }
            BLEResourceCallback callback = endOperation();
            if (callback == null) {
                // No operation waits for it, e.g. an NFC session or a scan error.
                BackgroundScanCallback scan = scanCallback;
                if (status < 0 && scan != null && (info == null || info.getResourceId() == null)) {
                    getCallbackHandler().post(() -> scan.onError(status));
                }
                Util.log(TAG, "resource event " + status);
                return;
            }
            OblenexResource resource = resultResource(info);
            if (status == 0) {
                getCallbackHandler().post(() -> callback.onAccessGranted(resource));
            } else if (status > 0) {
                getCallbackHandler().post(() -> callback.onAccessDenied(resource, status));
            } else {
                getCallbackHandler().post(() -> callback.onError(resource, status));
            }
        }

        @Override
        public void onResourcesSynced(BleResourceInfo[] infos, DeviceApi.ResourceCallback callback) {
            BLEResourceCallback operation = operationCallback;
            if (operation == null) return;
            List<OblenexResource> list = new ArrayList<>();
            for (BleResourceInfo info : infos) {
                list.add(toResource(info));
            }
            getCallbackHandler().post(() -> operation.onSelectResource(list, selected -> {
                for (int i = 0; i < infos.length; i++) {
                    if (list.get(i) == selected) {
                        callback.onResult(infos[i]);
                        return;
                    }
                }
                callback.onResult(null);
            }));
        }

        @Override
        public void onResourceChanged(BleResourceInfo info, int changeFlags) {
        }

        @Override
        public void onResourceUpdated(BleResourceInfo info, int changeFlags) {
        }

        @Override
        public void onResourceRemoved(BleResourceInfo info) {
            Util.log(TAG, "connecting to " + info.getMacAddress());
        }

        @Override
        public ResourceFlags createResourceEvent(ResourceInfo rInfo) {
            return new ResourceFlags.ResourceFlagsBuilder().build();
        }

        @Override
        public ResourceConfig handleResourceEvent(ResourceInfo rInfo) {
            ResourceConfig config = pendingConfig;
            return config != null ? config : new ResourceConfig.ResourceConfigBuilder().build();
        }

        @Override
        public void onResourceEventComplete(ResourceInfo rInfo, ResourceConfig c) {
        }

        @Override
        public void onResourceEventRequested(ResourceInfo rInfo) {
        }

        @Override
        public void onResourceEventFailed(ResourceInfo rInfo) {
        }

        @Override
        public void onResourceEventSent(ResourceInfo rInfo) {
            Util.log(TAG, "session closed by the resource");
        }
    };

    // ---- installation (lock provisioning) ----

    public OblenexInstallationTask getInstallationTask() {
        return installationTask;
    }

    /**
     * A lock fresh from the factory is read first (its serial, firmware and protocol come with
     * its challenge; the phone has no token for it yet), then the server makes its configuration
     * (/newresource: keys, time, test token) and a second session delivers it; the lock answers
     * the test token with access granted.
     */
    void processInstallationTask(OblenexInstallationTask task) throws OblenexException {
        if (task.getStatus() != OblenexInstallationTask.STATUS_INSTALLATION_PENDING) {
            throw new OblenexException("Installation task is not pending", 16);
        }
        installationTask = task;
        task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_ONGOING);
        OblenexInstallationRequest request = task.getOblenexInstallationRequest();
        OblenexResource resource = task.getOblenexResource();
        OblenexInstallationTask.ProgressListener progress = task.getProgressListener();
        lastInfo = null;
        try {
            startOperation(resource, new LockTaskCallback() {
                @Override
                void done(OblenexResource r, int code) {
                    ResourceInfo info = lastInfo;
                    if (info == null) {
                        failInstallation(task, code);
                        return;
                    }
                    getWorker().post(() -> configureNewLock(task, request, resource, info, progress));
                }
            });
        } catch (OblenexException e) {
            installationTask = null;
            task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_PENDING);
            throw e;
        }
    }

    private void configureNewLock(OblenexInstallationTask task, OblenexInstallationRequest request, OblenexResource resource,
                                  ResourceInfo info, OblenexInstallationTask.ProgressListener progress) {
        progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION,
                OblenexInstallationTask.ProgressListener.STATUS_STARTED);
        if (!Util.isResourceProtocolSupported(info.getProtocolVersion(), true)) {
            failInstallation(task, 273);
            return;
        }
        // The configuration is kept under the resource id the request plans for the lock.
        AssetRecord record = new AssetRecord();
        record.setSerial(Util.toBase64(request.getResourceId()));
        record.setLabel(info.getSerialNumberText());
        record.setOwner(resource.getMacAddress());
        record.setAddress(Util.toBase64(info.getFirmwareInfo()));
        record.setType(Util.toBase64(info.getBuildHash()));
        record.setStatus(info.getProtocolVersion());
        database.ResourceConfig config = OblenexLogic.addResource(request.getInstallationRequestId(), record);
        if (config == null || !config.isActive()) {
            progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION,
                    OblenexInstallationTask.ProgressListener.STATUS_FAILURE);
            failInstallation(task, 1);
            return;
        }
        progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION,
                OblenexInstallationTask.ProgressListener.STATUS_SUCCESS);
        progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_KEY_UPDATE,
                OblenexInstallationTask.ProgressListener.STATUS_STARTED);
        pendingConfig = new ResourceConfig.ResourceConfigBuilder().setEnabled(true)
                .setKeyA(config.getKeyUpdate()).setKeyB(config.getConfigTime()).setKeyC(config.getDesfireConfig())
                .setKeyE(config.getResourceConfig()).setKeyG(config.getBleConfig()).setKeyH(config.getTestToken()).build();
        try {
            startOperation(resource, new LockTaskCallback() {
                @Override
                void done(OblenexResource r, int code) {
                    pendingConfig = null;
                    if (code == 0) {
                        progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_KEY_UPDATE,
                                OblenexInstallationTask.ProgressListener.STATUS_SUCCESS);
                        task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL);
                        task.getSuccessCallback().onSuccess(task);
                    } else {
                        progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_KEY_UPDATE,
                                OblenexInstallationTask.ProgressListener.STATUS_FAILURE);
                        failInstallation(task, code);
                    }
                }
            });
        } catch (OblenexException e) {
            pendingConfig = null;
            failInstallation(task, e.getErrorCode());
        }
    }

    private void failInstallation(OblenexInstallationTask task, int reason) {
        task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_FAILED);
        getCallbackHandler().post(() -> task.getFailureCallback().onFailure(task, reason));
    }

    void cancelInstallationTask(OblenexInstallationTask task) throws OblenexException {
        int status = task.getStatus();
        if (status != OblenexInstallationTask.STATUS_INSTALLATION_PENDING
                && status != OblenexInstallationTask.STATUS_INSTALLATION_FAILED) {
            throw new OblenexException("Installation task cannot be cancelled now", 16);
        }
        task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_CANCELLED);
        if (installationTask == task) installationTask = null;
    }

    /** Reports the outcome of the installation to the server (/resourcecomplete). */
    void finalizeInstallationTask(OblenexInstallationTask task, OblenexInstallationTask.OnFinalizedCallback callback) throws OblenexException {
        int status = task.getStatus();
        if (status != OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL
                && status != OblenexInstallationTask.STATUS_INSTALLATION_FAILED) {
            throw new OblenexException("Installation task is not finished", 16);
        }
        boolean success = status == OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL;
        OblenexInstallationRequest request = task.getOblenexInstallationRequest();
        getWorker().post(() -> {
            try {
                String result = OblenexLogic.updateReservation(request.getInstallationRequestId(),
                        request.getResourceSerialNumber(), success, success ? "OK" : "FAILED");
                boolean ok = "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_SUCCESSFUL".equals(result);
                task.setStatus(ok ? OblenexInstallationTask.STATUS_FINALIZATION_SUCCESSFUL
                        : OblenexInstallationTask.STATUS_FINALIZATION_FAILED);
                if (ok) {
                    installationTask = null;
                    getCallbackHandler().post(() -> callback.onSuccess(task));
                } else {
                    getCallbackHandler().post(() -> task.getFailureCallback().onFailure(task, 1));
                }
            } catch (JsonFailureException e) {
                task.setStatus(OblenexInstallationTask.STATUS_FINALIZATION_FAILED);
                getCallbackHandler().post(() -> task.getFailureCallback().onFailure(task, toErrorCode(e)));
            }
        });
    }

    // ---- configuration update ----

    public OblenexResourceUpdateTask getActiveUpdateTask() {
        return updateTask;
    }

    /**
     * Fetches the update's configuration from the server and delivers it to the lock over BLE.
     */
    void processResourceUpdateTask(OblenexResourceUpdateTask task) throws OblenexException {
        if (task.getStatus() != OblenexResourceUpdateTask.STATUS_UPDATE_PENDING) {
            throw new OblenexException("Update task is not pending", 16);
        }
        updateTask = task;
        task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_ONGOING);
        OblenexResourceUpdateService.ResourceUpdateRequest request = task.getResourceUpdateRequest();
        OblenexResourceUpdateTask.ProgressListener progress = task.getProgressListener();
        getWorker().post(() -> {
            progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION,
                    OblenexInstallationTask.ProgressListener.STATUS_STARTED);
            database.TokenConfig config = OblenexLogic.getResourceUpdate(request.getUpdateRequestId(),
                    Util.toBase64String(request.getResourceId()));
            if (config == null) {
                failUpdate(task, 1);
                return;
            }
            progress.onProgressChange(task, OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION,
                    OblenexInstallationTask.ProgressListener.STATUS_SUCCESS);
            OblenexResource resource = task.getOblenexResource();
            java.io.ByteArrayOutputStream tlvs = new java.io.ByteArrayOutputStream();
            if (config.getResourceConfig() != null) {
                for (database.TokenConfig.KeyPart part : config.getResourceConfig()) {
                    if (part.getSalt() != null) tlvs.write(part.getSalt(), 0, part.getSalt().length);
                }
            }
            pendingConfig = new ResourceConfig.ResourceConfigBuilder().setEnabled(true)
                    .setKeyB(config.getConfigTime()).setKeyC(config.getDesfireConfig())
                    .setKeyE(tlvs.size() > 0 ? tlvs.toByteArray() : null).setKeyG(config.getBleConfig()).build();
            try {
                startOperation(resource, new LockTaskCallback() {
                    @Override
                    void done(OblenexResource r, int code) {
                        pendingConfig = null;
                        if (code == 0) {
                            task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_SUCCESSFUL);
                            task.getSuccessCallback().onSuccess(task);
                        } else {
                            failUpdate(task, code);
                        }
                    }
                });
            } catch (OblenexException e) {
                pendingConfig = null;
                failUpdate(task, e.getErrorCode());
            }
        });
    }

    private void failUpdate(OblenexResourceUpdateTask task, int code) {
        task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_FAILED);
        getCallbackHandler().post(() -> task.getFailureCallback().onFailure(task, code));
    }

    void cancelResourceUpdateTask(OblenexResourceUpdateTask task) throws OblenexException {
        int status = task.getStatus();
        if (status != OblenexResourceUpdateTask.STATUS_UPDATE_PENDING
                && status != OblenexResourceUpdateTask.STATUS_UPDATE_FAILED) {
            throw new OblenexException("Update task cannot be cancelled now", 16);
        }
        task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_CANCELLED);
        if (updateTask == task) updateTask = null;
    }

    /** Reports the outcome of the update to the server (/resourceUpdateComplete). */
    void finalizeResourceUpdateTask(OblenexResourceUpdateTask task, OblenexResourceUpdateTask.OnFinalizedCallback callback) throws OblenexException {
        int status = task.getStatus();
        if (status != OblenexResourceUpdateTask.STATUS_UPDATE_SUCCESSFUL
                && status != OblenexResourceUpdateTask.STATUS_UPDATE_FAILED) {
            throw new OblenexException("Update task is not finished", 16);
        }
        String outcome = status == OblenexResourceUpdateTask.STATUS_UPDATE_SUCCESSFUL ? "SUCCESS" : "FAILED";
        long ticketId = task.getResourceUpdateRequest().getUpdateRequestId();
        getWorker().post(() -> {
            try {
                String result = OblenexLogic.getResourceStatus(ticketId, outcome);
                boolean ok = "RESULT_SEND_RESOURCE_UPDATE_STATUS_SUCCESSFUL".equals(result);
                task.setStatus(ok ? OblenexResourceUpdateTask.STATUS_UPDATE_FINALIZATION_SUCCESSFUL
                        : OblenexResourceUpdateTask.STATUS_UPDATE_FINALIZATION_FAILED);
                if (ok) {
                    updateTask = null;
                    getCallbackHandler().post(() -> callback.onSuccess(task));
                } else {
                    getCallbackHandler().post(() -> task.getFailureCallback().onFailure(task, 1));
                }
            } catch (JsonFailureException e) {
                task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_FINALIZATION_FAILED);
                getCallbackHandler().post(() -> task.getFailureCallback().onFailure(task, toErrorCode(e)));
            }
        });
    }

    /** Folds the outcomes of a lock session into one result code (0 = done). */
    private static abstract class LockTaskCallback implements BLEResourceMaintenanceCallback {
        abstract void done(OblenexResource resource, int code);

        public void onAccessGranted(OblenexResource resource) {
            done(resource, 0);
        }

        public void onAccessDenied(OblenexResource resource, int code) {
            done(resource, code);
        }

        public void onResourceNotFound(OblenexResource resource) {
            done(resource, -12);
        }

        public void onError(OblenexResource resource, int code) {
            done(resource, code);
        }

        public void onSelectResource(List<OblenexResource> resources, SelectResourceCallback callback) {
            callback.select(null);
        }
    }
}
