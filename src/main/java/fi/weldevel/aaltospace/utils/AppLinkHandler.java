/*
 * Turns an app link into an observable facility lookup. The link must have the expected host and a
 * last path segment of four ';'-separated parts. Its third and fourth parts go to the data
 * provider as building and facility id. An invalid link yields an Observable error instead of a
 * thrown exception.
 */
package fi.weldevel.aaltospace.utils;

import android.net.Uri;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.Facility;

import rx.Observable;

public class AppLinkHandler {

    private final DataProvider provider;
    private final Uri uri;
    private final static String TAG = AppLinkHandler.class.getName();

    public AppLinkHandler(DataProvider provider, Uri uri) {
        this.provider = provider;
        this.uri = uri;
    }

    public Observable<Facility> handleUri() {
        return handleUri(uri);
    }

    public Observable<Facility> handleUri(Uri uri) {
        if (validateUri(uri)) {
            // For example, a last segment a;b;B1;42 looks up facility 42 in building B1.
            String[] parts = uri.getLastPathSegment().split(";");
            return handleFacility(parts[2], parts[3]);
        }

        return Observable.error(new IllegalArgumentException());

    }


    /**
     * Check whether the uri is at least in somewhat correct format:
     * the host is the booking host and the last path segment
     * has four ';'-separated parts.
     **/

    private boolean validateUri(Uri uri) {

        if (uri.getHost() == null) {
            return false;
        }

        // This is a substring match, so any host containing this text passes.
        if (!uri.getHost().contains("booking.example")) {
            return false;
        }

        if (uri.getLastPathSegment() == null) {
            return false;
        }

        String lastPath = uri.getLastPathSegment();

        String[] parts = lastPath.split(";");

        int size = parts.length;

        // String.split drops trailing empty strings, so a segment such as a;b;c; gives three parts
        // and is rejected.
        if (size != 4) {
            return false;
        }

        return true;
    }

    private Observable<Facility> handleFacility(String building, String facilityId) {
        return provider.findFacility(building, facilityId).
                compose(RxUtils.applySchedulers());
    }
}
