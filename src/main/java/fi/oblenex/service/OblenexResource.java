/*
 * Combines up to three sources of data about one resource: server data (DbResource), hardware data
 * (ResourceInfo) and a BLE scan result (BleResourceInfo), plus an RSSI value, a friendly name and
 * the raw ScanRecord. Each constructor fills only one source, and the protected setters, which
 * return this so calls can be chained, attach the others later. Server-backed getters return null,
 * 0 or false when no DbResource is set. MAC address, resource id, serial number and friendly name
 * fall back from server to hardware to scan data. Several queries use the Base64 form of the
 * resource id as their OblenexLogic key, and reservation status is parsed from the scan record
 * again on every call.
 */
package fi.oblenex.service;

import app.logic.OblenexLogic;
import app.logic.JsonFailureException;

import android.bluetooth.le.ScanRecord;

import app.push.BleResourceInfo;
import app.push.ResourceInfo;

import database.CardSettings;
import database.DbResource;
import database.DeviceEntry;
import database.DeviceGroup;
import database.ValidityWindow;

import tlv.Tlv;
import tlv.TlvException;

import fi.oblenex.service.common.Util;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains resource specific parsed information obtained from  a scan response package.
 *
 */
public class OblenexResource  {

    /**
     * The resource types returned by {@link OblenexResource#getResourceType()}
     */
    public static final int RESOURCE_TYPE_NORMAL = 0x00;
    /**
     * getResourceType returns RESERVABLE only when the scan record decodes to assigned, free,
     * booked-locked or expired.
     */
    public static final int RESOURCE_TYPE_RESERVABLE = 0x01;

    /**
     * The reservation status of the resource.
     * This status will only available when the scan record contains reservable manufacturer data.
     *
     * Status can be obtained  by calling {@link OblenexResource#getReservationStatus()}
     *
     * You can call {@link OblenexResource#getResourceType()} to check whether a resource is
     * a normal (non reservable) resource or reservable resource. You should only expect a valid
     * status when {@link OblenexResource#getResourceType()} returns {@link OblenexResource#RESOURCE_TYPE_RESERVABLE}
     */
    public static final int RESERVATION_STATUS_ASSIGNED = 0x00;
    public static final int RESERVATION_STATUS_FREE = 0x01;
    public static final int RESERVATION_STATUS_BOOKED_LOCKED = 0x02;
    public static final int RESERVATION_STATUS_RELEASING = 0x03;
    public static final int RESERVATION_STATUS_EXPIRED = 0x04;
    /**
     * getReservationStatus never produces NOT_RESERVABLE or RE_LOCKING; it maps only status bytes
     * 0x00 to 0x04 and uses UNKNOWN for any other byte.
     */
    public static final int RESERVATION_STATUS_NOT_RESERVABLE = 0x05;
    public static final int RESERVATION_STATUS_RE_LOCKING = 0x06;
    public static final int RESERVATION_STATUS_UNKNOWN = 0x07;

    /**
     * The operation mode of the Reservations Service
     */
    public static final String RESERVATION_MODE_ANY_USER_CLOSED = "ANY_USER_CLOSED";
    public static final String RESERVATION_MODE_ANY_USER_OPEN = "ANY_USER_OPEN";
    public static final String RESERVATION_MODE_ANY_USER_UNTIL_OPEN = "ANY_USER_UNTIL_OPEN";

    /**
     * Holder for accounting access events.
     */
    public static final class AccessEvent {

        public static final int ACCESS_GRANTED = 0x01;
        public static final int ACCESS_DENIED = 0x02;
        public static final int ACCESS_ERROR = 0x03;

        private Date accessTime = null;
        private int accessType = 0;
        private int errorCode = 0;
        private boolean maintenanceError = false;


        /**
         * Copies CardSettings fields under other meanings: timeout becomes the access time in
         * milliseconds since the epoch, retries the access type, interval the error code, and the
         * enabled flag the maintenance-error flag. Example: a timeout of 60000 gives a time one
         * minute after the epoch.
         */
        private AccessEvent(CardSettings status) {

            this.accessTime = new Date(status.getTimeout());
            this.accessType = status.getRetries();
            this.errorCode = status.getInterval();
            this.maintenanceError = status.isEnabled();

        }

