package protocol;

import app.push.ResourceInfo;
import fi.oblenex.service.common.Util;

/**
 * Singleton front for the listener. Every Throwable, Errors included, is logged and swallowed, so
 * a failing handler never reaches the caller.
 */
public class ResourceEventDispatcher implements ResourceEventListener {
    private static final ResourceEventDispatcher INSTANCE = new ResourceEventDispatcher();

    public static final ResourceEventDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * There is no setter, so every event always goes to DefaultResourceEventListener.
     */
    private ResourceEventListener listener = new DefaultResourceEventListener();

    @Override
    public byte[] onResourceRequest(ResourceInfo resourceInfo) {
        // This stays null when the listener throws, so the caller sees the same result as when
        // there is nothing to send.
        byte[] result = null;

        try {
            result = listener.onResourceRequest(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }

        return result;
    }

    @Override
    public void onResourceInfoReceived2(ResourceInfo resourceInfo) {
        Util.log("ResourceEventDispacher", "resource info received");
        try {
            listener.onResourceInfoReceived2(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onResourceConfigDelivered2(ResourceInfo resourceInfo) {
        try {
            listener.onResourceConfigDelivered2(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onBlacklistDelivered2(ResourceInfo resourceInfo) {
        try {
            listener.onBlacklistDelivered2(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onBatteryAlarmOrLogReceived2(ResourceInfo resourceInfo) {
        try {
            listener.onBatteryAlarmOrLogReceived2(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onPinCodeCmdDelivered2(ResourceInfo resourceInfo) {
        try {
            listener.onPinCodeCmdDelivered2(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }
}
