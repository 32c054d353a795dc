/*
 * Gives each server operation one method that builds the matching task, runs it through
 * ServerTask.execute on the shared handler thread, and returns its result string. Most methods
 * call getResult at once and so block until request and onResult have both finished. Methods that
 * return void start the task and return right away. In those, the caller's StringTransform is
 * adapted as the task's listener, so the callback is the only way to receive the result, and it
 * runs on the handler thread. Query strings are built here and appended to the endpoint URLs
 * imported from ApiUrls.
 */
package app.remote;

import static app.remote.ApiUrls.*;

import database.AssetRecord;
import database.EventLog;
import database.ItemGroup;
import database.ResourceSummary;
import database.UserProfile;
import fi.oblenex.service.common.Util;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Starts the server request tasks.
 */
abstract class ServiceClient {

    /**
     * Performs the OAuth2 login and waits for its result.
     */
    public String submitRegistration(String authorizationProvider, String authCode, String domain,
            String authToken, String refreshToken) {
        // The empty listener discards the result in onResult; the value still comes back through
        // getResult.
        OAuth2LoginTask task = new OAuth2LoginTask(result -> {}, authorizationProvider, authCode, domain,
                authToken, refreshToken);
        return task.execute(oauthLoginUrl).getResult();
    }

    /**
     * Runs the OAuth2 login request directly on the calling thread.
     */
    public String submitRegistrationSync(String authorizationProvider, String authCode, String domain,
            String authToken, String refreshToken) {
        // Unlike submitRegistration, this skips execute. request runs on the caller's thread and
        // onResult is never called, so the listener and its logging are bypassed.
        OAuth2LoginTask task = new OAuth2LoginTask(result -> {}, authorizationProvider, authCode, domain,
                authToken, refreshToken);
        return task.request(oauthLoginUrl);
    }


    public String requestByPair(String authToken, String refreshToken) {
        // Blocks the caller until the login request and its onResult have finished.
        LoginTask task = new LoginTask(result -> {}, authToken, refreshToken);
        return task.execute(loginUrl).getResult();
    }


    public String fetchTimeWithCallback(String region, StringTransform callback) {
        // The method reference turns the callback into the task's listener, so it runs on the
        // handler thread before getResult returns.
        SetTimeTask task = new SetTimeTask(callback::transform);
        // The region is appended to the set-time URL in encoded form.
        return task.execute(appendEncoded(setTimeUrl, region)).getResult();
    }

    public String fetchAccesses() {
        PersonalInfoTask task = new PersonalInfoTask(result -> {});
        return task.execute(myProfileUrl).getResult();
    }


    public String fetchResourceStatus(int role) {
        // The role is handed to the task's constructor; this method only picks the endpoint.
        ReservationLocationListTask task = new ReservationLocationListTask(role);
        return task.execute(listReservationLocationsUrl).getResult();
    }

    public String fetchCategoryData(long locationId, int roleId, long categoryId) {
        ReservationResourceListTask task = new ReservationResourceListTask(roleId);
        // Builds a raw query, e.g. location 12 and category 3 give
        // "?locationId=12&categorySetId=3".
        StringBuilder url = new StringBuilder("?locationId=").append(locationId);
        url.append("&categorySetId=");
        url.append(categoryId);
        return task.execute(appendRaw(findResourcesUrl, url.toString())).getResult();
    }

    public String fetchFloorData(long locationId, int roleId, long floorId) {
        ReservationResourceListTask task = new ReservationResourceListTask(roleId);
        // Same query shape with floorId, e.g. "?locationId=12&floorId=4", appended raw without
        // encoding.
        return task.execute(appendRaw(findResourcesUrl, "?locationId=" + locationId + "&floorId=" + floorId)).getResult();
    }

    public String fetchSingle(String resourceId) {
        // The task's constructor reads the locally stored resource on this calling thread, so the
        // resource must already be stored before this is called.
        ContinueResourceReservationTask task = new ContinueResourceReservationTask(result -> { }, resourceId);
        return task.execute(continueReservationUrl).getResult();
    }

    public String fetchRangeData(String identifier, long startDate, long endDate) {
        AsyncReserveResource task = new AsyncReserveResource(result -> {}, identifier, startDate, endDate);
        return task.execute(reserveUrl).getResult();
    }

