/*
 * Serves locations with pending resource updates and, for each location, its update requests. Both
 * are loaded on the background handler "RESOURCE_UPDATE_SERVICE", and results reach callbacks on
 * the main handler. The shared instance caches the location list, and each Location caches its own
 * request list; forceRefresh bypasses either cache. getLocationList asks OblenexLogic for a result
 * code and, unless the code is a listed failure, rebuilds the list from AppRepository.
 * getResourceUpdateRequestList wraps the StoredSecret records from OblenexLogic.getLocations as
 * ResourceUpdateRequest objects.
 */
package fi.oblenex.service;

import app.logic.OblenexLogic;
import app.logic.JsonFailureException;

import database.AppRepository;
import database.LocationUpdate;
import database.StoredSecret;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides access to the locations with pending resource updates and to the
 * resource update requests of each location.
 */
public class OblenexResourceUpdateService {
    private OblenexService service = null;

    /**
     * Cached location list: null until the first successful load, then an unmodifiable list that
     * each later successful load replaces.
     */
    private List<Location> locations = null;

    private static OblenexResourceUpdateService instance = null;
    private OblenexResourceUpdateService(OblenexService service){
        this.service = service;
    }

    /**
     * The first call creates the instance; later calls return that same instance and ignore their
     * service argument.
     */
    public static final OblenexResourceUpdateService getInstance(OblenexService service){
        if(instance == null){
            instance = new OblenexResourceUpdateService(service);
        }
        return instance;
    }

    /**
     * A location with pending resource updates.
     */
    public static final class Location {
        private LocationUpdate locationData = null;
        /**
         * Per-location cache of requests: null until loaded, and reset to null when a load fails.
         */
        private List<ResourceUpdateRequest> resourceUpdateRequests = null;

        private Location(LocationUpdate data){
            locationData = data;
        }

        public String getAddress() {
            return locationData.getStreetAddress();
        }

        public int getId() {return locationData.getLocationId();}

        public android.location.Location getLocation() {
            // A new android.location.Location is built on each call with only longitude and
            // latitude set.
            android.location.Location location = new android.location.Location("");
            location.setLongitude(locationData.getLongitude());
            location.setLatitude(locationData.getLatitudeValue());
            return location;
        }

        public String getName() {
            return locationData.getLocationName();
        }

        public int getPendingUpdateCount(){
            return locationData.getPendingUpdates();
        }

        /**
         *  Provides the resource update requests of the associated location. The listener is executed to inform the caller
         * about the asynchronous data retrieval success or failure.
         * @param forceRefresh set to true to fetch data from the server, otherwise returns the cached results
         * @param listener the list return callback
           */
        public void getResourceUpdateRequestList(final boolean forceRefresh, final ResourceUpdateRequestListCallback listener){
            // Even the cached path posts to the main handler, so the callback always runs after
            // this method returns.
            if(!forceRefresh && resourceUpdateRequests != null){
                Util.getMainHandler().post(() -> listener.onResourceUpdateRequestListCallback(new OperationStatus(OperationStatus.SUCCESS), resourceUpdateRequests));
            } else {
                Util.getHandler("RESOURCE_UPDATE_SERVICE").post(() -> {
                    try {

                        List<ResourceUpdateRequest> requestList = new LinkedList<>();

                        // forceRefresh and this location's id are passed on to OblenexLogic.
                        List<StoredSecret> updateRequests = OblenexLogic.getLocations(forceRefresh, getId());

                        for(StoredSecret item : updateRequests){

                            ResourceUpdateRequest request = new ResourceUpdateRequest(this, item);

                            requestList.add(request);

                        }

                        // The cache is replaced only after the full list is built, so a failure
                        // partway through leaves no partial list.
                        resourceUpdateRequests = Collections.unmodifiableList(requestList);
                        final OperationStatus status = new OperationStatus(OperationStatus.SUCCESS);
                        Util.getMainHandler().post(() -> listener.onResourceUpdateRequestListCallback(status, resourceUpdateRequests));

                    } catch (JsonFailureException e) {
                        // Clearing the cache makes the next call fetch again even without
                        // forceRefresh; the listener receives null.
                        resourceUpdateRequests = null;
                        final OperationStatus status = new OperationStatus(OperationStatus.FAILURE);
                        Util.getMainHandler().post(() -> listener.onResourceUpdateRequestListCallback(status, null));
                    }

                });
            }
        }


    }

    public static final class ResourceUpdateRequest {
        private StoredSecret requestData = null;
        private Location location = null;

        private ResourceUpdateRequest(Location location, StoredSecret data){
            this.location = location;
            this.requestData = data;
        }

        public Location getLocation() {
            return location;
        }

        /**
         * Each accessor below returns a StoredSecret field under another name, for example the
         * door description from label and the door id from owner.
         */
        public String getDoorDescription() {
            return requestData.getLabel();
        }

        public String getDoorId() {
            return requestData.getOwner();
        }

        public String getResourceAdditionalInfo() {
            return requestData.getNotes();
        }

        public String getResourceFirmwareInfo() {
            return requestData.getFolder();
        }

        public byte[] getResourceId() {
            return requestData.getPayload();
        }

        public String getResourceMacAddress() {
            return requestData.getUri();
        }

        public String getResourceManufacturer() {
            return requestData.getSecret();
        }

        public String getResourceModelInfo() {
            return requestData.getToken();
        }

        public String getResourceName() {
            return requestData.getTitle();
        }

        public String getResourceSerialNumber() {
            return requestData.getSubtitle();
        }

        public List<OblenexResourceUpdates> getResourceUpdateList() {
            return toResourceUpdates(requestData.getAttachments());
        }

        public String getResourceUpdateStatus() {
            return requestData.getModifiedBy();
        }

