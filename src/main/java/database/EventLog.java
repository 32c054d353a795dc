/*
 * Plain record for one logged device event: string fields plus a long timestamp, with setters that
 * return this for chaining.
 */
package database;

public class EventLog {
    private String resourceId = null;
    private String serialNr = null;
    private String batteryLevel = null;
    private String alarm = null;
    private String data = null;
    private String deliveryStatus = null;
    private String serverErrorCode = null;
    /**
     * A primitive long, so it reads 0 until setTimestamp is called. It holds whatever unit the
     * caller passes.
     */
    private long timestamp;

    @Override
    public String toString() {
        return "EventLog: resourceId=" + resourceId + ", serialNr=" + serialNr + ", batteryLevel=" + batteryLevel + ", alarm=" + alarm + ", data=" + data + ", deliveryStatus=" + deliveryStatus + ", serverErrorCode=" + serverErrorCode;
    }

    /**
     * Stores the value unchanged; no conversion or range check is applied.
     */
    public EventLog setTimestamp(long ts) {
        timestamp = ts;
        return this;
    }

    public long getTimestamp() { return timestamp; }

    public String getResourceId() {
        return resourceId;
    }

    public EventLog setResourceId(String id) {
        resourceId = id;
        return this;
    }

    public String getAlarm() {
        return alarm;
    }

    public EventLog setAlarm(String value) {
        alarm = value;
        return this;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public EventLog setBatteryLevel(String value) {
        batteryLevel = value;
        return this;
    }

    public String getData() {
        return data;
    }

    public EventLog setData(String value) {
        data = value;
        return this;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public EventLog setDeliveryStatus(String value) {
        deliveryStatus = value;
        return this;
    }

    public String getServerErrorCode() {
        return serverErrorCode;
    }

    public EventLog setServerErrorCode(String value) {
        serverErrorCode = value;
        return this;
    }


    public String getSerialNr() {
        return serialNr;
    }

    public EventLog setSerialNr(String value) {
        serialNr = value;
        return this;
    }
}