    public String updateReservationStatus(String resourceId, String status, String scanRecord) {
        // The constructor also reads the stored resource to get its account id; no local state is
        // changed on any answer.
        UpdateResourceReservationStatusTask task = new UpdateResourceReservationStatusTask(result -> { }, resourceId, status, scanRecord);
        return task.execute(updateResourceStatusUrl).getResult();
    }

    public String fetchProfile() throws ExecutionException, InterruptedException {
        ResourceTypeListTask task = new ResourceTypeListTask();
        return task.execute(resourceTypeUrl).getResult();
    }

    public String requestByPairAlt(String token1, String token2) {
        AsyncChangePassword task = new AsyncChangePassword(result -> {}, token1, token2);
        return task.execute(changePasswordUrl).getResult();
    }

    public String fetchNotifications() {
        UserAccountsTask task = new UserAccountsTask(result -> {});
        return task.execute(myAccountsUrl).getResult();
    }

    /**
     * Synchronizes the user's resource accesses and waits for the result.
     */
    public String fetchDeliveryStatus() {
        // The transformer returns null, and that return value is ignored by onResult; the result
        // comes back through getResult.
        SynchronizeAccessesTask task = new SynchronizeAccessesTask(Util.getContext(), result -> null);
        return task.execute(synchronizeUrl).getResult();
    }

    public void syncUndelivered(StringTransform callback) {
        // The wrapper calls the callback and returns the same string; the returned value is not
        // used by the task.
        SynchronizeAccessesTask task = new SynchronizeAccessesTask(result -> {
            callback.transform(result);
            return  result;
        });
        // getResult is not called, so this returns at once and the callback gets the result later
        // on the handler thread.
        task.execute(synchronizeUrl);
    }

    public String fetchDefaultSettings() {
        CurrentReservationListTask task = new CurrentReservationListTask(Util.getContext(), result -> null);
        return task.execute(currentReservationUrl).getResult();
    }

    public String fetchDeviceList() {
        ResourceScheduleTask resourceScheduleTask = new ResourceScheduleTask(Util.getContext(), nothing -> null);
        return resourceScheduleTask.execute(currentUserScheduleUrl).getResult();
    }


    public void fetchDefaultSettingsWithCallback(StringTransform callback) {
        // An anonymous callback is used here instead of a lambda; it forwards the result and
        // returns it unchanged.
        CurrentReservationListTask task = new CurrentReservationListTask(Util.getContext(), new CurrentReservationListTask.CurrentReservationCallback() {

            @Override
            public String handle(String result) {
                callback.transform(result);
                return result;
            }
        });

        // Fire-and-forget, like syncUndelivered; the caller learns the result only through the
        // callback.
        task.execute(currentReservationUrl);
    }


    public String releaseReservation(String resourceId) {
        ResourceReservationReleaseTask task = new ResourceReservationReleaseTask(result -> {}, resourceId);
        return task.execute(freeReservationUrl).getResult();
    }

    public String fetchResourceUpdateLocation() {
        LocationListTask task = new LocationListTask(result -> {});
        return task.execute(resourceUpdateLocationUrl).getResult();
    }

    public String sendErrorReport(java.util.Properties report) {
        ErrorReportTask task = new ErrorReportTask(report);
        return task.execute(errorReportUrl).getResult();
    }

    public String sendResourceUpdateResult(long id, String token) {
        AsyncSendResourceUpdateResult task = new AsyncSendResourceUpdateResult(id, token);
        return task.execute(resourceUpdateCompleteUrl).getResult();
    }

    public String fetchServerTime() throws ExecutionException, InterruptedException {
        InstallationListTask task = new InstallationListTask();
        return task.execute(installationListUrl).getResult();
    }

    public String updatePersonalInfo(UserProfile profile) {
        EditPersonalInfoTask task = new EditPersonalInfoTask(result -> {}, profile);
        return task.execute(myProfileUrl).getResult();
    }

    public String sendList(List<String[]> tocs) {
        NfcUrlListTask task = new NfcUrlListTask(tocs);
        return task.execute(nfcUrl).getResult();
    }

    public String fetchWithTimestamp(long time, String id) {
        ResourceConfigTask task = new ResourceConfigTask(result -> {}, time, id);
        // The time is passed to the task and is also appended encoded to the URL, so both carry
        // the same value.
        return task.execute(appendEncoded(resourceConfigurationUpdateUrl, String.valueOf(time))).getResult();
    }

    public String fetchByResource(String input) {
        DeviceLockingTask task = new DeviceLockingTask(result -> {}, input);
        return task.execute(deviceLockingUrl).getResult();
    }

