/*
 * Receives either the fetched live users or an error reason.
 */
package com.fenrelio.sdk.live;

import java.util.List;

public interface LiveUserCallback {

    void onLiveUsersFetched(List<LiveUser> liveUsers);

    void onError(String reason);

}
