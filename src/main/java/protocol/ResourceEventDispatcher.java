/*
 * Single entry point that forwards each resource event to a ResourceEventListener, which is
 * DefaultResourceEventListener by default. Every call is wrapped so that any Throwable from the
 * listener, including Errors, is logged and swallowed, and callers never see an exception. The
 * shared instance comes from getInstance().
 */
package protocol;

import app.push.ResourceInfo;
import fi.oblenex.service.common.Util;

public class ResourceEventDispatcher implements ResourceEventListener {
    /**
     * Created when the class loads, so getInstance always returns the same object.
     */
    private static final ResourceEventDispatcher INSTANCE = new ResourceEventDispatcher();

    public static final ResourceEventDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Assigned only here; this class offers no way to replace it.
     */
    private ResourceEventListener listener = new DefaultResourceEventListener();

    @Override
    public byte[] onResourceRequest(ResourceInfo resourceInfo) {
        // Stays null when the listener throws, so a failure looks the same to the caller as a
        // listener that returned no data.
        byte[] result = null;

        try {
            result = listener.onResourceRequest(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }

        return result;
    }

    @Override
    public void onResourceInfoReceived(ResourceInfo resourceInfo) {
        Util.log("ResourceEventDispacher", "resource info received");
        try {
            listener.onResourceInfoReceived(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onResourceConfigDelivered(ResourceInfo resourceInfo) {
        try {
            listener.onResourceConfigDelivered(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onBlacklistDelivered(ResourceInfo resourceInfo) {
        try {
            listener.onBlacklistDelivered(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onBatteryAlarmOrLogReceived(ResourceInfo resourceInfo) {
        try {
            listener.onBatteryAlarmOrLogReceived(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }

    @Override
    public void onPinCodeCmdDelivered(ResourceInfo resourceInfo) {
        try {
            listener.onPinCodeCmdDelivered(resourceInfo);
        } catch (Throwable e) {
            Util.log("ResourceEventDispacher", e.getMessage(), e);
        }
    }
}
