package fi.weldevel.aaltospace.qr_scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import fi.weldevel.aaltospace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.QrCamera;

/** The scanner screen with the camera granted: a code that names no room gives the "could not read" dialog. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void aCodeThatNamesNoRoomIsReportedUnreadable() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrCamera.install(app);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, QrScannerFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        QRCodeReaderView reader = activity.findViewById(R.id.scanner);
        QrCamera.show(reader, "https://example.org/menu");
        Dialog dialog = null;
        for (int i = 0; i < 250 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.could_not_read_facility), title.getText().toString());
    }
}