    public String fetchByIdentifier(int accountId) {
        ResourceUpdateListTask task = new ResourceUpdateListTask(result -> {});
        // The account id is sent as the value of the locationId query parameter.
        return task.execute(appendRaw(resourceUpdateListUrl, "?locationId=" + accountId)).getResult();
    }


    public void sendKeyPayload(byte[] content, byte[] contentType, StringTransform callback) {
        // Starts the delivery and returns without waiting; the callback receives the result string
        // on the handler thread.
        AsyncResourceUpdateConfigDeliveryStatus task = new AsyncResourceUpdateConfigDeliveryStatus(callback::transform, content, contentType);
        task.execute(receiptUrl);
    }

    public String fetchPreferences() {
        RecordListTask task = new RecordListTask(result -> {});
        return task.execute(myRecordsUrl).getResult();
    }

    public void sendMaintenanceData(List<EventLog> dataList, StringTransform callback) {
        // Fire-and-forget; the caller must not expect the maintenance data to be sent when this
        // returns.
        MaintenanceTask task = new MaintenanceTask(callback::transform, dataList);
        task.execute(maintenanceUrl);
    }

    public String sendConfirmation(String identifier, boolean status) {
        // Reaches ConfirmResourceReservationTask, which clears the stored releasing time only on a
        // 200 answer.
        ConfirmResourceReservationTask task = new ConfirmResourceReservationTask(result -> {}, identifier, status);
        return task.execute(confirmReservationUrl).getResult();
    }

    public void sendBlackListDeliveryStatus(ResourceSummary details, StringTransform callback) {
        AsyncBlackListDeliveryStatus task = new AsyncBlackListDeliveryStatus(callback::transform, details);
        task.execute(blackListDeliveredUrl);
    }

    /**
     * Reports pin code delivery success or failure, depending on the given endpoint name.
     */
    public void sendPinCodeDeliveryStatus(ItemGroup details, String criteria, StringTransform callback) {
        // Any criteria string other than the two endpoint names starts no task, so the callback is
        // never called; a null criteria throws NullPointerException at equals.
        if (criteria.equals("PIN_DELIVERED_ENDPOINT")) {
            PinCodeDeliveryStatusTask task = new PinCodeDeliveryStatusTask(callback::transform, details);
            // The group's reference is appended encoded to the endpoint, so each report goes to a
            // per-reference URL.
            task.execute(appendEncoded(pinDeliveredUrl, details.getReference()));
        } else if (criteria.equals("PIN_DELIVERY_FAILED_ENDPOINT")) {
            PinCodeDeliveryStatusTask task = new PinCodeDeliveryStatusTask(callback::transform, details);
            task.execute(appendEncoded(pinFailedUrl, details.getReference()));
        }
    }

    /**
     * Sends given resource details to the server.
     */
    public void sendDeviceInfoAsync(AssetRecord resource, StringTransform callback) {
        // The task's constructor loads the stored resource using the record's serial on this
        // thread, before the request is posted.
        DeviceInfoTask task = new DeviceInfoTask(callback::transform, resource);
        task.execute(deviceInfoUrl);
    }

    /**
     * Sends given resource details to the server by blocking calling thread.
     */
    public String sendDeviceInfo(int accountId, AssetRecord resource) throws ExecutionException, InterruptedException {
        AsyncAddNewResource task = new AsyncAddNewResource(accountId, resource);
        return task.execute(newResourceUrl).getResult();
    }

    /**
     * Reports the result of new resource installation to the server.
     */
    public String sendReservation(int accountId, String details, boolean status, String response)
            throws ExecutionException, InterruptedException {
        // Blocks until the installation result has been reported and returns the task's result
        // string.
        AsyncSendNewResourceInstallationResult task = new AsyncSendNewResourceInstallationResult(accountId, details, status, response);
        return task.execute(resourceCompleteUrl).getResult();
    }

    public String registerDevice(String deviceIdentifier, String clientName, String deviceIdentifierType, String sw1,
               String id, String x, String imei, String platform) {
        // Every identifying value is passed straight to the task, and the empty listener leaves
        // getResult as the only way to read the outcome.
        DeviceRegistrationTask task = new DeviceRegistrationTask(result -> {}, deviceIdentifier, clientName,
                deviceIdentifierType, sw1, id, x, imei, platform);
        return task.execute(registerDeviceUrl).getResult();
    }

}