        public Date getAccessTime() {
            return accessTime;
        }

        /**
         * Returns the raw retries value; nothing here checks it against ACCESS_GRANTED,
         * ACCESS_DENIED or ACCESS_ERROR.
         */
        public int getAccessType() {
            return accessType;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         *  Returns whether or not the access attempt has been forwarded as a maintenance error.
         * @return  true if the access attempt was forwarded as a maintenance error. Otherwise false.
         */
        public boolean hasMaintenanceError() {
            return maintenanceError;
        }
    }

    /**
     * The start and end date of an access right
     */
    public final static class Validity {

        private Date startDate;
        private Date endDate;

        /**
         * Either date may be null; only getAccessRightValidityInUse and getValidityList build
         * instances.
         */
        private Validity(Date startDate, Date endDate) {

            this.startDate = startDate;
            this.endDate = endDate;

        }

        public Date getEndDate() {
            return endDate;
        }

        public Date getStartDate() {
            return startDate;
        }
    }

    /**
     * Server data; while it is null, most getters return their default value instead of reading
     * it.
     */
    private DbResource resource = null;
    /**
     * Hardware data, the second source for MAC address, resource id, serial number, battery level
     * and friendly name.
     */
    private ResourceInfo hardware = null;
    /**
     * Scan data, the last fallback for MAC address and friendly name, and the base of
     * getScanResult.
     */
    private BleResourceInfo scanResult = null;
    /**
     * Stays 0 until setRSSI is called.
     */
    private int rssi = 0;
    /**
     * Set explicitly or filled lazily by getFriendlyName, which then keeps returning it.
     */
    private String friendlyName = null;
    /**
     * getReservationStatus and getResourceType need this; without it both report no reservation
     * data.
     */
    private ScanRecord scanRecord = null;



    /**
     * Each constructor sets one source only; the other sources are attached with the chained
     * setters below.
     */
    protected OblenexResource(DbResource data) {
        this.resource = data;
    }

    protected OblenexResource setResource(DbResource r){
        this.resource = r;
        return this;
    }

    protected OblenexResource(ResourceInfo data) {
        this.hardware = data;
    }

    protected OblenexResource(BleResourceInfo data) {
        this.scanResult = data;
    }

    protected OblenexResource setHardware(ResourceInfo i){
        this.hardware = i;
        return this;
    }
    protected OblenexResource setRSSI(int i){
        this.rssi = i;
        return this;
    }
    protected OblenexResource setFriendlyName(String s){
        this.friendlyName = s;
        return this;
    }
    protected OblenexResource setScanRecord(ScanRecord r){
        this.scanRecord = r;
        return this;
    }


    /**
     * Encoded resource id, used as the key for locally stored resource data.
     */
    protected String getResourceIdHex(){
        // Returns the Base64 encoding of getResourceId, so it follows the same
        // server-then-hardware precedence. This string is the key for status entries, groups,
        // device entries and maintenance lookups in OblenexLogic.
        return Util.toBase64(getResourceId());
    }

    protected String getSerialNumberHex(){
        // Lowercased, so the result does not depend on the letter case that Util.bytesToHex
        // produces.
        return Util.bytesToHex(getSerialNumber()).toLowerCase();
    }

    /**
     * Never returns null. It is empty when there is no server data; otherwise it holds one event
     * per stored status entry, in the order OblenexLogic returns them.
     */
    public List<AccessEvent> getAccessList(){

        List<AccessEvent> accessEventList = new LinkedList<>();

        // With no server data the list is empty, and no OblenexLogic lookup is made.
        if(resource == null){
            return accessEventList;
        }

        // Entries are looked up by the Base64 resource id, and each one becomes a single
        // AccessEvent.
        List<CardSettings> accessList = OblenexLogic.getStatusEntries(getResourceIdHex());

        for(CardSettings c : accessList) {
            accessEventList.add(new AccessEvent(c));
        }

        return accessEventList;
    }