        /**
         * The request id is the record's timestamp value.
         */
        public long getUpdateRequestId(){
            return requestData.getTimestamp();
        }

        public String getUpdateRequestMessage() {
            return requestData.getCategory();
        }

        private List<OblenexResourceUpdates> toResourceUpdates(List<StoredSecret.Attachment> attachments){
            List<OblenexResourceUpdates> updates = new ArrayList<>();

            // Null attachments give null, while an empty attachment list gives an empty list.
            if(attachments == null){
                return null;
            }

            for(StoredSecret.Attachment item : attachments){

                updates.add(new OblenexResourceUpdates(item));

            }

            return updates;
        }

        public static final class OblenexResourceUpdates {

            /**
             * Package-private; the three getters map mimeType, checksum and name to update from,
             * update to and update type.
             */
            StoredSecret.Attachment update;

            private OblenexResourceUpdates(StoredSecret.Attachment i){
                update = i;
            }

            public String getResourceUpdateFrom(){
                return update.getMimeType();
            }

            public String getResourceUpdateTo(){
                return update.getChecksum();
            }

            public String getResourceUpdateType(){
                return update.getName();
            }

        }

    }

    public static final class OperationStatus {

        public final static int SUCCESS = 1;
        public final static int FAILURE = 2;

        private int status = 0;
        private int errorCode = 0;

        /**
         * Error code defaults to 0; every SUCCESS status is created this way.
         */
        private OperationStatus(int status){
            this(status, 0);
        }

        private OperationStatus(int status, int errorCode){
            this.status = status;
            this.errorCode = errorCode;
        }

        public int getErrorCode(){
            return errorCode;
        }

        public int getStatus(){
            return status;
        }
    }


    /**
     *  Retrieves a list of locations associated with pending maintenance jobs from this app.
     *  The jobs for each location must be queried separately.
     *
     *  The caller is notified via the attached listener on both asynchronous list retrieval
     *  operation failure, as well as asynchronous operation success.
     * @param listener the list return callback
     */
    public void getLocationList(final LocationListCallback listener){

        // Uses the cached locations when they exist.
        getLocationList(false, listener);

    }

        /**
         *  Retrieves a list of locations associated with pending maintenance jobs from this app.
         *  The jobs for each location must be queried separately.
         *
         *  The caller is notified via the attached listener on both asynchronous list retrieval
         *  operation failure, as well as asynchronous operation success.
         * @param forceRefresh set to true to fetch data from the server, otherwise returns the cached results
         * @param listener the list return callback
         */
        public void getLocationList(boolean forceRefresh, final LocationListCallback listener){

        // With a cached list and no forced refresh, the cached list is posted as a success without
        // any server call.
        if(locations != null && !forceRefresh){
            Util.getMainHandler().post(() -> listener.onLocationListCallback(new OperationStatus(OperationStatus.SUCCESS), locations));
        } else {

            Util.getHandler("RESOURCE_UPDATE_SERVICE")
                   .post(() -> {
                       // Runs on the background handler, so the blocking call stays off the main
                       // thread.
                       final String resultCode = OblenexLogic.getResourceUpdateLocation();

                       Util.log("Reservation Location endpoint", "resource update location list " + resultCode);

                       // Every branch of the switch below replaces this initial value, because the
                       // switch has a default branch.
                       OperationStatus status = new OperationStatus(OperationStatus.FAILURE, 1);

                       assert (resultCode != null);

                       switch (resultCode) {

                           // Any code not listed below, including success, takes this branch:
                           // locations are read from AppRepository and the cache is replaced. Null
                           // or empty entries give an empty list.
                           default:

                               List<LocationUpdate> entries = AppRepository.getInstance(Util.getContext()).getUpdateRequestLocations();

                               List<Location> items = new ArrayList<>();
                               if(entries != null && entries.size() > 0){
                                   for(int i = 0; i< entries.size(); i++) {
                                       items.add(new Location(entries.get(i)));
                                   }
                               }

                               locations = Collections.unmodifiableList(items);

                               status = new OperationStatus(OperationStatus.SUCCESS);
                               break;
                           // Listed failure codes map to FAILURE with error codes 46, 47, 57, 29
                           // and 2, and leave the cached list unchanged.
                           case "RESULT_GET_RESOURCE_UPDATE_LOCATION_FAILED":
                               status = new OperationStatus(OperationStatus.FAILURE, 46);
                               break;
                           case "RESULT_SERVER_COMMUNICATION_ERROR":
                           case "ERROR_GET_RESOURCE_UPDATE_LOCATION":
                               status = new OperationStatus(OperationStatus.FAILURE, 47);
                               break;
                           case "RESULT_ACCESS_FORBIDDEN":
                               status = new OperationStatus(OperationStatus.FAILURE, 57);
                               break;
                           case "RESULT_AUTH_TOKEN_EXPIRED":
                               status = new OperationStatus(OperationStatus.FAILURE, 29);
                               break;
                           case "RESULT_NO_INTERNET":
                               status = new OperationStatus(OperationStatus.FAILURE, 2);
                               break;
                       }


                       final OperationStatus finalStatus = status;

                       // The listener always receives the locations field, so a failure passes
                       // along the previous cached list, or null if nothing has been loaded yet.
                       Util.getMainHandler().post(() -> listener.onLocationListCallback(finalStatus, locations));

                   });
        }

    }

    /**
     * Both callbacks are invoked on the main handler.
     */
    public interface LocationListCallback{

        void onLocationListCallback(OperationStatus status, List<Location> locations);

    }

    public interface ResourceUpdateRequestListCallback{
        void onResourceUpdateRequestListCallback(OperationStatus status, List<ResourceUpdateRequest> updateRequests);
    }

}
