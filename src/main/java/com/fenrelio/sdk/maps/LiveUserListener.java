/*
 * Callback that receives live users entering, updating or leaving, each delivered as a list.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.live.LiveUser;

import java.util.List;

public interface LiveUserListener {
    void onLiveUsersEntered(List<LiveUser> users);
    void onLiveUsersUpdated(List<LiveUser> users);
    void onLiveUsersLeft(List<LiveUser> users);
}
