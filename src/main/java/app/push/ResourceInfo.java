/*
 * Read-only view of the data gathered about one resource: identifiers, time, battery state, error
 * codes, logs and payloads, plus whether its type is BLE or NFC. ResourceInfoImpl fills it through
 * chainable setters.
 */
package app.push;

import android.bluetooth.le.ScanRecord;

import java.util.Date;
import java.util.List;

public interface ResourceInfo {

  byte[] getRawData();

  String getResourceId();

  String getAlias();

  Date getResourceTime();

  int getStatusCode();

  byte[] getResultCode();

  List<byte[]> getResourceLogs();

  List<byte[]> getPayloads();

  String getProtocolVersion();

  byte[] getBuildHash();

  byte[] getFirmwareInfo();

  byte[] getSerialNumber();

  byte[] getBatteryAlarm();

  byte[] getErrorCodes();

  int getBatteryLevel();

  byte[] getErrorNotifications();

  ScanRecord getScanRecord();

  int getRetryCount();

  boolean isMaintenanceFailed();

  String getMacAddress();

  boolean isBle();

  boolean isNfc();

  String getResourceIdHex();

  byte[] getResourceIdBytes();

  String getSerialNumberText();
}
