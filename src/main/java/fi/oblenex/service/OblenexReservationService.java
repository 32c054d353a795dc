/*
 * Wraps the JSON that OblenexLogic returns about reservable locations, floors, categories and
 * resources in read-only view classes, and runs reservation work for a UI. Slow calls run as tasks
 * on the handler named "RESERVATION_SERVICE", and the callback-based methods post their results to
 * the main handler, so callers receive lists and OperationStatus values on that thread. Location
 * lists, and the resource lists of each Floor and Category, are cached after the first load and
 * reused unless a refresh is forced. makeReservation reserves a resource or prepares stored
 * credentials, records the resource and its token with AppRepository, then asks the current
 * OblenexService to access the device and confirms, releases or continues the reservation from the
 * outcome. getCurrentReservation reads those stored records back as Resource objects.
 */
package fi.oblenex.service;

import app.logic.OblenexLogic;
import app.logic.JsonFailureException;

import database.AppRepository;
import database.AuthToken;
import database.DbResource;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OblenexReservationService {


    /**
     * Shared instance, created by the first getInstance call and then reused by every later call.
     */
    private static OblenexReservationService instance;

    /**
     * Set once by the constructor from the argument of the first getInstance call.
     */
    private OblenexService oblenexService;

    /**
     * Last successfully parsed location list, read-only; null until a load succeeds. It is written
     * on the RESERVATION_SERVICE handler and read when the main-handler callback runs, and a
     * failed load keeps the previous value.
     */
    private List<Location> cachedLocations = null;

    /**
     * Receives the outcome of getLocationList; the list may be null when no load has succeeded
     * yet.
     */
    public interface LocationListCallback {
        void onLocationListCallback(OperationStatus status, List<Location> locationList);
    }

    /**
     * Receives the outcome of reservation calls; the reservation is null for failures found before
     * the device is accessed.
     */
    public interface ReservationCallback {
        void onReservationCallback(OperationStatus status, Reservation reservation);
    }

    /**
     * Receives a Floor or Category resource list; in the code here the status is always SUCCESS
     * and the list is never null.
     */
    public interface ResourceListCallback {
        void onResourceListCallback(OperationStatus status, List<Resource> resourceList);
    }

    /**
     * A resource category of a Location, read from one element of the location's "categories"
     * array; names and counts come straight from that element, and its resources are fetched on
     * demand.
     */
    public static final class Category {

        private Location location;
        private JSONObject json;

        /**
         * Resources fetched for this category; null until the first getResourceList load, then
         * replaced on each forced refresh.
         */
        private List<Resource> resources = null;

        private Category(Location location, JSONObject json) {
            this.location = location;
            this.json = json;
        }

        /**
         * Counts read with optInt are 0 when the key is missing or not numeric.
         */
        public int getFreeCount() {
            return json.optInt("free");
        }

        public int getId() {
            return json.optInt("id");
        }

        public Location getLocation() {
            return location;
        }

        public String getName() {
            return json.optString("name");
        }

        public int getReservedCount() {
            return json.optInt("reserved");
        }

        /**
         * Uses the cached list when one is present.
         */
        public void getResourceList(ResourceListCallback callback) {
            getResourceList(false, callback);
        }

        /**
         * A reload runs on the RESERVATION_SERVICE handler, otherwise the cached list is posted
         * straight to the main handler; either way the callback runs later, never inside this
         * call.
         */
        public void getResourceList(boolean forceRefresh, ResourceListCallback callback) {

            if ((forceRefresh) || (resources == null)) {

                Util.getHandler("RESERVATION_SERVICE").post(() -> {

                    // Inside the lambda this is still the Category, so getId() is the category id;
                    // the local array named resources shadows the field, which is reached as
                    // this.resources.
                    JSONArray resources = OblenexLogic.getResourcesByCategory(getLocation().getId(),
                                                                               getLocation().getAccountId(),
                                                                               getId());

                    List<Resource> tempResources = new ArrayList<>();

                    // A null or empty response yields an empty list, still reported as SUCCESS.
                    if ((resources != null) && (resources.length() > 0)) {

                        for (int i = 0; i < resources.length(); i++) {

                            final JSONObject json = resources.optJSONObject(i);

                            // Each resource keeps a link back to this category, so
                            // Resource.getCategory returns it and getFloor returns null.
                            tempResources.add(new Resource(this, json));
                        }
                    }

                    // The field is set before the callback is posted, so the main-handler callback
                    // and later cached calls see the same read-only list.
                    this.resources = Collections.unmodifiableList(tempResources);

                    OperationStatus status = new OperationStatus(OperationStatus.SUCCESS);

                    Util.getMainHandler().post(() -> callback.onResourceListCallback(status, this.resources));
                });
            } else {

                // Cached path: the same read-only list is posted with SUCCESS, still
                // asynchronously.
                Util.getMainHandler().post(() -> callback.onResourceListCallback(new OperationStatus(OperationStatus.SUCCESS),
                                                                    this.resources));
            }
        }
    }


    /**
     * A floor of a Location, read from one element of the location's "floors" array; it works like
     * Category but fetches its resources by floor id.
     */
    public static final class Floor {

        private Location location;
        private JSONObject json;

        private List<Resource> resources = null;

        private Floor(Location location, JSONObject json) {

            this.location = location;
            this.json = json;
        }

        public int getFreeCount() {
            return json.optInt("free");
        }

        public int getId() {
            return json.optInt("id");
        }

        public Location getLocation() {
            return location;
        }

        public String getName() {
            return json.optString("name");
        }

        public int getReservedCount() {
            return json.optInt("reserved");
        }

        public void getResourceList(ResourceListCallback callback) {
            getResourceList(false, callback);
        }

        public void getResourceList(boolean forceRefresh, ResourceListCallback callback) {

            if ((forceRefresh) || (resources == null)) {

                Util.getHandler("RESERVATION_SERVICE").post(() -> {

                    // Same flow as Category.getResourceList, but the lookup is by floor id.
                    JSONArray resources = OblenexLogic.getResourcesByFloor(getLocation().getId(),
                                                                            getLocation().getAccountId(),
                                                                            getId());

                    List<Resource> tempResources = new ArrayList<>();

                    if ((resources != null) && (resources.length() > 0)) {

                        for (int i = 0; i < resources.length(); i++) {

                            final JSONObject json = resources.optJSONObject(i);

                            // Each resource keeps this Floor as its parent, so getFloor returns it
                            // and getCategory returns null.
                            tempResources.add(new Resource(this, json));
                        }
                    }

                    this.resources = Collections.unmodifiableList(tempResources);

                    OperationStatus status = new OperationStatus(OperationStatus.SUCCESS);

                    Util.getMainHandler().post(() -> callback.onResourceListCallback(status, this.resources));
                });
            } else {

                Util.getMainHandler().post(() -> callback.onResourceListCallback(new OperationStatus(OperationStatus.SUCCESS),
                                                                    this.resources));
            }
        }
    }


    /**
     * A reservable site, read from one element of the location list JSON; its floors and
     * categories are embedded in the same JSON and are built lazily without another server call.
     */
    public static final class Location {

        private JSONObject json;

        /**
         * Built on the first getFloorList or getCategoryList call and reused; a forced location
         * refresh creates new Location objects rather than clearing these.
         */
        private List<Floor> floors = null;
        private List<Category> categories = null;

        private Location(JSONObject json) {
            this.json = json;
        }

        public int getAccountId() {
            return json.optInt("accountId");
        }

        public String getAddress() {
            return json.optString("address");
        }

        /**
         * Builds the Category wrappers once from the embedded "categories" array; a missing or
         * empty array gives an empty read-only list.
         */
        public List<Category> getCategoryList() {

            if (this.categories == null) {

                JSONArray array = json.optJSONArray("categories");

                List<Category> tempResources = new ArrayList<>();

                if ((array != null) && (array.length() > 0)) {

                    for (int i = 0; i < array.length(); i++) {

                        final JSONObject json = array.optJSONObject(i);

                        tempResources.add(new Category(this, json));
                    }
                }

                this.categories = Collections.unmodifiableList(tempResources);
            }

            return this.categories;
        }

        public String getCategoryTitle() {
            return json.optString("categoryTitle");
        }

        /**
         * Same lazy build as getCategoryList, from the "floors" array.
         */
        public List<Floor> getFloorList() {

            if (this.floors == null) {

                JSONArray array = json.optJSONArray("floors");

                List<Floor> tempFloors = new ArrayList<>();

                if ((array != null) && (array.length() > 0)) {

                    for (int i = 0; i < array.length(); i++) {

                        final JSONObject json = array.optJSONObject(i);

                        tempFloors.add(new Floor(this, json));
                    }
                }

                this.floors = Collections.unmodifiableList(tempFloors);
            }

            return this.floors;
        }

        public int getFreeCount() {
            return json.optInt("free");
        }

        /**
         * The id is under "locationId", unlike the "id" key used by Floor and Category; together
         * with getAccountId it is passed to the per-floor and per-category resource lookups.
         */
        public int getId() {
            return json.optInt("locationId");
        }

        /**
         * Returns a fresh Android Location with an empty provider name; optDouble yields NaN for a
         * missing "long" or "lat".
         */
        public android.location.Location getLocation() {

            android.location.Location location = new android.location.Location("");

            location.setLongitude(json.optDouble("long"));
            location.setLatitude(json.optDouble("lat"));

            return location;
        }

        public String getName() {
            return json.optString("locationName");
        }

        public int getReservedCount() {
            return json.optInt("reserved");
        }
    }


    /**
     * Result passed to the callbacks: status is SUCCESS or FAILURE, and errorCode is 0 unless a
     * failure path sets one of the fixed codes chosen in this class or passes one through from the
     * device access callbacks.
     */
    public static final class OperationStatus {

        public static final int FAILURE = 2;
        public static final int SUCCESS = 1;

        private int errorCode;
        private int status;


        /**
         * Used for successes and for failures with no specific code, leaving errorCode at 0.
         */
        private OperationStatus(int status) {
            this(status, 0);
        }

        private OperationStatus(int status, int errorCode) {

            this.status = status;
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public int getStatus() {
            return this.status;
        }
    }


    /**
     * A reservation view over the JSON string makeReservation ends with: the reserve response with
     * its times rewritten to milliseconds, or the credentials built for release and continue.
     */
    public static class Reservation {

        private Resource resource;

        private JSONObject json;

        private Reservation(Resource resource, JSONObject json) {

            this.resource = resource;
            this.json = json;
        }

        /**
         * Reads "endTime" as epoch milliseconds and returns null when it is missing; a non-numeric
         * value throws NumberFormatException. Example: "90000" gives a Date 90000 ms after the
         * epoch.
         */
        public Date getEndTime() {

            String str = json.optString("endTime");

            if (str.isEmpty()) {
                return null;
            }

            return new Date(Long.parseLong(str));
        }

        public int getReservationId() {
            return json.optInt("reservationId");
        }

        public Resource getResource() {
            return resource;
        }

        public Date getStartTime() {

            String str = json.optString("startTime");

            if (str.isEmpty()) {
                return null;
            }

            return new Date(Long.parseLong(str));
        }

        public String getStatus() {
            return json.optString("status");
        }

        /**
         * Decodes the base64 "accessToken" string into raw token bytes.
         */
        public byte[] getToken() {

            String str = json.optString("accessToken");

            if (str == null) {
                return null;
            }

            return Util.base64Decode(str);
        }
    }


    /**
     * One reservable device, read from server JSON through a Floor or Category, or rebuilt from
     * the local store by getCurrentReservation. At most one of category and floor is set,
     * depending on the constructor used.
     */
    public static final class Resource {

        private Category category = null;
        private Floor floor = null;

        private JSONObject json;

        /**
         * Used for resources rebuilt from stored records, which have neither a floor nor a
         * category.
         */
        private Resource(JSONObject json) {
            this.json = json;
        }

        private Resource(Category category, JSONObject json) {

            this.category = category;
            this.json = json;
        }

        private Resource(Floor floor, JSONObject json) {

            this.floor = floor;
            this.json = json;
        }

        public Category getCategory() {
            return category;
        }

        public String getDescription() {
            return json.optString("description");
        }

        /**
         * Times stay raw strings here; for stored reservations they are epoch milliseconds, which
         * makeReservation copies into the release and continue credentials.
         */
        public String getEndTime() {
            return json.optString("endTime");
        }

        public Floor getFloor() {
            return floor;
        }

        public String getLatitude() {
            return json.optString("latitude");
        }

        public String getLocationAddress() {
            return json.optString("locationAddress");
        }

        public String getLocationName() {
            return json.optString("locationName");
        }

        public String getLongitude() {
            return json.optString("longitude");
        }

        public String getMacAddress() {
            return json.optString("macAddress");
        }

        public String getName() {
            return json.optString("name");
        }

        public String getReservationOperationMode() {
            return json.optString("operationMode");
        }

        public String getReservationReleasingTime() {
            return json.optString("reservationReleaseTime");
        }

        /**
         * Reads the same "reserved" key as isReserved.
         */
        public boolean getReservationStatus() {
            return json.optBoolean("reserved");
        }

        /**
         * Treats an empty value and the text "null" as no time; otherwise the value is parsed as
         * epoch milliseconds.
         */
        public Date getReservationTime() {

            String time = json.optString("reservationTime");

            if ((time == null) || (time.isEmpty()) || (time.equals("null"))) {
                return null;
            }

            return new Date(Long.parseLong(time));
        }

        /**
         * Reverses the encoding used by getCurrentReservation: the stored hex id is converted to
         * base64 and then decoded to bytes. makeReservation base64-encodes these bytes again to
         * key the local records.
         */
        public byte[] getResourceId() {

            String str = json.optString("resourceId");

            if (str == null) {
                return null;
            }

            return Util.base64Decode(Util.hexToBase64(str));
        }

        public String getSerialNumber() {
            return json.optString("serialNumber");
        }

        public String getStartTime() {
            return json.optString("startTime");
        }

        public String getToken() {
            return json.optString("accessToken");
        }

        public boolean isReserved() {
            return json.optBoolean("reserved");
        }
    }


    /**
     * Private, so instances come only from getInstance.
     */
    private OblenexReservationService(OblenexService oblenexService) {
        this.oblenexService = oblenexService;
    }


    /**
     * Returns the shared instance; the argument is used only on the first call, and later calls
     * get the existing instance whatever they pass.
     */
    public static final OblenexReservationService getInstance(OblenexService oblenexService) {

        if (instance == null) {
            instance = new OblenexReservationService(oblenexService);
        }

        return instance;
    }

    /**
     * Answers on the main handler after a 500 ms delay with SUCCESS and the same reservation
     * object.
     */
    public void cancelReservation(final Reservation reservation, final ReservationCallback callback) {
        Util.getMainHandler().postDelayed(
                () -> callback.onReservationCallback(new OperationStatus(OperationStatus.SUCCESS), reservation),
                500L);
    }

    /**
     * Same delayed SUCCESS answer as cancelReservation.
     */
    public void extendReservation(final Reservation reservation, final ReservationCallback callback) {
        Util.getMainHandler().postDelayed(
                () -> callback.onReservationCallback(new OperationStatus(OperationStatus.SUCCESS), reservation),
                500L);
    }

    /**
     * Rebuilds Resource views from the DbResource records OblenexLogic returns, mapping each
     * stored field back to the JSON key the Resource getters read, mirroring what makeReservation
     * stores. Runs on the calling thread and returns null when a JSON or logic failure occurs.
     */
    public List<Resource> getCurrentReservation(boolean needRefresh) {

        List<Resource> list = new ArrayList<>();

        try {

            for (DbResource dbResource : OblenexLogic.getReservations(needRefresh)) {

                JSONObject json = new JSONObject();
                // Both name and description come from the stored description, which
                // makeReservation fills with the resource name.
                json.put("name", dbResource.getDescription());
                json.put("macAddress", dbResource.getMacAddress());
                json.put("serialNumber", dbResource.getSerialNumber());

                json.put("description", dbResource.getDescription());
                json.put("locationName", dbResource.getReference());
                json.put("locationAddress", dbResource.getAddress());

                json.put("latitude", dbResource.getLatitude());
                json.put("longitude", dbResource.getLongitude());

                json.put("operationMode", dbResource.getAlias());

                // The stored token payload, issuer and label hold the access token bytes and the
                // start and end times in milliseconds, as makeReservation set them.
                json.put("accessToken", Util.toBase64(dbResource.getMetadata().getPayload()));

                json.put("startTime", dbResource.getMetadata().getIssuer());
                json.put("endTime", dbResource.getMetadata().getLabel());

                // Stored as hex so Resource.getResourceId can turn it back into the same bytes.
                json.put("resourceId", Util.base64ToHex(dbResource.getResourceIdText()));

                // Stored as a string; optBoolean still reads "true" as true, so isReserved returns
                // true for each stored reservation.
                json.put("reserved", String.valueOf(true));

                json.put("reservationReleaseTime", dbResource.getModel());

                list.add(new Resource(json));
            }

        } catch (JsonFailureException | JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    public void getLocationList(LocationListCallback callback) {
        getLocationList(false, callback);
    }

    /**
     * Reloads when nothing is cached or a refresh is forced; otherwise posts the cached list with
     * SUCCESS.
     */
    public void getLocationList(boolean forceRefresh, LocationListCallback callback) {

        if ((this.cachedLocations == null) || (forceRefresh)) {

            Util.getHandler("RESERVATION_SERVICE").post(() -> {

                String strList = OblenexLogic.getLocationList();

                Util.log("Reservation Location endpoint", "reservation location list " + strList);

                // Default result FAILURE with code 1, kept when the response is neither a known
                // error string nor a parsable JSON array.
                OperationStatus status = new OperationStatus(OperationStatus.FAILURE, 1);

                // The switch below needs a non-null string.
                assert (strList != null);

                // Known error strings map to fixed error codes; anything else is treated as the
                // JSON array of locations.
                switch (strList) {

                    case "ERROR_GET_LOCATION_LIST_FOR_RESERVATION":
                    case "RESULT_SERVER_COMMUNICATION_ERROR":
                        status = new OperationStatus(OperationStatus.FAILURE, 47);
                        break;
                    case "RESULT_ACCESS_FORBIDDEN":
                        status = new OperationStatus(OperationStatus.FAILURE, 57);
                        break;
                    case "RESULT_AUTH_TOKEN_EXPIRED":
                        status = new OperationStatus(OperationStatus.FAILURE, 29);
                        break;
                    case "RESULT_GET_LOCATION_LIST_FOR_RESERVATION_FAILED":
                        status = new OperationStatus(OperationStatus.FAILURE, 46);
                        break;
                    case "RESULT_NO_INTERNET":
                        status = new OperationStatus(OperationStatus.FAILURE, 2);
                        break;
                    default:

                        try {

                            JSONArray array = new JSONArray(strList);

                            List<Location> tempList = new ArrayList<>();

                            if (array.length() > 0) {

                                for (int i = 0; i < array.length(); i++) {

                                    final JSONObject json = array.optJSONObject(i);

                                    tempList.add(new Location(json));
                                }
                            }

                            // The cache is replaced only on a successful parse, so a failed
                            // refresh reports FAILURE together with the previous list.
                            this.cachedLocations = Collections.unmodifiableList(tempList);

                            status = new OperationStatus(OperationStatus.SUCCESS);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                }

                // Copied into an effectively final variable because status is reassigned above and
                // the lambda must capture a fixed value.
                OperationStatus finalStatus = status;

                // this.cachedLocations is read when the main-handler task runs, not when it is
                // posted.
                Util.getMainHandler().post(() -> callback.onLocationListCallback(finalStatus, this.cachedLocations));
            });
        } else {
            Util.getMainHandler().post(() -> callback.onLocationListCallback(new OperationStatus(OperationStatus.SUCCESS),
                                                                this.cachedLocations));
        }
    }

    // reservationStatus: 1 reserves the resource, 3 releases it, 6 continues the reservation
    public void makeReservation(Resource resource,
                                int reservationStatus,
                                ReservationCallback callback) {

        // All work, including the server reserve call and the local store writes, runs on the
        // RESERVATION_SERVICE handler; callbacks are posted to the main handler.
        Util.getHandler("RESERVATION_SERVICE").post(() -> {

            // str ends up as the reserve response for status 1, the credentials JSON for 3 and 6,
            // and stays empty for any other status.
            String str = "";

            try {
                if (reservationStatus == 1) {

                    // The request asks for the 61 minutes from now, in milliseconds.
                    long reservationTime = System.currentTimeMillis();
                    // Example: 61 * 60 * 1000 = 3,660,000 ms added to the current time.
                    long releaseTime = reservationTime + 61 * 60 * 1000L;

                    str = OblenexLogic.reserveResource(resource.getResourceId(),
                                                        new Date(reservationTime),
                                                        new Date(releaseTime));
                } else if ((reservationStatus == 3)
                        || (reservationStatus == 6)) {

                    // Release and continue send no server request at this point; they reuse the
                    // token and times already on the resource, which getCurrentReservation filled
                    // from the local record.
                    JSONObject credentials = new JSONObject();
                    credentials.put("accessToken", resource.getToken());
                    credentials.put("startTime", resource.getStartTime());
                    credentials.put("endTime", resource.getEndTime());

                    str = credentials.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Util.log("Reservation endpoint", "reservation response received");
            // The record follows the field mapping getCurrentReservation reads back: name goes to
            // description, location name to reference, and so on.
            DbResource dbResource = new DbResource();
            // The base64 form of the resource id keys the local record, the token value and the
            // later deleteResource call.
            String bwResourceId = Util.toBase64(resource.getResourceId());
            dbResource.setResourceId(bwResourceId);
            dbResource.setDescription(resource.getName());
            dbResource.setMacAddress(resource.getMacAddress());
            dbResource.setSerialNumber(resource.getSerialNumber());
            dbResource.setReference(resource.getLocationName());
            dbResource.setLatitude(resource.getLatitude());
            dbResource.setLongitude(resource.getLongitude());
            dbResource.setAddress(resource.getLocationAddress());
            dbResource.setSoftToken(false);
            dbResource.setResourceType(1);
            dbResource.setReservationStatus(reservationStatus);

            AuthToken token = new AuthToken();
            token.setValue(bwResourceId);
            token.setOwner(resource.getMacAddress());
            token.setType(AuthToken.TokenType.REGULAR_TOKEN);

            // For a new reservation the token and times come from the reserve response; for 3 and
            // 6 they come from the resource itself.
            if (reservationStatus == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    token.setPayload(Util.base64Decode(jsonObject.optString("accessToken")));
                    if (!token.hasPayload()) {
                        throw new JSONException("accessToken missing");
                    }

                    String start = jsonObject.optString("startTime");
                    // The response times are seconds and are stored as millisecond strings.
                    // Example: "90" becomes "90000".
                    token.setIssuer(String.valueOf(new Date(Long.parseLong(start) * 1000).getTime()));

                    String end = jsonObject.optString("endTime");
                    token.setLabel(String.valueOf(new Date(Long.parseLong(end) * 1000).getTime()));

                    // Writes the millisecond times back so the Reservation built later from str
                    // reads them correctly with getStartTime and getEndTime.
                    jsonObject.put("startTime", token.getIssuer());
                    jsonObject.put("endTime", token.getLabel());
                    str = jsonObject.toString();

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    // A result string is not JSON and is answered by the switch below.
                    if (str.startsWith("{")) {
                        // A response that is JSON but lacks the token or has unparsable times ends
                        // here with FAILURE code 1 and no reservation.
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                               1),
                                                                           null));
                        return;
                    }
                }
            } else {

                // Release and continue reuse the stored base64 token and the millisecond times
                // already on the resource.
                token.setPayload(Util.base64Decode(resource.getToken()));
                token.setIssuer(resource.getStartTime());
                token.setLabel(resource.getEndTime());
            }

            dbResource.setMetadata(token);

            assert (str != null);

            // For 3 and 6, str is the credentials JSON, so these error cases can only match a
            // reserve response; each answers FAILURE with a fixed code and no reservation.
            switch (str) {

                case "ERROR_RESOURCE_RESERVATION":
                case "RESULT_SERVER_COMMUNICATION_ERROR":
                    if (reservationStatus == 1) {
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                               45),
                                                                           null));
                    }
                    break;
                case "RESULT_RESOURCE_RESERVATION_FAILED":
                    if (reservationStatus == 1) {
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                               44),
                                                                           null));
                    }
                    break;
                case "RESULT_ACCESS_FORBIDDEN":
                    if (reservationStatus == 1) {
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                               57),
                                                                           null));
                    }
                    break;
                case "RESULT_AUTH_TOKEN_EXPIRED":
                    if (reservationStatus == 1) {
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                               29),
                                                                           null));
                    }
                    break;
                case "RESULT_NO_INTERNET":
                    if (reservationStatus == 1) {
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                               2),
                                                                           null));
                    }
                    break;
                default:

                    /*
                    A new reservation is stored locally, then the resource is accessed.
                     */

                    AppRepository appRepository = AppRepository.getInstance(Util.getContext());

                    // Only a new reservation is written; release and continue act on the record
                    // already stored.
                    if (reservationStatus == 1) {
                        appRepository.saveUserResource(appRepository
                                .getUserEmail(), dbResource);
                        appRepository
                                .saveUserResourceToken(token);
                    }

                    // Device access goes through the currently running OblenexService, with the
                    // DbResource wrapped as an OblenexResource.
                    OblenexService instance = OblenexService.getCurrentInstance();
                    OblenexResource oblenexResource = new OblenexResource(dbResource);

                    // Effectively final copy of str for the callback lambdas; each outcome parses
                    // it into a Reservation.
                    final String strMakeReservation = str;

                    try {

                        // Each outcome is handled on the main handler. A new reservation is
                        // confirmed true only on access granted and false on denied, error or not
                        // found, which also removes it from the local store. Release and continue
                        // reach the server only after access is granted.
                        instance.accessResource(oblenexResource, new OblenexService.BLEResourceCallback() {

                            @Override
                            public void onAccessDenied(final OblenexResource final_resource, final int error) {

                                Util.log("RESOURCE RESERVATION", "RESERVATION STATUS : onAccessDenied");

                                // confirmReservation and deleteResource run here on the main
                                // handler, not on the RESERVATION_SERVICE handler.
                                Util.getMainHandler().post(() -> {

                                    try {

                                        if (reservationStatus == 1) {
                                            OblenexLogic.confirmReservation(resource.getResourceId(), false);
                                            appRepository.deleteResource(bwResourceId, 1);
                                        }

                                        // The device error code is passed through unchanged as the
                                        // status error code.
                                        callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                           error),
                                                                       new Reservation(resource, new JSONObject(
                                                                               strMakeReservation)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            @Override
                            public void onAccessGranted(final OblenexResource final_resource) {

                                Util.log("RESOURCE RESERVATION", "RESERVATION STATUS : onAccessGranted");

                                Util.getMainHandler().post(() -> {

                                    try {

                                        // The server step chosen by reservationStatus runs only
                                        // after access succeeds.
                                        if (reservationStatus == 1) {
                                            OblenexLogic.confirmReservation(resource.getResourceId(), true);
                                        } else if (reservationStatus == 3) {
                                            OblenexLogic.releaseReservation(resource.getResourceId());
                                        } else if (reservationStatus == 6) {
                                            OblenexLogic.continueReservation(resource.getResourceId());
                                        }

                                        callback.onReservationCallback(new OperationStatus(OperationStatus.SUCCESS),
                                                                       new Reservation(resource, new JSONObject(
                                                                               strMakeReservation)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            @Override
                            public void onError(final OblenexResource final_resource, final int error) {

                                Util.log("RESOURCE RESERVATION", "RESERVATION STATUS : onError");

                                Util.getMainHandler().post(() -> {

                                    try {

                                        if (reservationStatus == 1) {
                                            OblenexLogic.confirmReservation(resource.getResourceId(), false);
                                            appRepository.deleteResource(bwResourceId, 1);
                                        }

                                        callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                           error),
                                                                       new Reservation(resource, new JSONObject(
                                                                               strMakeReservation)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            @Override
                            public void onResourceNotFound(final OblenexResource final_resource) {

                                Util.log("RESOURCE RESERVATION", "RESERVATION STATUS : onResourceNotFound");

                                Util.getMainHandler().post(() -> {

                                    try {

                                        if (reservationStatus == 1) {
                                            OblenexLogic.confirmReservation(resource.getResourceId(), false);
                                            appRepository.deleteResource(bwResourceId, 1);
                                        }

                                        // -12 is the fixed code this class reports when the device
                                        // is not found.
                                        callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE,
                                                                                           -12),
                                                                       new Reservation(resource, new JSONObject(
                                                                               strMakeReservation)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            @Override
                            public void onSelectResource(final List<OblenexResource> list,
                                                         final OblenexService.SelectResourceCallback selectCallback) {
                                // Only logs; this outcome does not call the reservation callback.
                                Util.log("RESOURCE RESERVATION", "RESERVATION STATUS : onSelectResource");
                            }
                        });
                    } catch (OblenexException e) {
                        e.printStackTrace();
                        // If accessResource throws, the caller gets FAILURE with error code 0 and
                        // no reservation.
                        Util.getMainHandler().post(() -> callback.onReservationCallback(new OperationStatus(OperationStatus.FAILURE),
                                                                           null));
                    }

                    break;
            }
        });
    }
}
