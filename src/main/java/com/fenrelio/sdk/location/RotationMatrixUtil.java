package com.fenrelio.sdk.location;

import android.hardware.SensorManager;

/**
* A class to generate rotation matrix from quaternions
*
* There is a native function SensorManager.getRotationMatrixFromVector to do this.
* However, that function throws exceptions on flawed devices, so we need to provide a
* custom implementation of the (same) algorithm here.
*/
final class RotationMatrixUtil {
    /**
     * Static: after one exception from the platform call, every later call in the process uses the
     * Java path.
     */
    public static boolean fallbackEnabled = false;

    /**
     * Creates a rotation matrix from the given quaternion.
     */
    public static void rotationMatrixFromQuaternion(float[] Rot, float[] Q) {
        if (!fallbackEnabled) {
            try {
                SensorManager.getRotationMatrixFromVector(Rot, Q);
                return;
            } catch (Exception e) {
                // Use the Java implementation from now on
                fallbackEnabled = true;
            }
        }

        // Compute the rotation matrix from the quaternion
        float x, y, z, w;
        x = Q[0];
        y = Q[1];
        z = Q[2];
        if (Q.length == 4) {
            w = Q[3];
        }
        else {
            // With only three components, w comes from the unit-length rule; for example x=y=z=0.5
            // gives w=0.5. Rounding below zero gives w=0.
            float w2 = 1 - x * x - y * y - z * z;
            w = (w2 > 0) ? (float) Math.sqrt(w2) : 0;
        }

        float x2 = x * 2;
        float y2 = y * 2;
        float z2 = 2 * z;
        float xx = x * x2;
        float yy = y2 * y;
        float zz = z2 * z;
        float xy = y * x2;
        float zw = z2 * w;
        float xz = x2 * z;
        float yw = y2 * w;
        float yz = y2 * z;
        float xw = x2 * w;

        if (Rot.length == 9) {
            Rot[0] = 1 - yy - zz;
            Rot[1] = xy - zw;
            Rot[2] = xz + yw;
            Rot[3] = xy + zw;
            Rot[4] = 1 - xx - zz;
            Rot[5] = yz - xw;
            Rot[6] = xz - yw;
            Rot[7] = yz + xw;
            Rot[8] = 1 - xx - yy;
        }
        else if (Rot.length == 16) {
            Rot[0] = 1 - yy - zz;
            Rot[1] = xy - zw;
            Rot[2] = xz + yw;
            Rot[3] = 0;
            Rot[4] = xy + zw;
            Rot[5] = 1 - xx - zz;
            Rot[6] = yz - xw;
            Rot[7] = 0;
            Rot[8] = xz - yw;
            Rot[9] = yz + xw;
            Rot[10] = 1 - xx - yy;
            Rot[11] = 0;
            Rot[12] = 0;
            Rot[13] = 0;
            Rot[14] = 0;
            Rot[15] = 1;
        }
    }
}
