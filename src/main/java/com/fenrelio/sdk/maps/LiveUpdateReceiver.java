/*
 * Connects the live service to a map callback. register and unregister add and remove this
 * receiver on LiveServices.getLive(). Each update gets locally stored titles applied, is offered
 * to the callback under source id "live", and is passed to the tracker for enter, leave and update
 * events only if accepted. When updates stop, the tracked users are cleared and the callback is
 * told.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.live.LiveServices;
import com.fenrelio.sdk.live.LiveUpdateListener;
import com.fenrelio.sdk.utils.internal.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

class LiveUpdateReceiver implements LiveUpdateListener {
  interface LiveUpdateCallback {
    // Return false to discard update
    boolean acceptUpdate(String sourceId, String geoJson);
    void notifyStopped(String sourceId);
  }

  private final LiveUpdateCallback callback;
  private LiveUserTracker tracker = new LiveUserTracker();

  LiveUpdateReceiver(LiveUpdateCallback callback) {
    this.callback = callback;
  }

  void unregister() {
    LiveServices.getLive().removeListener(this);
  }

  void register() {
    LiveServices.getLive().addListener(this);
  }

  @Override
  public void onError(String message) {
  }

  @Override
  public void onUpdateAvailable(String data) {
    try {
      JSONObject json = tracker.applyTitles(data);
      if (callback.acceptUpdate("live", json.toString())) {
        tracker.processUpdate(json);
      }
    } catch (JSONException | NullPointerException e) {
      Monitor.e("live receiver", e);
    }
  }

  @Override
  public void onUpdatesStopped() {
    tracker.clearUsers();
    callback.notifyStopped("live");
  }

  void setListener(LiveUserListener listener) {
    tracker.setListener(listener);
  }

  void updateUser(String id, String key, String value) {
    tracker.applyUserTitle(id, key, value);
  }
}
