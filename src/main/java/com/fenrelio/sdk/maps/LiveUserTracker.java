/*
 * Tracks the live users found in GeoJSON feature updates and reports who entered, left or changed
 * to one listener. It also keeps titles set locally by user id and writes them into the properties
 * of incoming features. Diffing runs only while a listener is set, and without one currentUsers
 * never changes.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.live.LiveUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveUserTracker {
  private List<LiveUser> currentUsers = new ArrayList<>();
  private LiveUserListener listener = null;
  private List<LiveUser> titledUsers = null;

  /**
   * Returns the new copy of each user present in both lists, matched by id, whose geofence status
   * or geofences-hit array differs.
   */
  private static List<LiveUser> findUpdatedUsers(List<LiveUser> existing, List<LiveUser> users) {
    List<LiveUser> updatedUsers = new ArrayList<>();

    // Users present in both lists whose geofence status or geofence hits changed
    for (LiveUser oldUser : existing) {
      for (LiveUser user : users) {
        if (oldUser.getUserId().compareTo(user.getUserId()) == 0) {
          boolean sameTags = Arrays.equals(oldUser.getGeofencesHit(), user.getGeofencesHit());
          boolean sameGeofenceStatus = oldUser.getGeofenceStatus().compareTo(user.getGeofenceStatus()) == 0;
          if (!sameGeofenceStatus || !sameTags) {
            updatedUsers.add(user);
          }
        }
      }
    }

    return updatedUsers;
  }

  /**
   * Only the key "title" is stored, so other keys change nothing. A new id creates an entry, and a
   * known id has its title overwritten.
   */
  void applyUserTitle(String id, String key, String value) {
    if (titledUsers == null) {
      titledUsers = new ArrayList<>();
    }

    boolean found = false;
    for (LiveUser user : titledUsers) {
      if (user.getUserId().compareTo(id) == 0) {
        found = true;
        if (key.compareTo("title") == 0) {
          user.title(value);
          break;
        }
      }
    }

    if (!found) {
      LiveUser user = new LiveUser(id);

      if (key.compareTo("title") == 0) {
        user.title(value);
        titledUsers.add(user);
      }
    }
  }

  /**
   * Replaces properties.title on features whose id has a stored title. Bad JSON, or a missing
   * features array once titles exist, propagates the JSONException.
   */
  JSONObject applyTitles(String data) throws JSONException {
    if (titledUsers != null) {
      try {
        JSONObject json = new JSONObject(data);
        JSONArray updates = json.getJSONArray("features");

        for (int i = 0; i < updates.length(); i++) {
          JSONObject user = updates.getJSONObject(i);

          if (user.has("id")) {
            final String id = user.getString("id");

            for (LiveUser titledUser : titledUsers) {
              if (titledUser.getUserId().compareTo(id) == 0 && user.has("properties")) {
                JSONObject properties = user.getJSONObject("properties");

                if (titledUser.getTitle() != null) {
                  properties.remove("title");
                  properties.put("title", titledUser.getTitle());
                }
              }
            }
          }
        }
        return json;
      } catch (JSONException e) {
        throw e;
      }
    }

    // With no stored titles the data is parsed and returned unchanged.
    return new JSONObject(data);
  }

  void clearUsers() {
    // Stored titles survive this, and the next processed update reports every user as entered.
    currentUsers.clear();
  }

  void setListener(LiveUserListener listener) {
    this.listener = listener;
  }

  /**
   * For example, with old users {a, b} and new users {b, c}, c is reported as entered and a as
   * left, and b is reported as updated only if its geofence data changed. A missing features array
   * leaves the state as it was.
   */
  void processUpdate(JSONObject update) {
    if (listener != null) {
      try {
        List<LiveUser> updatedUsers = parseUsers(update.getJSONArray("features"));

        List<LiveUser> usersEntered = findMissingUsers(currentUsers, updatedUsers);
        if (!usersEntered.isEmpty()) {
          listener.onLiveUsersEntered(usersEntered);
        }

        List<LiveUser> usersLeft = findMissingUsers(updatedUsers, currentUsers);
        if (!usersLeft.isEmpty()) {
          listener.onLiveUsersLeft(usersLeft);
        }

        List<LiveUser> usersUpdated = findUpdatedUsers(currentUsers, updatedUsers);
        if (!usersUpdated.isEmpty()) {
          listener.onLiveUsersUpdated(usersUpdated);
        }

        currentUsers = updatedUsers;
      } catch (JSONException ignored) {}
    }
  }

  /**
   * Features that fail to parse are skipped one by one, so one bad entry does not drop the whole
   * update.
   */
  private static List<LiveUser> parseUsers(JSONArray geoJson) {
    List<LiveUser> updatedUsers = new ArrayList<>();

    for (int i = 0; i < geoJson.length(); i++) {
      try {
        LiveUser user = LiveUser.from(geoJson.getJSONObject(i));
        updatedUsers.add(user);
      } catch (JSONException ignore) {}
    }

    return updatedUsers;
  }

  /**
   * Returns the needles whose id does not appear in the haystack.
   */
  private static List<LiveUser> findMissingUsers(List<LiveUser> haystack, List<LiveUser> needles) {
    List<LiveUser> usersMissing = new ArrayList<>();
    for (LiveUser needle : needles) {
      if (isMissingFrom(needle, haystack)) {
        usersMissing.add(needle);
      }
    }
    return usersMissing;
  }

  private static boolean isMissingFrom(LiveUser needle, List<LiveUser> haystack) {
    for (LiveUser user : haystack) {
      if (user.getUserId().compareTo(needle.getUserId()) == 0) {
        return false;
      }
    }
    return true;
  }
}
