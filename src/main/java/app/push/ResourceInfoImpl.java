/*
 * Collects the data read from one resource into a mutable record that is filled through chainable
 * setters and read back through the ResourceInfo getters. Several setters turn raw bytes into
 * typed values: four big-endian bytes of minutes become a Date, three bytes become a dotted
 * version string, and a bare hex MAC gains colons. Error codes gather in a map whose size,
 * together with a forced flag, decides isMaintenanceFailed. Setting the maintenance TLV bytes and
 * its offset, in either order, logs the type of the TLV found at that offset.
 */
package app.push;

import android.bluetooth.le.ScanRecord;

import fi.oblenex.service.common.Util;

import tlv.Tlv;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceInfoImpl implements ResourceInfo {

  private String protocolVersion = null;
  private int statusCode = 0;
  private int batteryLevel = -1;
  private byte[] resourceId = null;
  private String resourceType = null;
  private byte[] buildHash = null;
  private byte[] resultCode = null;
  private byte[] serialNumber = null;
  private byte[] batteryAlarm = null;
  private byte[] auxData = null;
  private byte[] extraData = null;
  private byte[] errorNotifications = null;
  private byte[] firmwareInfo = null;
  private byte[] rawData = null;

  private List<byte[]> payloads = new LinkedList<byte[]>();
  private List<byte[]> resourceLogs = new LinkedList<byte[]>();

  /**
   * Keys are the recorded error codes; a map keeps each code once, so adding the same code twice
   * leaves one entry. The Boolean values are never read.
   */
  private Map<Integer, Boolean> errorCodeMap = new HashMap<>();
  private ScanRecord scanRecord = null;


  private String macAddress = null;
  private String alias = null;
  private Date resourceTime = null;

  private byte[] maintenanceTlv = null;
  /**
   * -1 means no offset is set; readTlvType then returns 0 without parsing.
   */
  private int maintenanceTlvOffset = -1;

  /**
   * Set through setMaintenanceFailed; when true, isMaintenanceFailed returns true without checking
   * the error map.
   */
  private boolean maintenanceForced = false;

  private int retryCount = 0;

  private boolean verified = false;

  /**
   * Called by both maintenance setters so the log appears once both values are known, whatever the
   * order; it returns early while no TLV bytes are stored. If the bytes come first, the offset is
   * still -1, so a type of 0x00 is logged before the offset call logs the real type.
   */
  private void reportMaintenanceError() {
    if (maintenanceTlv == null) {
      return;
    }

    byte tlvType = readTlvType(maintenanceTlv, maintenanceTlvOffset);
    Util.log("ResourceInfoImpl", "Hard error: Maintenance failure caused by TLV type: 0x"
            + String.format("%02X", tlvType));
    skipByte(tlvType);
  }

  public ResourceInfoImpl skipByte(byte skippedTlv) {
    // The TLV type is only reported; nothing else is done with it.
    return this;
  }

  /**
   * Duplicate codes collapse to one map entry.
   */
  public ResourceInfoImpl addErrorCode(int code) {
    errorCodeMap.put(code, Boolean.TRUE);
    return this;
  }

  /**
   * A null log is ignored; addPayload below does the same for payloads.
   */
  public ResourceInfoImpl addResourceLog(byte[] resourceLog) {
    if (resourceLog != null) {
      resourceLogs.add(resourceLog);
    }
    return this;
  }

  public ResourceInfoImpl addPayload(byte[] payload) {
    if (payload == null) {
      return this;
    }

    payloads.add(payload);
    return this;
  }

  /**
   * Stores a copy, so later changes to the caller's array don't reach this object. The same holds
   * for serial number, resource id, result code and firmware info, while raw data, error
   * notifications, battery alarm, aux and extra data keep the caller's array.
   */
  public ResourceInfoImpl setBuildHash(byte[] buildHash) {
    if (buildHash == null) {
      this.buildHash = null;
    } else {
      this.buildHash = Arrays.copyOf(buildHash, buildHash.length);
    }
    return this;
  }

  public ResourceInfoImpl setSerialNumber(byte[] serialNumber) {
    if (serialNumber == null) {
      this.serialNumber = null;
    } else {
      this.serialNumber = Arrays.copyOf(serialNumber, serialNumber.length);
    }
    return this;
  }

  public ResourceInfoImpl setResourceId(byte[] resourceId) {
    if (resourceId == null) {
      this.resourceId = null;
    } else {
      this.resourceId = Arrays.copyOf(resourceId, resourceId.length);
    }
    return this;
  }

  public ResourceInfoImpl setResourceType(String resourceType) {
    this.resourceType = resourceType;
    return this;
  }

  public ResourceInfoImpl setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
    return this;
  }

  /**
   * The MAC is normalized by formatMacAddress before it is stored.
   */
  public ResourceInfoImpl setMacAddress(String macAddress) {
    this.macAddress = formatMacAddress(macAddress);
    return this;
  }

  public ResourceInfoImpl setRetryCount(int retryCount) {
    this.retryCount = retryCount;
    return this;
  }

  public ResourceInfoImpl setMaintenanceFailed(boolean b) {
    maintenanceForced = b;
    return this;
  }

  public ResourceInfoImpl setVerified(boolean verified) {
    this.verified = verified;
    return this;
  }

  public ResourceInfoImpl setRawData(byte[] rawData) {
    this.rawData = rawData;
    return this;
  }

  /**
   * Fills errorNotifications, read back by getErrorNotifications; it does not touch the error-code
   * map used by getErrorCodes and isMaintenanceFailed.
   */
  public ResourceInfoImpl setErrorCodes(byte[] errorNotifications) {
    this.errorNotifications = errorNotifications;
    return this;
  }

  public ResourceInfoImpl setResourceTime(byte[] data) {
    if (data == null) {
      resourceTime = null;
    } else {
      // Copies exactly four bytes: shorter input is padded with zero bytes at the end and longer
      // input is cut, then the bytes are read big-endian. Example: 00 00 01 00 gives 256 minutes,
      // which the next lines turn into 256 * 60000 ms past the base offset.
      byte[] time = Arrays.copyOf(data, 4);
      long mins = 0;
      for (int i = 0; i < time.length; i++) {
        mins += (time[i] & 0xffL) << (time.length - 1 - i) * 8;
      }
      // Resource time is given in minutes since 2000-01-01 00:00 UTC
      resourceTime = new Date(mins * 60000L + 946684800000L);
    }
    return this;
  }

  public ResourceInfoImpl setScanRecord(ScanRecord scanRecord) {
    this.scanRecord = scanRecord;
    return this;
  }

  /**
   * Only data[0] is read, masked to 0..255; null or empty data throws. statusCode itself is not
   * changed: the code goes to the error map and so makes isMaintenanceFailed true, even for 0.
   */
  public ResourceInfoImpl parseStatusCode(byte[] data) {
    // The first byte is recorded as an error code
    addErrorCode(data[0] & 0xff);
    return this;
  }

  /**
   * Storing the offset re-runs the report, so the TLV type is logged once the bytes are also
   * present.
   */
  public ResourceInfoImpl setMaintenanceTlvOffset(int offset) {
    maintenanceTlvOffset = offset;
    reportMaintenanceError();
    return this;
  }

  public ResourceInfoImpl setMaintenanceTlv(byte[] maintenanceTlv) {
    // Arrays.copyOf throws NullPointerException on null, so callers must pass bytes.
    this.maintenanceTlv = Arrays.copyOf(maintenanceTlv, maintenanceTlv.length);
    reportMaintenanceError();
    return this;
  }

  /**
   * Walks the TLVs from the start, advancing by each TLV's encoded length until the running end
   * reaches offset, and returns the type of the last TLV parsed. Example: with TLVs of 3 and 5
   * bytes and offset 4, the first ends at 3 < 4, so the second is parsed, ends at 8, and its type
   * is returned. Any parse exception is logged and yields 0.
   */
  private byte readTlvType(byte[] data, int offset) {
    if (offset == -1) {
      return 0;
    }
    try {
      Tlv tlv = new Tlv(data, 0);
      int pos = tlv.toBytes().length;
      while (pos < offset) {
        tlv = new Tlv(data, pos);
        pos += tlv.toBytes().length;
      }
      return tlv.getType();
    } catch (Exception e) {
      Util.log("ResourceInfoImpl", "Ignored: " + e.getMessage(), e);
    }
    return 0;
  }

  public ResourceInfoImpl setProtocolVersion(byte[] data) {
    Util.log("ResourceInfoImpl", "setProtocolVersion 2: " + Util.bytesToHex(data));
    // Only a three-byte value is accepted; each byte is read unsigned, so {1, 0, 255} becomes
    // "1.0.255". Any other input is logged and the previous version is kept.
    if (data != null && data.length == 3) {
      protocolVersion = (data[0] & 0xff) + "." + (data[1] & 0xff) + "." + (data[2] & 0xff);
    } else {
      Util.log("ResourceInfoImpl", "Bad resource protocol version received from resource: "
              + Util.toBase64(data));
    }
    return this;
  }

  public ResourceInfoImpl setExtraData(byte[] extraData) {
    this.extraData = extraData;
    return this;
  }

  public ResourceInfoImpl setAuxData(byte[] auxData) {
    this.auxData = auxData;
    return this;
  }

  public ResourceInfoImpl setResultCode(byte[] resultCode) {
    if (resultCode == null) {
      this.resultCode = null;
    } else {
      this.resultCode = Arrays.copyOf(resultCode, resultCode.length);
    }
    return this;
  }

  public ResourceInfoImpl setStatusCode(int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public ResourceInfoImpl setFirmwareInfo(byte[] firmwareInfo) {
    if (firmwareInfo == null) {
      this.firmwareInfo = null;
    } else {
      this.firmwareInfo = Arrays.copyOf(firmwareInfo, firmwareInfo.length);
    }
    return this;
  }

  public ResourceInfoImpl setAlias(String alias) {
    this.alias = alias;
    return this;
  }

  public ResourceInfoImpl setBatteryLevel(int batteryLevel) {
    this.batteryLevel = batteryLevel;
    return this;
  }

  public ResourceInfoImpl setBatteryAlarm(byte[] batteryAlarm) {
    this.batteryAlarm = batteryAlarm;
    return this;
  }

  @Override
  public byte[] getRawData() {
    return rawData;
  }

  @Override
  public String getResourceId() {
    if (resourceId == null) {
      return null;
    }
    return Util.toBase64String(resourceId);
  }

  @Override
  public String getAlias() {
    return alias;
  }

  @Override
  public Date getResourceTime() {
    return resourceTime;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public byte[] getResultCode() {
    if (resultCode == null) {
      return null;
    }
    return Arrays.copyOf(resultCode, resultCode.length);
  }

  @Override
  public List<byte[]> getResourceLogs() {
    // Returns the internal list, so callers see later additions and their own changes affect this
    // object; getPayloads below behaves the same.
    return resourceLogs;
  }

  @Override
  public List<byte[]> getPayloads() {
    return payloads;
  }

  @Override
  public String getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Returns the stored array itself, unlike getResultCode and getResourceIdBytes, which return
   * copies.
   */
  @Override
  public byte[] getBuildHash() {
    return buildHash;
  }

  @Override
  public byte[] getFirmwareInfo() {
    return firmwareInfo;
  }

  @Override
  public byte[] getSerialNumber() {
    return serialNumber;
  }

  @Override
  public byte[] getBatteryAlarm() {
    return batteryAlarm;
  }

  /**
   * Builds one byte per distinct code. When more than one code is stored, code 0 is removed from
   * the map for good. Example: codes {0, 7} give [7], while {0} alone gives [0]. byteValue keeps
   * the low eight bits, so code 200 appears as -56, and the order follows HashMap iteration.
   */
  @Override
  public byte[] getErrorCodes() {
    if (errorCodeMap.size() == 0) {
      return null;
    }
    if (errorCodeMap.size() > 1) {
      errorCodeMap.remove(0);
    }
    byte[] ret = new byte[errorCodeMap.size()];
    Iterator<Integer> iter = errorCodeMap.keySet().iterator();
    for (int i = 0; i < errorCodeMap.size(); i++) {
      ret[i] = iter.next().byteValue();
    }
    return ret;
  }

  @Override
  public int getBatteryLevel() {
    return batteryLevel;
  }

  @Override
  public byte[] getErrorNotifications() {
    return errorNotifications;
  }

  @Override
  public ScanRecord getScanRecord() {
    return scanRecord;
  }

  @Override
  public int getRetryCount() {
    return retryCount;
  }

  @Override
  public boolean isMaintenanceFailed() {
    // True when forced by setMaintenanceFailed(true) or when any error code is recorded, including
    // 0.
    return maintenanceForced == true ? true : errorCodeMap.size() > 0;
  }

  @Override
  public String getMacAddress() {
    return macAddress;
  }

  public boolean isVerified() {
    return verified;
  }

  @Override
  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("ResourceInfo:\n");
    b.append("  ResourceProtocolVersion: " + protocolVersion + "\n");
    b.append("  ResourceType: " + resourceType + "\n");
    b.append("  ResourceId: " + getResourceId() + " [" + getResourceIdHex() + "]\n");
    b.append("  MacAddress: " + macAddress + "\n");
    b.append("  BuildHash: " + Util.bytesToHex(buildHash) + "\n");
    b.append("  FirmwareInfo: " + Util.bytesToHex(firmwareInfo) + "\n");
    b.append("  SerialNumber: " + Util.bytesToHex(serialNumber) + "\n");
    if (resourceTime != null) {
      b.append("  ResourceTime: " + Util.dateTimeFormat.format(resourceTime) + "\n");
    } else {
      b.append("  ResourceTime: null\n");
    }
    b.append("  BatteryLevel: " + batteryLevel + "\n");
    b.append("  BatteryAlarm: " + Util.bytesToHex(batteryAlarm) + "\n");
    b.append("  MaintenanceFailed: " + isMaintenanceFailed()).append("\n");
    b.append("  RetryCount: " + retryCount).append("\n");
    if (resourceLogs.size() > 0) {
      for (int i = 0; i < resourceLogs.size(); i++) {
        b.append("  ResourceLog[" + i + "]: " + Util.bytesToHex(resourceLogs.get(i)) + "\n");
      }
    } else {
      b.append("  ResourceLog: none\n");
    }
    // getErrorCodes may drop code 0 from the map, so printing changes the stored codes when
    // several exist.
    byte[] errorCodes = getErrorCodes();
    if (errorCodes != null) {
      for (int i = 0; i < errorCodes.length; i++) {
        b.append("  ErrorNotification[" + i + "]: " + String.format("%02X", errorCodes[i]));
      }
    }
    b.append("  ResultCode: " + Util.bytesToHex(resultCode) + "\n");
    b.append("  StatusCode: " + statusCode);
    return b.toString();
  }

  @Override
  public boolean isBle() {
    // Exact, case-sensitive match; a null type gives false here and in isNfc.
    return ("BLE".equals(resourceType));
  }

  @Override
  public boolean isNfc() {
    return ("NFC".equals(resourceType));
  }

  @Override
  public String getResourceIdHex() {
    if (resourceId == null) {
      return null;
    }
    // Lower-case hex of the id bytes, shown next to the Util.toBase64String text from
    // getResourceId.
    return Util.bytesToHex(resourceId).toLowerCase();
  }

  @Override
  public byte[] getResourceIdBytes() {
    if (resourceId == null) {
      return null;
    }
    return Arrays.copyOf(resourceId, resourceId.length);
  }

  @Override
  public String getSerialNumberText() {
    // Null when no serial number is set; otherwise the text produced by Util.toBase64.
    if (getSerialNumber() == null) {
      return null;
    }
    return Util.toBase64(getSerialNumber());
  }

  /**
   * A string with ':' after its first character is returned as is; otherwise it is split into
   * two-character groups joined by colons, e.g. "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF". An odd
   * length or fewer than two characters makes substring throw StringIndexOutOfBoundsException.
   */
  private String formatMacAddress(String mac) {
    if (mac == null) {
      return null;
    }

    if (mac.indexOf(":") > 0) {
      return mac;
    }
    String ret = mac.substring(0, 2);
    for (int i = 2; i < mac.length(); i += 2) {
      ret += (":" + mac.substring(i, i + 2));
    }
    return ret;
  }
}
