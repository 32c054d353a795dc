/*
 * Declares the operations that a resource-device protocol implementation provides and the
 * callbacks it raises. Subclasses implement parsing of raw response bytes and sending of commands
 * by id and payload, both of which yield ResourceOptions, plus per-resource actions on
 * BleResourceInfo. DeviceListener receives the events, and ResourceCallback carries a single
 * resource result back from syncResources or onResourcesSynced.
 */
package protocol;

import app.push.BleResourceInfo;
import app.push.ResourceConfig;
import app.push.ResourceFlags;
import app.push.ResourceInfo;
import app.push.ResourceOptions;

public abstract class DeviceApi {
  public interface ResourceCallback {
    void onResult(BleResourceInfo info);
  }

  public interface DeviceListener {
    void onResourceAdded(BleResourceInfo info);

    void onResourceReset(BleResourceInfo info);

    void onResourceDeleted(BleResourceInfo info);

    void onResourceEvent(int status, ResourceInfo info);

    /**
     * The listener gets the synced array together with a callback for reporting per-resource
     * results.
     */
    void onResourcesSynced(BleResourceInfo[] infos, ResourceCallback callback);

    void onResourceChanged(BleResourceInfo info, int changeFlags);

    void onResourceUpdated(BleResourceInfo info, int changeFlags);

    void onResourceRemoved(BleResourceInfo info);

    ResourceFlags createResourceEvent(ResourceInfo rInfo);

    /**
     * Returns a ResourceConfig of the same type that onResourceEventComplete receives alongside
     * the ResourceInfo.
     */
    ResourceConfig handleResourceEvent(ResourceInfo rInfo);

    void onResourceEventComplete(ResourceInfo rInfo, ResourceConfig c);

    void onResourceEventRequested(ResourceInfo rInfo);

    void onResourceEventFailed(ResourceInfo rInfo);

    void onResourceEventSent(ResourceInfo rInfo);
  }

  public abstract ResourceOptions parseResponse(byte[] message);

  public abstract ResourceOptions sendCommand(byte cmdId, byte[] payload);

  public abstract void syncResources(BleResourceInfo[] infos, ResourceCallback callback);

  public abstract void removeResource(BleResourceInfo info);

  public abstract void resetResource(BleResourceInfo info);

  public abstract void updateResource(BleResourceInfo info);

  public abstract void setResourcePriority(BleResourceInfo info, int priority);

  public abstract void setResourceName(BleResourceInfo info, String resourceName);

  public abstract void setResourceStatus(int status, BleResourceInfo info);

  public abstract void setResourceSlot(BleResourceInfo info, int slot);

  public abstract void sendResource(BleResourceInfo info);

  public abstract void activateResource(BleResourceInfo info);

  /**
   * Takes an encryption key and a single array that holds the old and new keys together.
   */
  public abstract void writeKeyData(byte[] encryptionKey, byte[] keysOldAndNew);
}
