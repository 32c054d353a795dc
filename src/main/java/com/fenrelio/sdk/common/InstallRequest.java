/*
 * Describes where an offline bundle comes from for CachedOfflineBundleInstaller: a type code plus
 * the one value that type uses.
 */
package com.fenrelio.sdk.common;

import android.net.Uri;

final class InstallRequest {
    /**
     * 1 means asset, 2 file path, 3 URI; the installer dispatches on this value and throws for any
     * other.
     */
    private final int type;
    private String assetName, filePath;
    private Uri uri;

    private InstallRequest(int type, String assetName, String filePath, Uri uri) {
        this.type = type;
        this.assetName = assetName;
        this.filePath = filePath;
        this.uri = uri;
    }

    static InstallRequest fromAsset(String assetName) {
        return new InstallRequest(1, assetName, null, null);
    }

    String getAssetName() {
        return assetName;
    }

    int getType() {
        return type;
    }

    Uri getUri() {
        return uri;
    }

    /**
     * Only uri is set; asset name and file path stay null.
     */
    static InstallRequest fromUri(Uri uri) {
        return new InstallRequest(3, null, null, uri);
    }

    String getFilePath() {
        return filePath ;
    }
}
