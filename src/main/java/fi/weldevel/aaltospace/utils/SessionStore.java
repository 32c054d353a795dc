/*
 * Keeps the signed-in session and a local copy of the user's room reservations. Tokens, login
 * flags and seen-screen flags go to Android SharedPreferences, and reservations go to a
 * RoomReservationDatabase. Every reservation query loads the full list through the DAO and scans
 * it in list order, so the first matching row wins. Whether a row is ongoing, forthcoming, long or
 * visible is decided by RoomReservation itself. The constructor purges gone reservations before
 * any query can run, and clear() wipes both stores together.
 */
package fi.weldevel.aaltospace.utils;

import android.content.SharedPreferences;

import fi.weldevel.aaltospace.db.RoomReservation;
import fi.weldevel.aaltospace.db.RoomReservationDatabase;
import fi.weldevel.aaltospace.models.AuthResponse;

import java.util.List;

import net.openid.appauth.AuthState;

import org.json.JSONException;

import timber.log.Timber;

public class SessionStore {

    /**
     * Tells callers of removeReservation whether the deleted row was ongoing at the moment it was
     * deleted (AD_HOC) or not (FUTURE).
     */
    public enum ReservationType {
        AD_HOC,
        FUTURE
    }

    @Deprecated
    private static final String TOKEN = "session_store_token";
    /**
     * These key strings are what is stored on the device, so renaming one leaves values already
     * saved under the old string unreadable.
     */
    private static final String USER_TOKEN = "session_store_user_token";
    private static final String IS_EMAIL_LOGIN = "is_email_login";
    private static final String IDP_POLICY = "idp_policy";
    private static final String HAS_SEEN_WHATS_ONBOARDING = "has_seen_whats_onboarding";
    private static final String HAS_SEEN_FIND_BUTTON = "has_seen_find_button";
    private static final String HAS_SEEN_PROFILE_INFO = "has_seen_profile_info";
    private static final String OID_AUTH_STATE = "iod_auth_state";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String FCM_TOKEN_SENT = "fcm_sent";
    private static final String SELECTED_IDENTITY_ID = "selected_identity_id";
    private static final String LATEST_ID_TOKEN = "iod_latest_token";
    private static final String HAS_SEEN_OBLENEX_INFO = "has_seen_oblenex_info";
    private static final String HAS_SEEN_WHATS_NEW = "has_seen_whats_new";
    private static final String DIGITS_USER_ID = "digits_user_id";
    private static final String USER_PHONE_NUMBER = "session_phone_number";

    final private SharedPreferences preferences;
    final private RoomReservationDatabase database;

    public SessionStore(final SharedPreferences preferences, final RoomReservationDatabase database) {
        this.preferences = preferences;
        this.database = database;
        // Runs on every construction, so later queries never see rows the database treats as gone;
        // this is a database call on the constructing thread.
        database.purgeGoneReservations();
    }

