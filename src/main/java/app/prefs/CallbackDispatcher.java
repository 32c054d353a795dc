package app.prefs;

import android.content.Intent;

import fi.oblenex.service.common.Util;

/**
 * Announces a library event (such as AUTH_TOKEN_EXPIRED) to the app as a broadcast within the
 * app's own package.
 */
public class CallbackDispatcher {

    public static final String ACTION_EVENT = "fi.oblenex.service.EVENT";

    public static void dispatch(String event) {
        Intent intent = new Intent(ACTION_EVENT);
        intent.setPackage(Util.getContext().getPackageName());
        intent.putExtra("event", event);
        Util.getContext().sendBroadcast(intent);
    }
}