    /**
     * Returns null when the server data, its validity list, metadata, issuer or label is missing,
     * or when either string fails to parse as a long.
     */
    public Validity getAccessRightValidityInUse(){

        if(resource == null){
            return null;
        }

        // The validity list is only checked for null; the dates themselves come from metadata.
        if(resource.getValidities() == null){
            return null;
        }

        if(resource.getMetadata() == null || resource.getMetadata().getIssuer() == null || resource.getMetadata().getLabel() == null){
            return null;
        }

        Date start = null;
        Date end = null;

        try {

            // Issuer and label strings are read as milliseconds since the epoch. Example: "1000"
            // gives a time one second after the epoch.
            start = new Date(Long.valueOf(resource.getMetadata().getIssuer()));
            end = new Date(Long.valueOf(resource.getMetadata().getLabel()));

            return new Validity(start, end);

        }catch (NumberFormatException e){

            // Both raw strings and the exception are logged; the method then falls through to
            // return null.
            Util.log("OblenexResource", "Start date: " + resource.getMetadata().getIssuer() + " End date: " + resource.getMetadata().getLabel());
            Util.log("OblenexResource", String.valueOf(e));

        }

        return null;
    }


    public int getAccountId(){
        // Returns 0 when there is no server data.
        return this.resource != null ? resource.getAccountId() : 0;
    }

    public String getAccountName(){
        return this.resource != null ? resource.getAccountName() : null;
    }

    public String getAdditionalInfo(){
        return this.resource != null ? resource.getAdditionalInfo() : null;
    }

    public String getAddress(){
        return this.resource != null ? resource.getAddress() : null;
    }

    /**
     * Returns -1 both when there is no hardware data and when the hardware reports -1; any other
     * hardware value is passed through.
     */
    public int getBatteryLevel(){
        if(hardware == null){
            return -1;
        }

        if(hardware.getBatteryLevel() != -1){
            return hardware.getBatteryLevel();
        }

        return -1;
    }


    public OblenexAdminInfo getOblenexAdminInfo(){
        // The category is fetched by the server account id. On a JsonFailureException the stack
        // trace is printed and null is returned, the same result as having no server data.
        OblenexAdminInfo info = null;
        if(resource == null){
            return info;
        }
        try {
            info = new OblenexAdminInfo(OblenexLogic.getCategory(resource.getAccountId()));
        } catch (JsonFailureException e) {
            e.printStackTrace();
        }
        return info;
    }

    public OblenexSchedule getOblenexSchedule(){
        // Only the id string is checked for null; both lookups below use it as their key.
        if(getResourceIdHex() == null){
            return null;
        }

        List<DeviceGroup> deviceGroups = OblenexLogic.getResourceGroups(getResourceIdHex());
        List<DeviceEntry> deviceEntries = OblenexLogic.getResourcesByUser(getResourceIdHex());

        // A schedule is built only when there is more than one group or more than one entry.
        // Example: 2 groups and 0 entries give a schedule; 1 group and 1 entry give null.
        if((deviceGroups != null && deviceGroups.size() > 1) || (deviceEntries != null && deviceEntries.size() > 1)){
            return new OblenexSchedule(deviceGroups, deviceEntries);
        }

        return null;

    }

    public String getDescription(){
        return this.resource != null ? resource.getDescription() : null;
    }

    /**
     * The door id is read from the server data's owner field.
     */
    public String getDoorId(){
        return this.resource != null ? resource.getOwner() : null;
    }

    /**
     * Floor information is read from the server data's tag field.
     */
    public String getFloorInfo(){
        return this.resource != null ? resource.getTag() : null;
    }

    /**
     * An explicit name wins; otherwise the hardware alias, then the scan result name. The first
     * non-null result is stored in the field, so a later setHardware does not change it.
     */
    public String getFriendlyName() {
        if(friendlyName != null){
            return friendlyName;
        }

        if(hardware != null) {
            String alias = hardware.getAlias();
            if (alias != null) {
                friendlyName = alias;
            }
        }

        // The scan name is used only when no explicit name or alias was found.
        if(friendlyName == null && scanResult != null){
            friendlyName = scanResult.getFriendlyName();
        }
        return friendlyName;
    }

