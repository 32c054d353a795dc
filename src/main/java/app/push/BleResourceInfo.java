/*
 * Holds the name, MAC address, signal strength and optional scan record of one BLE device. The
 * RSSI and scan record can be updated later through chainable setters.
 */
package app.push;

import android.bluetooth.le.ScanRecord;

import fi.oblenex.service.common.Util;

public class BleResourceInfo {

    private String friendlyName;
    private String macAddress;
    private int rssi;
    private ScanRecord scanRecord;

    public BleResourceInfo(String friendlyName, String macAddress, int rssi, ScanRecord scanRecord) {
        this.friendlyName = friendlyName;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Starts with an RSSI of -101 and no scan record until setRssi or setScanRecord fill them in.
     */
    public BleResourceInfo(String friendlyName, String macAddress) {
        this(friendlyName, macAddress, -101, null);
    }

    /**
     * Returns this so updates can be chained, e.g. info.setRssi(r).setScanRecord(s).
     */
    public BleResourceInfo setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public BleResourceInfo setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
        return this;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("BLEResourceInfo:\n");
        b.append("  FriendlyName: " + getFriendlyName() + "\n");
        b.append("  MacAddress: " + getMacAddress() + "\n");
        b.append("  Rssi: " + getRssi() + "\n");
        // A missing scan record prints as "null" instead of hex, and the last line has no trailing
        // newline.
        ScanRecord record = getScanRecord();
        if (record != null) {
            b.append("  ScanRecordData: " + Util.bytesToHex(record.getBytes()));
        } else {
            b.append("  ScanRecordData: null");
        }
        return b.toString();
    }
}
