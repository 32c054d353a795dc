package fi.weldevel.aaltospace.qr_scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.Facility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

/**
 * The rules a scanned room code rests on: which links name a space (AppLinkHandler), and which
 * dialog each outcome of the lookup gives.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScannerRulesTest {

    private final List<String> lookups = new ArrayList<>();
    private Observable<Facility> answer = Observable.just(null);

    /** The lookup the scan hands on, recorded; answers what the test sets. */
    private final DataProvider provider = new DataProvider(null, null, null, null) {
        @Override
        public Observable<Facility> findFacility(String buildingId, String spaceId) {
            lookups.add(buildingId + "/" + spaceId);
            return answer;
        }
    };

    private final List<String> outcomes = new ArrayList<>();

    private final QrScannerView view = new QrScannerView() {
        @Override public void onFacility(Facility facility) { outcomes.add("facility"); }
        @Override public void onFacilityFetchFailed() { outcomes.add("fetch failed"); }
        @Override public void couldNotFindFacility() { outcomes.add("not found"); }
        @Override public void failedToReadQrCode() { outcomes.add("unreadable"); }
        @Override public void showLoading(boolean show) { }
    };

    private String scan(String text) {
        outcomes.clear();
        QrScannerPresenter presenter = new QrScannerPresenter(provider);
        presenter.attachView(view);
        presenter.onQrCodeRead(text);
        for (int i = 0; i < 250 && outcomes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return String.join(",", outcomes);
    }

    @Test
    public void onlyBookingLinksWithFourPartsNameASpaceAndEachOutcomeHasItsDialog() {
        assertEquals("not found", scan("https://booking.example/space/x;y;R001;U101"));
        assertEquals("not found", scan("https://rooms.booking.example.org/a/b/1;2;K1;K1-200"));
        assertEquals(List.of("R001/U101", "K1/K1-200"), lookups);

        assertEquals("unreadable", scan("https://other.example/space/x;y;R001;U101"));
        assertEquals("unreadable", scan("https://booking.example/space/y;R001;U101"));
        assertEquals("unreadable", scan("https://booking.example/space/x;y;R001;U101;z"));
        assertEquals("unreadable", scan("https://booking.example/space/x;y;R001;"));
        assertEquals("unreadable", scan("https://booking.example/"));
        assertEquals("unreadable", scan("x;y;R001;U101"));
        assertEquals(2, lookups.size());

        answer = Observable.error(new java.io.IOException("offline"));
        assertEquals("fetch failed", scan("https://booking.example/space/x;y;R001;U101"));
    }
}
