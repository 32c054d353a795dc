/*
 * Receives either the fetched live assets or an error reason.
 */
package com.fenrelio.sdk.live;

import java.util.List;

public interface LiveAssetCallback {

    void onAssetsFetched(List<LiveAsset> assets);

    void onError(String reason);

}