    public void setAuthState(final AuthState authState) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // an immediate getAuthState already sees the new state; authState is dereferenced and must
        // not be null.
        preferences.edit().putString(OID_AUTH_STATE, authState.jsonSerializeString()).apply();
    }

    public boolean hasAuthState() {
        return preferences.contains(OID_AUTH_STATE);
    }

    /**
     * Returns null when no state is stored or when the stored JSON no longer parses; the parse
     * error is only logged, so callers must handle null rather than an exception.
     */
    public AuthState getAuthState() {
        if (hasAuthState()) {
            try {
                final String data = preferences.getString(OID_AUTH_STATE, null);
                if (data == null) return null;
                return AuthState.jsonDeserialize(data);
            } catch (JSONException e) {
                Timber.e(e, "getAuthState");
                return null;
            }
        } else {
            return null;
        }
    }

    public void setLatestIdToken(final String idToken) {
        Timber.d("About to setLatestIdToken");
        preferences.edit().putString(LATEST_ID_TOKEN, idToken).apply();
    }

    public String getLatestIdToken() {
        return preferences.getString(LATEST_ID_TOKEN, null);
    }

    public void setFcmToken(final String fcmToken) {
        preferences.edit().putString(FCM_TOKEN, fcmToken).apply();
    }

    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }

    public void setCredentials(final fi.weldevel.aaltospace.models.AuthResponse authResponse,
                               final boolean isEmail) {
        // Unlike the other setters this uses commit(), which blocks until the token and the
        // login-kind flag are written to disk together.
        preferences.edit().putString(USER_TOKEN, authResponse.getToken())
                .putBoolean(IS_EMAIL_LOGIN, isEmail)
                .commit();
    }

    public boolean isEmailLogin() {
        return preferences.getBoolean(IS_EMAIL_LOGIN, false);
    }

    public String getPolicy() {
        return preferences.getString(IDP_POLICY, null);
    }

    public List<RoomReservation> getRoomReservations() {
        return database.roomReservationDao().getAllReservations();
    }

    public void addRoomReservation(RoomReservation roomReservation) {
        // One row per reservation: a changed one (e.g. extended) replaces its earlier row.
        database.roomReservationDao().deleteReservation(roomReservation.getReservationId());
        database.roomReservationDao().insertReservation(roomReservation);
    }

    public void overrideReservations(List<RoomReservation> roomReservations) {
        database.roomReservationDao().overrideReservations(roomReservations);
    }

    /**
     * Returns the first forthcoming row in the DAO's list order, or null; unlike
     * hasFutureReservation it does not check visible().
     */
    public RoomReservation getNextPrereservation() {
        for (RoomReservation roomReservation : database.roomReservationDao().getAllReservations()) {
            if (roomReservation.isForthcoming()) {
                return roomReservation;
            }
        }
        return null;
    }

    public void removeAdHocReservation() {
        // Uses the rounded-up ongoing check, so only a short, visible reservation can be removed
        // here, and only the first such row.
        final RoomReservation ongoingNormalReservation = getOngoingNormalReservation(true);
        if (ongoingNormalReservation != null) {
            removeReservation(ongoingNormalReservation.getReservationId());
        }
    }

    /**
     * Looks the row up first so it can report which kind was removed; an unknown id returns null
     * and deletes nothing. Any row not ongoing at deletion time, including one that has not
     * started yet, is reported as FUTURE.
     */
    public ReservationType removeReservation(int reservationId) {
        final RoomReservation roomReservation = database.roomReservationDao().findReservationById(reservationId);

        if (roomReservation == null) {
            return null;
        }

        database.roomReservationDao().deleteReservation(roomReservation);

        return roomReservation.isOngoing() ? ReservationType.AD_HOC : ReservationType.FUTURE;
    }

    public boolean hasFutureReservation() {
        for (RoomReservation roomReservation : database.roomReservationDao().getAllReservations()) {
            // Hidden rows never count, so a forthcoming reservation that is not visible leaves
            // this false.
            if (roomReservation.isForthcoming() && roomReservation.visible()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasReservations() {
        return database.roomReservationDao().getAllReservations().size() > 0;
    }

    public boolean hasOngoingReservation() {
        // Both helpers take the first ongoing row in list order, so this is false whenever that
        // first row is long, even if a short ongoing row comes later.
        return getOngoingReservation() != null && !hasLongReservationOngoing();
    }

    /**
     * Ignores visibility and the long or normal distinction; gives the first ongoing row or null.
     */
    private RoomReservation getOngoingReservation() {
        for (RoomReservation reservation : database.roomReservationDao().getAllReservations()) {
            if (reservation.isOngoing()) {
                return reservation;
            }
        }
        return null;
    }

    public RoomReservation getOngoingFulldayReservation() {
        for (RoomReservation reservation : database.roomReservationDao().getAllReservations()) {
            // Unlike hasOngoingFulldayReservation this does not require visible(), so it can
            // return a hidden row that the has-check would not count.
            if (reservation.isLongReservation() && reservation.isOngoing()) {
                return reservation;
            }
        }
        return null;
    }

    public RoomReservation getOngoingReservationWithSpaceId(String roomId) {
        RoomReservation roomReservation = getOngoingReservation();
        // Only the first ongoing row is compared, so another room's reservation listed first
        // yields null even if roomId also has one ongoing; the match ignores case, and a null
        // roomId gives null.
        return (roomReservation != null && roomReservation.getSpaceId().equalsIgnoreCase(roomId)) ? roomReservation : null;
    }

    public RoomReservation getOngoingNormalReservation(boolean roundUp) {
        for (RoomReservation reservation : database.roomReservationDao().getAllReservations()) {
            // roundUp is passed to RoomReservation.isOngoing(boolean), which decides how the time
            // boundary is treated; long and hidden rows never match.
            if (!reservation.isLongReservation() && reservation.isOngoing(roundUp) && reservation.visible()) {
                return reservation;
            }
        }
        return null;
    }

    public boolean hasOngoingFulldayReservation() {
        for (RoomReservation reservation : database.roomReservationDao().getAllReservations()) {
            if (reservation.isLongReservation() && reservation.isOngoing() && reservation.visible()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOngoingNormalReservation() {
        // Same as the overload below called with roundUp true.
        return getOngoingNormalReservation(true) != null;
    }

    public boolean hasOngoingNormalReservation(boolean roundUp) {
        return getOngoingNormalReservation(roundUp) != null;
    }

    public RoomReservation findReservationById(int reservationId) {
        return database.roomReservationDao().findReservationById(reservationId);
    }

    // TOKEN EXPIRATION NEED TO BE ADDED AS WELL
    public boolean isValid() {
        // Valid means only that a non-empty user token is stored; getToken falls back to an empty
        // string, so a missing key gives false here instead of a null dereference.
        return !getToken().isEmpty();
    }

    public String getToken() {
        return preferences.getString(USER_TOKEN, "");
    }

    public String getTokenHeaderValue() {
        // With no token stored this gives "Bearer " followed by nothing.
        return "Bearer " + getToken();
    }

    public void clear() {
        // Removes every reservation row and every preference key, so each has-seen flag reads
        // false again and needToSendFcmToken stays false until a new FCM token is stored.
        database.roomReservationDao().deleteAll();
        preferences.edit().clear().apply();
    }

    public boolean hasSeenOnboarding() {
        return preferences.getBoolean(HAS_SEEN_WHATS_ONBOARDING, false);
    }

    public boolean hasSelectedIdentity() {
        return preferences.getString(SELECTED_IDENTITY_ID, null) != null;
    }

    public void setIdentityId(final String identityId) {
        preferences.edit().putString(SELECTED_IDENTITY_ID, identityId).apply();
    }

    public String getIdentityId() {
        return preferences.getString(SELECTED_IDENTITY_ID, null);
    }

    public boolean hasSeenFindButton() {
        return preferences.getBoolean(HAS_SEEN_FIND_BUTTON, false);
    }

    public void setHasSeenFindButton(boolean value) {
        preferences.edit().putBoolean(HAS_SEEN_FIND_BUTTON, value).apply();
    }

    public void setHasSeenOnboarding(boolean value) {
        preferences.edit().putBoolean(HAS_SEEN_WHATS_ONBOARDING, value).apply();
    }

    public boolean hasSeenProfileInfo() {
        return preferences.getBoolean(HAS_SEEN_PROFILE_INFO, false);
    }

    public boolean hasSeenOblenexInfo() {
        return preferences.getBoolean(HAS_SEEN_OBLENEX_INFO, false);
    }

    public void setHasSeenOblenexInfo(boolean value) {
        preferences.edit().putBoolean(HAS_SEEN_OBLENEX_INFO, value).apply();
    }

    public void setHasSeenProfileInfo(boolean value) {
        preferences.edit().putBoolean(HAS_SEEN_PROFILE_INFO, value).apply();
    }

    public void setFcmTokenSent(boolean value) {
        preferences.edit().putBoolean(FCM_TOKEN_SENT, value).apply();
    }

    public void setIDPPolicy(String policy) {
        preferences.edit().putString(IDP_POLICY, policy).apply();
    }

    public String getReservationFacilityBuildingId(String roomId, final int reservationId) {
        final RoomReservation roomReservation;
        // -1 means no reservation id is known, so the row is looked up by space id instead. For
        // example, ("A1", -1) searches by space "A1", while ("A1", 42) ignores the room id and
        // uses id 42. Both paths return null when nothing matches.
        if (reservationId == -1) {
            roomReservation = database.roomReservationDao().findReservationBySpaceId(roomId);
        } else {
            roomReservation = database.roomReservationDao().findReservationById(reservationId);
        }
        if (roomReservation != null) {
            return roomReservation.getBuildingId();
        }
        return null;
    }

    public boolean hasSentFcmToken() {
        return preferences.getBoolean(FCM_TOKEN_SENT, false);
    }

    public boolean needToSendFcmToken() {
        // Example: after setFcmToken("abc") with the sent flag unset this is true, and
        // setFcmTokenSent(true) makes it false; storing a new token does not reset the sent flag.
        return !hasSentFcmToken() && getFcmToken() != null;
    }

    public boolean hasLongReservationOngoing() {
        // Reflects only the first ongoing row in list order, whatever its visibility.
        RoomReservation ongoingReservation = getOngoingReservation();
        if (ongoingReservation == null) {
            return false;
        }
        return ongoingReservation.isLongReservation();
    }

    public boolean needsMigrationLogout() {
        // True when an email login was recorded but no user token is stored.
        return getToken().isEmpty() && isEmailLogin();
    }

    public void setPhoneNumber(String phoneNumber) {
        preferences.edit().putString(USER_PHONE_NUMBER, phoneNumber).apply();
    }

    public String getPhoneNumber() {
        return preferences.getString(USER_PHONE_NUMBER, null);
    }
}
