/*
 * Shows a camera QR reader once camera permission is granted and hands each decoded text to the
 * presenter, which reports back through the QrScannerView callbacks. A found facility is sent out
 * as a local broadcast; failures open a single error dialog whose dismissal restarts the camera.
 * The camera is stopped after every read and in onPause, and started again in onResume or when the
 * dialog closes. The reader view exists only after permission is granted, so the camera calls
 * check readerView for null.
 */
package fi.weldevel.aaltospace.qr_scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.models.Facility;

import javax.inject.Inject;

public class QrScannerFragment
        extends MvpFragment<QrScannerView, QrScannerPresenter>
        implements QrScannerView, QRCodeReaderView.OnQRCodeReadListener {

    private static final String TAG = QrScannerFragment.class.getName();

    /**
     * Filled by injectDeps and handed to the base class through createPresenter.
     */
    @Inject QrScannerPresenter presenter;

    /**
     * Matched in onRequestPermissionsResult so results of other permission requests are ignored.
     */
    private static final int REQUEST_CODE = 12223;

    /**
     * Both stay null until attachCameraView runs, which only happens once camera permission is
     * held.
     */
    private QRCodeReaderView readerView;
    private View loadingView;

    @BindView(R.id.fragment_base) RelativeLayout fragmentBase;
    @BindView(R.id.permission_error_text) TextView permissionErrorText;

    /**
     * Non-null while an error dialog is open; the OK button or cancelling the dialog clears it.
     */
    private AlertDialog.Builder dialog;

    public static QrScannerFragment newInstance() {
        return new QrScannerFragment();
    }

    //region View lifecycle / basics

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so presenter is set before any base lifecycle code
        // can call createPresenter.
        injectDeps();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before checkPermissions, which may touch fragmentBase or
        // permissionErrorText.
        ButterKnife.bind(this, view);

        checkPermissions();
    }

    private void attachCameraView() {
        // With attachToRoot true, inflate returns fragmentBase itself, so the lookups below search
        // the whole base layout.
        View readerLayout = LayoutInflater.from(getContext()).inflate(R.layout.scanner_view, fragmentBase, true);

        permissionErrorText.setVisibility(View.GONE);

        readerView = readerLayout.findViewById(R.id.scanner);
        loadingView = readerLayout.findViewById(R.id.loading_erea);

        readerView.setOnQRCodeReadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.from(getContext()).trackScreen(this);

        if (readerView != null) {
            // Restarts the camera on every resume, including after a successful read left it
            // stopped.
            readerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (readerView != null) {
            readerView.stopCamera();
        }
    }

    private void injectDeps() {
        SpaceApplication.getAppComponent(getContext()).plus(new QrScannerModule()).inject(this);
    }


    //endregion

    //region Qr code stuff

    private void checkPermissions() {

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // REQUEST PERMISSION
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in onRequestPermissionsResult, which attaches the camera or
            // shows the error text.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
        } else {
            //Attach camera view
            attachCameraView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if request code matches
        if (requestCode == REQUEST_CODE) {

            // Check the first result on the array
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // An empty grantResults, as when the request is interrupted, counts as denied; the
                // camera view is then never attached.
                permissionErrorText.setVisibility(View.VISIBLE);
            } else {
                //Got permission attach camera
                attachCameraView();
            }
        }
    }


    @Override
    public QrScannerPresenter createPresenter() {
        return presenter;
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        presenter.onQrCodeRead(text);
        // Stopping after each read keeps one scan in flight; the camera restarts when an error
        // dialog is dismissed or on the next onResume.
        readerView.stopCamera();
    }

    //endregion

    @Override
    public void onFacility(Facility facility) {
        // Receivers registered for the open-facility action read the facility from the facility
        // extra.
        Intent intent = new Intent("open-facility");
        intent.putExtra("facility", facility);

        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(intent);
    }

    //region dialog messages for error cases
    private AlertDialog.Builder buildDialog(int title) {
        return buildDialog(title, R.string.try_again);
    }

    private AlertDialog.Builder buildDialog(int title, int message) {
        // Both the OK button and cancelling restart the camera and clear dialog, so the next error
        // can show a new dialog.
        return new AlertDialog.Builder(getContext())
                .setTitle(getString(title))
                .setMessage(getString(message))
                .setPositiveButton(
                        getString(R.string.ok),
                        (dialogInterface, i) -> {
                            readerView.startCamera();
                            dialog = null;
                        })
                .setOnCancelListener(dialogInterface -> {
                    readerView.startCamera();
                    dialog = null;
                });
    }


    @Override
    public void onFacilityFetchFailed() {
        // While a dialog is open, further errors are dropped rather than stacked.
        if (dialog == null) {
            dialog = buildDialog(R.string.error_fetching_facility);
            dialog.show();
        }
    }

    @Override
    public void couldNotFindFacility() {
        if (dialog == null) {
            dialog = buildDialog(R.string.could_not_find_space, R.string.we_could_not_find_the_space_with_that_qr_code);
            dialog.show();
        }
    }

    @Override
    public void failedToReadQrCode() {
        if (dialog == null) {
            dialog = buildDialog(R.string.could_not_read_facility);
            dialog.show();
        }
    }

    //endregion

    @Override
    public void showLoading(boolean show) {
        // loadingView comes from the scanner layout, so this relies on attachCameraView having
        // run.
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