    public int getLocationId(){
        return this.resource != null ? resource.getLocationId() : 0;
    }

    public double getLocationLatitude(){
        // Latitude is stored as a string; a null or literal "null" value gives 0, and any other
        // value is parsed with Double.valueOf.
        return this.resource != null && resource.getLatitude() != null && !resource.getLatitude().equals("null") ? Double.valueOf(resource.getLatitude()) : 0;
    }

    public double getLocationLongitude(){
        // Same rule as latitude: a null or literal "null" value gives 0.
        return this.resource != null && resource.getLongitude() != null && !resource.getLongitude().equals("null") ? Double.valueOf(resource.getLongitude()) : 0;
    }

    public String getLocationName(){
        // The location name comes from the server data's reference field.
        return resource != null ? resource.getReference() : null;
    }

    /**
     * Returns the MAC address associated with the scan result. Can contain null when MAC
     * address is not available from scan result.
     *
     * @return A MAC address String
     */
    public String getMacAddress() {
        String mac = null;

        // Precedence is server, then hardware, then scan result; a later source is read only when
        // the earlier one gives null.
        mac = this.resource != null ? resource.getMacAddress() : null;

        if(mac == null && hardware != null){
            mac = hardware.getMacAddress();
        }

        if(mac == null && scanResult != null){
            mac = scanResult.getMacAddress();
        }

        return mac;
    }


    /**
     * Returns the RSSI value, in dBm, associated with the scan result. Contains 0 when
     * RSSI has not been set.
     *
     * @return A RSSI value in dBm
     */
    public int getRSSI() {
        return this.rssi;
    }

    /**
     * Returns reservation status of scan result. Can contain -1 when
     * reservation status is not available from scan result.
     *
     * @return A Reservation status value
     */
    public int getReservationStatus(){

        // Returns -1 without a scan record, so getResourceType then reports a normal resource.
        if(getScanRecord() == null) {
            return -1;
        }

        // Reads the manufacturer-specific data stored under id 0x0836, which is parsed from the
        // hex string; returns -1 when that entry is absent.
        final byte[] reservableServiceUuidBytes = getScanRecord().getManufacturerSpecificData(Integer.parseInt("0836",16));

        if(reservableServiceUuidBytes == null) {
            return -1;
        }


        try{
            // The manufacturer data is parsed as a sequence of TLV entries.
            List<Tlv> tlvList = Tlv.parseAll(reservableServiceUuidBytes);

            for(Tlv tlv : tlvList){

                // Only the first TLV of type 0x48 decides the result; later entries are not
                // examined.
                if(tlv.getType() == 0x48){
                    byte[] value = tlv.getValue();

                    int reservationStatus = -1;

                    // A value of any length other than one byte leaves the status at -1, and that
                    // -1 is returned.
                    if(value.length == 1){

                        // Masking yields an unsigned value, so for example byte 0xFF becomes 255
                        // and reaches the default branch.
                        int statusByte = value[0] & 0xFF;

                        switch (statusByte)
                        {
                         case 0x00: reservationStatus=RESERVATION_STATUS_ASSIGNED;    break;
                         case 0x01: reservationStatus=RESERVATION_STATUS_FREE;        break;
                         case 0x02: reservationStatus=RESERVATION_STATUS_BOOKED_LOCKED;   break;
                         case 0x03: reservationStatus=RESERVATION_STATUS_RELEASING;   break;
                         case 0x04: reservationStatus=RESERVATION_STATUS_EXPIRED;    break;
                         default:
                             Util.log("OblenexResource", "WARNING: Unknown reservation status: " + statusByte);
                             reservationStatus=RESERVATION_STATUS_UNKNOWN;   break;
                        }
                    }

                    return reservationStatus;
                }

            }

        }catch(TlvException e){
            // A TLV parse failure is logged, and the method returns -1.
            Util.log("OblenexResource", e.getMessage(), e);
        }

        return -1;


    }

