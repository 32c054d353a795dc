/*
 * Parceler-annotated value object that holds an offline bundle's name, region and five data URIs.
 * create() copies the region and URIs from an OfflineBundleData, but the name comes from the
 * InstallRequest's asset name rather than from the data's name field. Besides this path, the
 * no-argument constructor leaves every field null.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.utils.internal.Utils;

import org.parceler.Parcel;

/**
 * {@link OfflineBundle OfflineBundle} contains information about offline bundle (name, region, url).
 */
@Parcel
public final class OfflineBundle {
    private String bundleName;
    private String region;
    private String positioningNddUri;
    private String positioningBeaconsUri;
    private String mapDataUri;
    private String mapRouteDataUri;
    private String metaDataUri;

    /**
     * The only way to build a filled bundle; the request supplies the name and the data supplies
     * everything else.
     */
    static OfflineBundle create(InstallRequest request, OfflineBundleData data) {
        return new OfflineBundle(request, data);
    }

    @SuppressWarnings({"CyclicClassDependency", "ConstantConditions"})
    static class OfflineBundleData {
        String name;
        String region;
        String positioningNddUri;
        String positioningBeaconsUri;
        String mapDataUri;
        String mapRouteDataUri;
        String metaDataUri;
    }

    /**
     * Leaves every field null; Parceler can rebuild the object through this constructor.
     */
    OfflineBundle() {
    }

    String getMapDataUri() {
        return mapDataUri;
    }

    String getMapRouteDataUri() {
        return mapRouteDataUri;
    }

    String getMetaDataUri() {
        return metaDataUri;
    }

    /**
     * Get bundle name.
     *
     * @return name
     */
    @SuppressWarnings("WeakerAccess")
    public String getName() {
        return bundleName;
    }

    String getPositioningBeaconsUri() {
        return positioningBeaconsUri;
    }

    String getPositioningNddUri() {
        return positioningNddUri;
    }

    String getRegion() {
        return region;
    }

    @Override
    public String toString() {
        // Only the name appears in the text; the region and URIs are left out.
        return Utils.toString(this, "name=" + bundleName);
    }

    private OfflineBundle(InstallRequest request, OfflineBundleData data) {
        // The bundle name is the install request's asset name, not data.name.
        this.bundleName = request.getAssetName();
        this.region = data.region;
        this.positioningNddUri = data.positioningNddUri;
        this.positioningBeaconsUri = data.positioningBeaconsUri;
        this.mapDataUri = data.mapDataUri;
        this.mapRouteDataUri = data.mapRouteDataUri;
        this.metaDataUri = data.metaDataUri;
    }

}
