/*
 * Defines the Live feature: log in or out, turn updates on or off, register update listeners and
 * fetch live assets or users, with results delivered through callbacks.
 */
package com.fenrelio.sdk.live;

public interface Live {

    void addListener(LiveUpdateListener listener);

    void enable(boolean enable);

    /**
     * Fetches all assets being reported at the moment.
     */
    void fetchLiveAssets(LiveAssetCallback callback);

    void fetchLiveUsers(String[] userIds, LiveUserCallback callback);

    boolean isLoggedIn();

    void login(LiveOptions options, LiveMapOptions mapOptions, LoginCallback callback);

    void logout(LoginCallback callback);

    void removeListener(LiveUpdateListener listener);
}