    public  int getReservationStatusFromServer(){

        // Reads the status stored in the server data, independent of the scan record.
        return resource.getReservationStatus();

    }

    /**
     * @return Returns a ResourceHardware object that contains hardware specific information.
     * When this object instance is only representing server data, then some field may return a null or "empty" value.
     */
    public ResourceHardware getResourceHardware() {
        // Hardware data may be null here; the wrapper's getters then return null, UNKNOWN, -1 or
        // false.
        return new ResourceHardware( this.hardware);
    }

    public byte[] getResourceId(){
        byte[] resourceId = null;

        // The server id is preferred; hardware data supplies the id only when the server gives
        // none.
        resourceId = (resource != null) ? resource.getResourceId() :  null;

        if(resourceId == null && hardware != null) {
            resourceId = hardware.getResourceIdBytes();
        }

        return resourceId;
    }

    public String getResourceReservationOperationMode(){
        // The operation mode is read from the server data's alias field.
        return resource.getAlias();
    }

    public String getResourceReservationReleasingTime(){
        // The releasing time is read from the server data's model field.
        return resource.getModel();
    }

    /**
     * @return One of RESOURCE_TYPE_NORMAL, or RESOURCE_TYPE_RESERVABLE.
     */
    public int getResourceType(){

        // Each call parses the scan record again. Example: status byte 0x03 (RELEASING) or a
        // missing record both give RESOURCE_TYPE_NORMAL.
        int reservationStatus = getReservationStatus();
        if(reservationStatus == RESERVATION_STATUS_ASSIGNED
                || reservationStatus == RESERVATION_STATUS_FREE
                || reservationStatus == RESERVATION_STATUS_BOOKED_LOCKED
                || reservationStatus == RESERVATION_STATUS_EXPIRED){
            return RESOURCE_TYPE_RESERVABLE;
        } else {
            return RESOURCE_TYPE_NORMAL;
        }

    }

    public  int getResourceTypeFromServer(){
        // Reads the type stored in the server data, independent of the scan-based getResourceType.
        return resource.getResourceType();
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }



    /**
     * @return Returns the SerialNumber or null if it is not available.
     */
    public byte[] getSerialNumber() {
        byte[] serialNumber = null;

        // The server serial number is Base64-decoded. Hardware data supplies it only when there is
        // no server data or decoding gives null.
        serialNumber = resource != null ? Util.base64Decode(resource.getSerialNumber()) : null;

        if(serialNumber == null && hardware != null) {
            serialNumber=hardware.getSerialNumber();
        }

        return serialNumber;
    }

    public String getSupportEmail(){
        return this.resource != null ? resource.getSupportEmail() : null;
    }

    public String getSupportNumber(){
        return this.resource != null ? resource.getSupportNumber() : null;
    }

    /**
     *  Returns validity start and end dates of each access right in the list.
     * @return  The list of start and end dates.
     */
    public List<Validity> getValidityList(){

        // Returns null when there is no server data or no validity list; an empty list of windows
        // gives an empty result.
        if(resource == null){
            return null;
        }

        if(resource.getValidities() == null){
            return null;
        }

        List<Validity> resourceValidities = new LinkedList<>();

        for(ValidityWindow validity : resource.getValidities()){

            // One Validity is created for each window, in iteration order.
            resourceValidities.add(new Validity(validity.getStart(), validity.getEnd()));

        }

        return resourceValidities;
    }

    public boolean isMaintenanceFailed(){

        // Delegates to OblenexLogic.isLatestActive with the Base64 resource id as its key.
        return OblenexLogic.isLatestActive(getResourceIdHex());

    }

    public boolean isMaintenancePending(){

        // Delegates to OblenexLogic.hasPendingRecords with the Base64 resource id as its key.
        return OblenexLogic.hasPendingRecords(getResourceIdHex());

    }

    public boolean isSoftToken(){
        // Defaults to true when there is no server data.
        return this.resource != null ? resource.isSoftToken() : true;
    }

