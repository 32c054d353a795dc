/*
 * Callbacks for events a resource reports. Only onResourceRequest returns data, as raw bytes.
 */
package protocol;

import app.push.ResourceInfo;

interface ResourceEventListener {
    byte[] onResourceRequest(ResourceInfo resourceInfo);

    void onResourceInfoReceived(ResourceInfo resourceInfo);

    void onResourceConfigDelivered(ResourceInfo resourceInfo);

    void onBlacklistDelivered(ResourceInfo resourceInfo);

    void onBatteryAlarmOrLogReceived(ResourceInfo resourceInfo);

    void onPinCodeCmdDelivered(ResourceInfo resourceInfo);
}
