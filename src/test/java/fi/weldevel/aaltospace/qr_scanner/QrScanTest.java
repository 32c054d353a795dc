package fi.weldevel.aaltospace.qr_scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.camera.QrCamera;

/** The scan tab with the camera granted: a code naming no room gives a dialog, a room's code its detail. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QrScanTest {

    @Test
    public void scanningARoomCodeOpensTheRoom() {
        AppTestSupport.servers();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrCamera.install(app);
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        main.findViewById(R.id.bottom_bar_scanner).performClick();
        AppTestSupport.idle();
        QRCodeReaderView reader = AppTestSupport.await(() -> main.findViewById(R.id.scanner));

        QrCamera.show(reader, "https://example.org/menu");
        AppTestSupport.dialogSaying(app.getString(R.string.could_not_read_facility)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        QrCamera.show(reader, "https://booking.example/space/60.18;24.82;R001;U101");
        AppTestSupport.await(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FacilityFragment && f.getView() != null));
        assertTrue(AppTestSupport.shows(main, "Study Room U101") || AppTestSupport.shows(main, "U101"));
    }
}