    public boolean isValid(){
        if(resource == null){
            return false;
        }

        // Validity is checked against the current time, so the result can change between calls.
        return resource.isValidAt(new Date());
    }

    public String toString(){
        // Appends hardware, server and scan sections when they are present, each ending in a
        // newline, followed by the RSSI, friendly name and scan record bytes.
        StringBuffer buf = new StringBuffer();

        if(hardware != null) {
            String hardwareInfo = hardware.toString();
            buf.append(hardwareInfo).append("\n");
        }

        if(resource != null) {
            String resourceInfo = resource.toString();
            buf.append(resourceInfo).append("\n");
        }

        if(scanResult != null){
            buf.append(scanResult.toString()).append("\n");
        }
        buf.append("  rssi: " + rssi).append("\n");
        // Reads the field directly, so it shows null until getFriendlyName or setFriendlyName has
        // filled it.
        buf.append("  friendlyName: " + friendlyName).append("\n");
        if(this.scanRecord != null) {
            buf.append("  scanRecordData: " + Util.bytesToHex(this.scanRecord.getBytes()));
        } else{
            buf.append("  scanRecordData: null");
        }

        return buf.toString();
    }


    protected BleResourceInfo getScanResult(){

        if(scanResult != null) {
            // Applies the current RSSI field to the stored scan result.
            return scanResult.setRssi(getRSSI());
        } else {
            // Without stored scan data, builds one from the resolved name, MAC address and RSSI,
            // passing null as the last argument.
            return new BleResourceInfo(getFriendlyName(), getMacAddress(), getRSSI(), null);
        }

    }

    /**
     * Hardware specific information of a resource.
     */
    public static class ResourceHardware {

        public static final int MAINTENANCE_STATUS_UNKNOWN = 0x0;
        public static final int MAINTENANCE_STATUS_NORMAL  = 0x1;
        public static final int MAINTENANCE_STATUS_FAILED  = 0x2;

        private ResourceInfo hardware = null;


        private ResourceHardware(ResourceInfo i) {
            this.hardware = i;
        }

        public byte[] getBuildHash() {
            // An empty array is returned as null, so callers test only for null.
            return hardware != null && hardware.getBuildHash() != null && hardware.getBuildHash().length != 0 ? hardware.getBuildHash() : null;
        }

        public byte[] getFirmwareInfo() {
            // Same normalisation as the build hash: an empty array becomes null.
            return hardware != null && hardware.getFirmwareInfo() != null && hardware.getFirmwareInfo().length != 0 ? hardware.getFirmwareInfo() : null;
        }

        public int getLatestMaintenanceStatus(){
            if (hardware == null) {
                // UNKNOWN is reported only when there is no hardware data; otherwise the status is
                // FAILED or NORMAL.
                return MAINTENANCE_STATUS_UNKNOWN;
            }

            if(hardware.isMaintenanceFailed()) {
                return MAINTENANCE_STATUS_FAILED;
            } else {
                return MAINTENANCE_STATUS_NORMAL;
            }
        }

        public int getLatestRetryCount(){
            if (hardware == null) {
                // -1 is returned only when there is no hardware data; otherwise the hardware's
                // retry count is passed through.
                return -1;
            }

            return hardware.getRetryCount();
        }

        public String getResourceProtocolVersion(){
            return hardware != null && hardware.getProtocolVersion() != null ? hardware.getProtocolVersion() : null;
        }

        public Date getResourceTime(){
            return hardware != null && hardware.getResourceTime() != null ? hardware.getResourceTime() : null;
        }

        /**
         * @return Returns the firmware SerialNumber or null if it has not been received yet.
         */
        public byte[] getSerialNumber() {
            // An empty array is returned as null.
            return hardware != null && hardware.getSerialNumber() != null && hardware.getSerialNumber().length != 0 ? hardware.getSerialNumber() : null;
        }

        /**
         * @return Returns true if battery alarm is set.
         */
        public boolean hasBatteryAlarm() {
            // True whenever the hardware holds any alarm object; its content is not examined.
            return hardware != null && hardware.getBatteryAlarm() != null ? true : false;
        }
    }

}
