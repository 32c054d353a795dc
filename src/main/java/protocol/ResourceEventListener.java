package protocol;

import app.push.ResourceInfo;

/**
 * Package-private. onResourceRequest returns the bytes to send back to the resource.
 */
interface ResourceEventListener {
    byte[] onResourceRequest(ResourceInfo resourceInfo);

    void onResourceInfoReceived2(ResourceInfo resourceInfo);

    void onResourceConfigDelivered2(ResourceInfo resourceInfo);

    void onBlacklistDelivered2(ResourceInfo resourceInfo);

    void onBatteryAlarmOrLogReceived2(ResourceInfo resourceInfo);

    void onPinCodeCmdDelivered2(ResourceInfo resourceInfo);
}
