/*
 * Stands in for the device's back camera as the QR reader sees it (com.dlazaro66.qrcodereaderview.
 * QRCodeReaderView, which drives android.hardware.Camera; Robolectric's camera shadow keeps the
 * camera's state): install() fits the device with a back camera, show() holds a QR code in front of
 * it, i.e. the reader's surface comes up and the camera delivers one preview frame (NV21, the
 * format the reader decodes) in which zxing's encoder has drawn a QR code of the given text.
 *
 *   QrCamera.install(context);               // before the scanner screen opens
 *   QrCamera.show(readerView, "https://…");  // the reader decodes the frame and reports the text
 */
package standin.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;

public final class QrCamera {

    private QrCamera() {
    }

    /** The device gets a back camera (in Robolectric's package manager and camera shadows). */
    public static void install(Context context) {
        try {
            Object packages = Shadow.extract(context.getPackageManager());
            for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY}) {
                packages.getClass().getMethod("setSystemFeature", String.class, boolean.class).invoke(packages, feature, true);
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            Class.forName("org.robolectric.shadows.ShadowCamera")
                    .getMethod("addCameraInfo", int.class, Camera.CameraInfo.class).invoke(null, 0, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reader's surface comes up (the camera opens and previews), then it sees a QR code of the text. */
    public static void show(QRCodeReaderView reader, String text) {
        reader.surfaceCreated(reader.getHolder());
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = reader.getHolder();
        reader.surfaceChanged((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(holder, args)),
                PixelFormat.OPAQUE, reader.getWidth(), reader.getHeight());
        Point size = previewSize(reader);
        reader.onPreviewFrame(frame(text, size.x, size.y), null);
    }

    /** The preview size the reader's camera settled on. */
    private static Point previewSize(QRCodeReaderView reader) {
        try {
            Field field = QRCodeReaderView.class.getDeclaredField("mCameraManager");
            field.setAccessible(true);
            Object manager = field.get(reader);
            return (Point) manager.getClass().getMethod("getPreviewSize").invoke(manager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An NV21 frame: white, with the QR code's dark modules black in the middle; grey chroma. */
    static byte[] frame(String text, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
