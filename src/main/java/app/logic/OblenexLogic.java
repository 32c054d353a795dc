/*
 * Client-side session and data layer: each public static method calls the server through a new
 * DefaultServerTask, reads or writes AppRepository, or both, and turns the server's result code
 * strings into exceptions or returned codes. A login stores the token in AppRepository and mirrors
 * the login state and OAuth2 parameters in SettingsStore. The token's exp claim drives a
 * main-handler callback that refreshes the token or clears it. initialize must run first because
 * it sets the context that the other methods reach through Util.getContext. setupSession then logs
 * in, registers the device key, loads the profile and syncs, and logout waits for queued sends on
 * two named handlers before wiping stored data.
 */
package app.logic;

import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import app.attest.Crypto;
import app.attest.CryptoException;
import app.attest.CryptoManager;
import app.auth.LoginRequest;
import app.auth.ReversedPair;
import app.auth.TagInfo;
import app.prefs.CallbackDispatcher;
import app.prefs.SettingsStore;
import app.push.ResourceInfo;

import database.AccountInfo;
import database.AppRepository;
import database.AppSettings;
import database.AssetRecord;
import database.AuthToken;
import database.CardSettings;
import database.DbResource;
import database.DeviceEntry;
import database.DeviceGroup;
import database.EventLog;
import database.ItemGroup;
import database.ProfileRecord;
import database.ResourceConfig;
import database.ResourceSummary;
import database.StoredSecret;
import database.TokenConfig;
import database.UserProfile;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.server.communication.AlarmReceiver;
import fi.oblenex.service.server.communication.SendUndeliveredMaintenanceData;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.remote.ApiUrls;
import app.remote.DefaultServerTask;
import app.remote.IdentityStringTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point that ties DefaultServerTask calls, the AppRepository store and the SettingsStore
 * cache together. Failures are reported either as a JsonFailureException carrying a result code,
 * or as a returned result code string.
 */
public class OblenexLogic {
  /**
   * Cached user-agent string, built on the first getUserAgent call and reused for the rest of the
   * process.
   */
  private static String appVersion;
  /**
   * Only written through setRefreshing and read through getRefreshing; nothing else in this class
   * uses it.
   */
  private static boolean refreshing;
  /**
   * Runs on the main handler when the token's exp time arrives. isAuthTokenExpired returns true
   * while the clock is still before exp, so with && short-circuiting, validateToken is only
   * reached once that moment has passed.
   */
  private static Runnable tokenExpiryCallback = new Runnable() {
    @Override
    public void run() {
      // Reached when the token is past expiry and the refresh failed. validateToken has then
      // already cleared the token and dispatched AUTH_TOKEN_EXPIRED, so the callback stops without
      // rearming.
      if (!OblenexLogic.isAuthTokenExpired() && !OblenexLogic.validateToken()) 
        return;

      // Reached when the token still looks current or the refresh succeeded; the check is rearmed
      // for the expiry of whatever token is now stored.
      scheduleTokenExpiryCheck();
    }
  };
  /**
   * Like refreshing, it is only read and written through its getter and setter here.
   */
  private static boolean offlineMode = false;

  /**
   * Keeps at most one expiry callback pending. Example: with exp 90 seconds ahead, the callback is
   * posted with a 90000 ms delay. With no readable exp, or an exp already passed, nothing is
   * posted and any earlier callback stays removed.
   */
  public static void scheduleTokenExpiryCheck() {
    Date expiry = getTokenExpiry();
    Date now = new Date();
    // Removing first means repeated calls from initialize, setupSession, refreshWithLogin and the
    // callback itself never stack several callbacks.
    Util.getMainHandler().removeCallbacks(OblenexLogic.tokenExpiryCallback);

    if (expiry != null && now.before(expiry)) {
      Util.log(TAG, "Setting auth token expired callback to trigger at " + expiry);
      Util.getMainHandler().postDelayed(OblenexLogic.tokenExpiryCallback, expiry.getTime() - now.getTime());
    }
  }

  private static final String TAG = "OblenexLogic";

  public OblenexLogic() {
    super();
  }

  /**
   * Full sync in a fixed order: access check, account check, delivery status, then default
   * settings. Any failure ends in the Throwable catch, including the JsonFailureExceptions raised
   * below, and leaves as a new JsonFailureException whose result is the message of what was
   * caught.
   */
  public static void syncWithServer() throws JsonFailureException {
    try {
      OblenexLogic.checkAccessToken();
      OblenexLogic.verifyUserAccounts();

      String result = new DefaultServerTask().fetchDeliveryStatus();
      
      // Its return value is not inspected; only the delivery-status result decides whether this
      // method throws.
      new DefaultServerTask().fetchDefaultSettings();

      if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
        throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
          .withResult(result);
      }

      if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
        throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
          .withResult(result);
      }
    } catch (Throwable t) {
      Util.log(TAG, t.getMessage(), t);
      throw new JsonFailureException(t)
          .withResult(t.getMessage());
    }
  }

  public static void login(LoginRequest loginRequest) throws JsonFailureException {

    // The ReversedPair path passes second() as the user id and first() as the password, the
    // reverse of the pair's accessor order.
    if (loginRequest instanceof ReversedPair) {

      ReversedPair reversedPair = (ReversedPair)loginRequest;

      OblenexLogic.loginWithCredentials(reversedPair.second(), reversedPair.first());

    } else if (loginRequest instanceof TagInfo) {

      TagInfo tagInfo = (TagInfo)loginRequest;

      // TagInfo supplies the five OAuth2 parameters. This path reaches oauth2Login with isOauth2
      // false, which uses submitRegistrationSync.
      OblenexLogic.loginWithPassword(
          tagInfo.first(), tagInfo.second(), tagInfo.getLabel(), tagInfo.getHint(), tagInfo.getDetail());
    }
    // Reached only when no login path threw. A request of any other type logs nothing in and still
    // enables the alarm.
    AlarmReceiver.enableAlarm(Util.getContext());
  }

  /**
   * Result codes for failure become exceptions. Any other result is taken as the JSON body of a
   * successful login holding token and role.
   */
  private static void loginWithCredentials(String userId, String password)
      throws JsonFailureException {

    try {
      String result = new DefaultServerTask().requestByPair(userId, password);

      // A null result makes the switch throw NullPointerException, which the Throwable catch below
      // wraps.
      switch (result) {

      case "RESULT_LOGIN_FAILED":
        throw new JsonFailureException("Login failed, bad username or password")
          .withResult(result);

      case "RESULT_SERVER_COMMUNICATION_ERROR":
        throw new JsonFailureException("Server communication error")
            .withResult(result);

      case "RESULT_NO_INTERNET":
        throw new JsonFailureException("Login failed, no internet")
            .withResult(result);
      }

      AppRepository repository = AppRepository.getInstance(Util.getContext());

      // The stored email is the user id with all whitespace removed and then lowercased, e.g. "
      // AbC D " becomes "abcd".
      String email = userId.replaceAll("\\s", "").toLowerCase();

      try {
          JSONObject jsonObject = new JSONObject(result);

          // A missing token or role key throws JSONException, reported as a bad response format
          // with the parser message as result. Writes already done stay: a missing role leaves the
          // new email and token stored.
          repository.saveUserEmailAndToken(email, jsonObject.getString("token"));
          repository.saveUserRole(jsonObject.getString("role"));
          repository.setLoginState(true);
          // This keeps the SettingsStore cache that isLoggedIn reads first in step with the repository
          // flag.
          SettingsStore.getInstance().setProperty("login.status", "true");

      } catch (JSONException e) {
          Util.log(TAG, e.getMessage(), e);
          throw new JsonFailureException("Bad login response format")
              .withResult(e.getMessage());
      }
    } catch (JsonFailureException jfe) {
      // JsonFailureExceptions from above are rethrown unchanged so their result codes survive;
      // only other throwables are wrapped.
      Util.log(TAG, jfe.getMessage(), jfe);
      throw jfe;
    } catch (Throwable t) {
      Util.log(TAG, t.getMessage(), t);
      throw new JsonFailureException(t)
          .withResult(t.getMessage());
    }
  }

  /**
   * Fallback used when a refresh cannot reach the server.
   */
  private static boolean isTokenUsableOffline() {
    // We treat the token as valid up to this much time past the expiry time.
    long staleTokenGrace = (1000L*60*60*24*2);

    Date expiry = getTokenExpiry();
    Date now = new Date(System.currentTimeMillis());

    // Example: exp 47 hours ago gives 169200000 ms, below 172800000, so the result is true; exp 49
    // hours ago gives false. A token not yet expired gives a negative difference and also passes.
    // A token without a readable exp always gives false.
    if (expiry != null && now.getTime() - expiry.getTime() < staleTokenGrace) {
        Util.log(TAG, "Network is not available -> token refresh not possible, treating token as valid for now!");
        return true;
    } else {
      Util.log(TAG, "Network is not available -> token has expired over two days ago, treating token as expired!");
      return false;
    }
  }

  /**
   * Two-step lookup. Each of the user's tokens yields id strings keyed by its retries value, and
   * the combined list is resolved to DeviceEntry rows through the List overload of
   * getResourceExceptions.
   */
  public static List<DeviceEntry> getResourcesByUser(String userId) {

    List<AuthToken> authTokens = AppRepository.getInstance(Util.getContext()).getUserResourceTokens(userId);

    List<String> resourceTypeId = new ArrayList<>();
    for (AuthToken authToken : authTokens) {
      // Ids are appended without removing duplicates, so two tokens with the same retries value
      // add the same ids twice.
      resourceTypeId.addAll(AppRepository.getInstance(Util.getContext()).getResourceExceptions(String.valueOf(authToken.getRetries())));
    }
    return AppRepository.getInstance(Util.getContext()).getResourceExceptions(resourceTypeId);
  }

  /**
   * Same id collection as getResourcesByUser, plus one expiresIn string per token in token order.
   * Both lists are handed to getResourceSchedules.
   */
  public static List<DeviceGroup> getResourceGroups(String userId) {

    List<AuthToken> authTokens = AppRepository.getInstance(Util.getContext()).getUserResourceTokens(userId);

    List<String> retries = new ArrayList<>();
    for (AuthToken authToken : authTokens) {
      retries.add(String.valueOf(authToken.getExpiresIn()));
    }

    List<String> resourceTypeId = new ArrayList<>();
    for (AuthToken authToken : authTokens) {
     resourceTypeId.addAll(AppRepository.getInstance(Util.getContext()).getResourceExceptions(String.valueOf(authToken.getRetries())));
    }

    List<DeviceEntry> resourceTypes = AppRepository.getInstance(Util.getContext()).getResourceExceptions(resourceTypeId);

    return AppRepository.getInstance(Util.getContext()).getResourceSchedules(retries, resourceTypes);
  }

  /**
   * Returns whatever fetchTimeWithCallback returns; the transform given to it always answers null.
   */
  public static String fetchRemote(String id) {
    return new DefaultServerTask().fetchTimeWithCallback(id, new IdentityStringTransform() {
      @Override
      public String transform(String result) {
        return null;
      }
    });
  }

  /**
   * Reads the exp claim from the stored token without checking any signature. The token must split
   * on dots into exactly three parts, and the middle part is Base64-decoded and parsed as JSON. A
   * null token, another part count, a missing or zero exp, or any decode or parse failure (logged)
   * gives null.
   */
  public static Date getTokenExpiry() {
      try {
          String token = AppRepository.getInstance(Util.getContext()).getAuthTokenJson();

          if (token != null) {
              String[] chunks = token.split("\\.");

              if (chunks != null && chunks.length == 3) {
                  String tokenPayload = new String(Util.base64Decode(chunks[1]));
                  JSONObject json = new JSONObject(tokenPayload);
                  long expiryTimeStamp = json.optLong("exp", 0);

                  if (expiryTimeStamp == 0) {
                    return null;
                  }

                  // exp is in seconds and Date takes milliseconds, e.g. exp 1000 becomes
                  // Date(1000000).
                  Date authTokenExpiryTime = new Date(expiryTimeStamp * 1000);

                  Util.log(TAG, "Auth token expiry time: " + authTokenExpiryTime);

                  return authTokenExpiryTime;
              }
          }
      } catch (Exception e) {
          Util.log(TAG, e.getMessage(), e);
      }

      return null;
  }

  /**
   * The app label and version name are read only once, so later changes to them are not seen until
   * the process restarts.
   */
  public static String getUserAgent() {
    if (appVersion == null) {
        String appName = Util.getApplicationLabel();
        appVersion = appName + " App Version " + getVersionName() + "(Android SDK 2.7.6 (2023-03-09))";
    }

    return appVersion;
  }

  /**
   * Calls fetchDeviceList only to learn whether the session is still accepted. The two rejection
   * codes become exceptions; any other result passes.
   */
  public static void checkAccessToken() throws JsonFailureException {
    try {
      String result = new DefaultServerTask().fetchDeviceList();

      if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
        throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
          .withResult(result);
      }

      if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
        throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
          .withResult(result);
      }

    } catch (Throwable t) {
        // This catch also receives the JsonFailureExceptions thrown just above and wraps them
        // again, with their message as the new result.
        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
          .withResult(t.getMessage());
    }
  }

  /**
   * Returns the server result on success and a result code string on each handled failure instead
   * of throwing. Offline it returns RESULT_NO_INTERNET without calling the server.
   */
  public static String getResourceUpdateLocation() {

    if (Util.isNetworkConnected(Util.getContext())) {

      try {
        String result = new DefaultServerTask().fetchResourceUpdateLocation();

        if (result.equals("RESULT_GET_RESOURCE_UPDATE_LOCATION_FAILED") ||
            result.equals("ERROR_GET_RESOURCE_UPDATE_LOCATION") ||
            result.equals("RESULT_AUTH_TOKEN_EXPIRED") ||
            result.equals("RESULT_ACCESS_FORBIDDEN")) {

          Util.log(TAG, "Result: " + result);

          throw new JsonFailureException("Getting list of resource update location failed")
              .withResult(result);
        }

        return result;

      } catch (JsonFailureException jfe) {

        Util.log(TAG, jfe.getMessage(), jfe);

        // The exception is caught in the same method only to log it and hand back its result code.
        return jfe.getResult();
      }

    } else {
      return "RESULT_NO_INTERNET";
    }
  }

  /**
   * Only RESULT_GET_USER_ACCOUNTS_SUCCESSFUL and RESULT_ACCESS_FORBIDDEN pass without an
   * exception. Every other result, including RESULT_AUTH_TOKEN_EXPIRED, throws with that result.
   */
  public static void verifyUserAccounts() throws JsonFailureException {
    try {
        String result = new DefaultServerTask().fetchNotifications();

        if (!result.equals("RESULT_GET_USER_ACCOUNTS_SUCCESSFUL") &&
                !result.equals("RESULT_ACCESS_FORBIDDEN")) {

            Util.log(TAG, "Result: " + result);

            throw new JsonFailureException("Getting user account failed")
                    .withResult(result);
        }

    } catch (JsonFailureException jfe) {
        // Rethrown unchanged so the result code set above is kept; other exceptions are wrapped
        // with their message as result.
        throw jfe;
    } catch (Exception e) {
        throw new JsonFailureException(e)
                .withResult(e.getMessage());
    }
  }

  /**
   * setupSession stores the base URL and this compares it with the current one. With nothing
   * stored yet, for example before the first setupSession, the environment counts as changed.
   */
  public static boolean isEnvironmentChanged() {

    String prevUrl = SettingsStore.getInstance().getProperty("oblenex.environment.url");
    String currentUrl = ApiUrls.getBaseUrl();
    
    if (prevUrl == null) {
        return true;
    }

    return !prevUrl.equals(currentUrl);
  }

  /**
   * Returns true while the clock is before the token's exp time, so a true answer means the token
   * is still usable. Without a readable exp, the answer is AppRepository.hasAuthToken.
   */
  public static boolean isAuthTokenExpired() {
    Date expiry = getTokenExpiry();

    if (expiry != null) {
        Date now = new Date();
        Util.log(TAG, "Auth token expiry check with token (expiry time: " + expiry + ")");
        return now.before(expiry);
    }

    Util.log(TAG, "Auth token expiry check with server state");
    return AppRepository.getInstance(Util.getContext()).hasAuthToken();
  }

  public static boolean getOfflineMode() {
    return offlineMode;
  }

  public static boolean isLoggedIn() {
    String loginStatusCache = SettingsStore.getInstance().getProperty("login.status");

    // On a cache miss the repository state is copied into SettingsStore. Only the exact string "true"
    // counts as logged in.
    if (loginStatusCache == null) {
      // String concatenation turns the boolean into "true" or "false", so the cache only ever
      // holds one of these two values or an explicit write.
      loginStatusCache = "" + AppRepository.getInstance(Util.getContext()).getLoginState();
      SettingsStore.getInstance().setProperty("login.status", loginStatusCache);
    }

    return "true".equals(loginStatusCache);
  }

  public static boolean getRefreshing() {
    return OblenexLogic.refreshing;
  }

  /**
   * The order matters. The alarm is stopped, pending data is queued and drained, and then the
   * tables are cleared, followed by the cached login state and OAuth2 parameters and finally the
   * device key.
   */
  public static void logout() throws JsonFailureException {
    AlarmReceiver.disableAlarm(Util.getContext());

    // The undelivered-data sends are started inside this call, before tables and credentials are
    // cleared.
    {
        SendUndeliveredMaintenanceData sendUndeliveredMaintenanceData = new SendUndeliveredMaintenanceData();
        sendUndeliveredMaintenanceData.sendUndeliveredBlackList();
        sendUndeliveredMaintenanceData.sendUndeliveredDeviceInfo();
        sendUndeliveredMaintenanceData.sendUndeliveredPinCodes();
        sendUndeliveredMaintenanceData.sendUndeliveredEventLogs();
    }
    // The sends run on these handlers and read the auth token when they go out, so they are
    // waited for before it is cleared.
    awaitQueue("EventListener");
    awaitQueue("AsyncTaskHandler");

    AppRepository repository = AppRepository.getInstance(Util.getContext());

    // Both clear calls always run; what each one removes is decided inside AppRepository.
    repository.clearAllTables();
    repository.clearAll();

    // Writing "false" rather than null keeps isLoggedIn from falling back to the repository state.
    SettingsStore.getInstance().setProperty("login.status", "false");
    SettingsStore.getInstance().setProperty("oauth2.authDomain", null);
    SettingsStore.getInstance().setProperty("oauth2.authToken", null);
    SettingsStore.getInstance().setProperty("oauth2.refreshToken", null);
    SettingsStore.getInstance().setProperty("oauth2.grantType", null);
    SettingsStore.getInstance().setProperty("oauth2.redirectUri", null);

    try {
      // A failure here comes after all data and credentials are already gone, so the caller gets
      // an exception although the session is cleared.
      CryptoManager.getInstance().reset();
    } catch (CryptoException t) {
      Util.log(TAG, t.getMessage(), t);
      throw new JsonFailureException(t)
          .withResult(t.getMessage());
    }
  }

  /** Waits until what is already posted to the named handler has run. */
  private static void awaitQueue(String name) {
    // Posting to the handler from its own looper thread and then waiting would block that looper,
    // so the latch could only end through the 30 second timeout. Returning here avoids that wait.
    Handler handler = Util.getHandler(name);
    if (handler.getLooper().getThread() == Thread.currentThread()) {
      return;
    }
    CountDownLatch latch = new CountDownLatch(1);
    // Android orders the queue by due time. The countDown therefore runs after messages already
    // due, while messages posted with a delay not yet elapsed, like later sendEventLogs slices,
    // can still run after it.
    handler.post(latch::countDown);
    try {
      // The boolean from await is ignored: after 30 seconds logout goes on whether or not the
      // queue drained.
      latch.await(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it; logout then continues with the
      // clearing steps.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns true when refreshAuthToken succeeds, including the offline grace case. Otherwise the
   * stored token is dropped and listeners get AUTH_TOKEN_EXPIRED.
   */
  public static boolean validateToken() {
    if (refreshAuthToken()) {
      return true;
    }

    clearAuthToken();
    CallbackDispatcher.dispatch("AUTH_TOKEN_EXPIRED");
    return false;
  }

  /**
   * Repeats the OAuth2 login with the parameters oauth2Login saved in SettingsStore.
   * loginWithCredentials never writes these keys and logout nulls them, so without an earlier
   * OAuth2 login this throws and refreshAuthToken returns false.
   */
  private static void refreshOAuth2Token() throws JsonFailureException {
    Util.log(TAG, "refreshWithOAuth2()");

    String authDomain = SettingsStore.getInstance().getProperty("oauth2.authDomain");
    String authToken = SettingsStore.getInstance().getProperty("oauth2.authToken");
    String refreshToken = SettingsStore.getInstance().getProperty("oauth2.refreshToken");
    String grantType = SettingsStore.getInstance().getProperty("oauth2.grantType");
    String redirectUri = SettingsStore.getInstance().getProperty("oauth2.redirectUri");

    if (authToken == null) {
        throw new JsonFailureException("OAuth2 credentials not available");
    }

    // isOauth2 true selects submitRegistration instead of the submitRegistrationSync used at first
    // login.
    oauth2Login(true, authDomain, authToken, refreshToken, grantType, redirectUri);
  }

  /**
   * Registers only once per key: with a key already present it returns at once. Otherwise the
   * certificate and attestation go to the server, and the Base64 ticket it returns is passed to
   * crypto.configure.
   */
  public static void registerDevice() throws JsonFailureException {
    String deviceId = getDeviceId();

    Crypto crypto;
    String attestation;
    String certificate;

    try {
      crypto = CryptoManager.getInstance();

      if (crypto.hasKey()) {
        Util.log(TAG, "Device is already registered, not registering again");
        return;
      }

      Certificate cert = crypto.getCertificate();
      String att = crypto.getAttestation();

      // A null attestation is sent as an empty string.
      if (att == null) {
          att = "";
      }

      // DEFAULT encoding inserts line breaks into long output; the server's reply below is decoded
      // with NO_WRAP.
      String cert64 = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);

      attestation = att;
      certificate = cert64;

    } catch (CryptoException|CertificateEncodingException e) {
      Util.log(TAG, e.getMessage(), e);
      throw new JsonFailureException(e)
          .withResult(e.getMessage());
    }

    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    String version = String.valueOf(Build.VERSION.SDK_INT);
    // Fixed values sent along with the device data; getDeviceId likewise returns a constant.
    String type = "GOOGLE_PLATFORM";
    String pushToken = "n/a";

    try {
      String result = new DefaultServerTask().registerDevice(
        certificate, attestation, deviceId, manufacturer, model, version, type, pushToken);

      // A result that is not valid Base64 makes decode throw IllegalArgumentException, which the
      // Throwable catch wraps with its message.
      byte[] ticket = Base64.decode(result, Base64.NO_WRAP);

      try {

        // A configure failure is wrapped here, and the resulting JsonFailureException then passes
        // through the outer catch unchanged.
        crypto.configure(ticket);

      } catch (CryptoException e) {
        throw new JsonFailureException(e)
          .withResult(e.getMessage());
      }

    } catch (JsonFailureException jfe) {
      Util.log(TAG, jfe.getMessage(), jfe);
      throw jfe;
    } catch (Throwable t) {
      Util.log(TAG, t.getMessage(), t);
      throw new JsonFailureException(t)
          .withResult(t.getMessage());
    }
  }

  /**
   * First OAuth2 login; isOauth2 false selects the sync registration call.
   */
  private static void loginWithPassword(
      String authDomain, String authToken, String refreshToken, String grantType, String redirectUri)
      throws JsonFailureException {
      oauth2Login(false, authDomain, authToken, refreshToken, grantType, redirectUri);
  }

  /**
   * Each call registers a new receiver instance, so every call to initialize adds another receiver
   * for connectivity changes.
   */
  private static void registerConnectivityReceiver() {
    IntentFilter filter1 = new IntentFilter();
    filter1.addAction("android.net.conn.CONNECTIVITY_CHANGE");

    Util.getContext().registerReceiver(new SendUndeliveredMaintenanceData(), filter1);
  }

  /**
   * The server refused the stored token (HTTP 401): it is dropped so no later request sends it.
   */
  public static void handleUnauthorized() {
    clearAuthToken();
  }

  /**
   * Logs in again with the stored credentials; true when a new token was obtained.
   */
  public static boolean reauthenticate() {
    return refreshAuthToken();
  }

  public static void clearAuthToken() {
    // Keeps the stored email and sets the token to null. A null token makes getTokenExpiry return
    // null, so expiry checks then fall back to hasAuthToken.
    AppRepository.getInstance(Util.getContext()).saveUserEmailAndToken(AppRepository.getInstance(Util.getContext()).getUserEmail(), null);
  }

  /**
   * Falls back to "n/a" on any lookup failure; that value then appears in the user agent.
   */
  public static String getVersionName() {
      try {
        return Util.getContext().getPackageManager().getPackageInfo(getAppPackageName(), 0).versionName;
      } catch (Exception e) {
          Util.log(TAG, e.getMessage(), e);
          return "n/a";
      }
  }

  /**
   * urls starts empty and is handed to sendList. On success the same list is returned, so its
   * entries are whatever that call added; every other result code throws.
   */
  public static List<String[]> getNfcUrls() throws JsonFailureException {
    List<String[]> urls = new LinkedList<String []>();

    String result = new DefaultServerTask().sendList(urls);

    switch (result) {
        case "RESULT_GET_NFC_URLS_SUCCESSFUL":
          return urls;
        default:
          throw new JsonFailureException("Fetching of NFC URLs failed")
            .withResult(result);
    }
  }

  public static String getAppPackageName() {
    try {
      return Util.getContext().getPackageName();
    } catch (Exception e) {
        Util.log(TAG, e.getMessage(), e);
        return "n/a";
    }
  }

  /**
   * Picks the entry with the largest timeout and returns its enabled flag. On ties the earlier
   * entry wins because only a strictly greater timeout replaces it; e.g. with timeouts 5, 9, 9 the
   * first 9 is kept. A null or empty list gives false.
   */
  public static boolean isLatestActive(String installationId) {
    List<CardSettings> settings = getStatusEntries(installationId);

    if (settings != null && settings.size() > 0) {
      Iterator<CardSettings> iter = settings.iterator();
      CardSettings latest = iter.next();

      while (iter.hasNext()) {
        CardSettings another = iter.next();

        if (latest.getTimeout() < another.getTimeout()) {
          latest = another;
        }
      }

      return latest.isEnabled();
    }

    return false;
  }

  public static void sendPushPayload(ResourceInfo ticketInfo) {

    byte[] errorMessage = ticketInfo.getErrorNotifications();
    List<byte[]> callbackLogs = ticketInfo.getPayloads();

    // Only the error payload is sent, and only when present; the server answer goes to a transform
    // that returns null.
    if (errorMessage != null) {
      new DefaultServerTask().sendKeyPayload(ticketInfo.getResourceIdBytes(), errorMessage, new IdentityStringTransform() {
        @Override
        public String transform(String s) {
          return null;
        }
      });
    }

    callbackLogs.size();
  }

  public static void setOfflineMode(boolean offlineMode) {
    OblenexLogic.offlineMode = offlineMode;
  }

  /**
   * Three outcomes. Online, a successful OAuth2 refresh gives true. Offline, or when the refresh
   * reports RESULT_NO_INTERNET, the two-day grace of isTokenUsableOffline decides. Any other
   * refresh failure is logged and gives false, and the stored token is not touched here.
   */
  public static boolean refreshAuthToken() {
      try {
          Util.log(TAG, "Attempting to refresh token with backend server...");

          if (Util.isNetworkConnected(Util.getContext())) {
              OblenexLogic.refreshOAuth2Token();
              Util.log(TAG, "Token refreshed successfully");
              return true;
          } else {
              return isTokenUsableOffline();
          }
      } catch (JsonFailureException jfe) {
          if ("RESULT_NO_INTERNET".equals(jfe.getResult())) {
              return isTokenUsableOffline();
          }

          Util.log(TAG, "Token refreshed failed, reason " + jfe.getMessage() + " (result: " + jfe.getResult());
      }

      return false;
  }

  /**
   * With forceUpdate the server is asked first and the rejection codes throw.
   * JsonFailureExceptions pass through as thrown, since the catch only takes the two concurrency
   * exceptions. The list always comes from AppRepository, and without forceUpdate no network call
   * is made.
   */
  public static List<AppSettings> fetchResourceUpdates(boolean forceUpdate) throws JsonFailureException {
    if (forceUpdate) {
      try {
        String result = new DefaultServerTask().fetchProfile();

        if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
          throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
            .withResult(result);
        }

        if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
          throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
            .withResult(result);
        }
      } catch (InterruptedException | ExecutionException e) {
        Util.log(TAG, e.getMessage(), e);
        throw new JsonFailureException(e)
          .withResult(e.getMessage());
      }
    }

    return AppRepository.getInstance(Util.getContext()).getResourceTypes();
  }

  public static void setRefreshing(boolean refreshing) {
    OblenexLogic.refreshing = refreshing;
  }

  /**
   * Either non-empty list is enough to return true; a null list counts as empty.
   */
  public static boolean hasPendingRecords(String appSettingsId) {
    AppRepository repository = AppRepository.getInstance(Util.getContext());

    List<ResourceSummary> itemUnitList = repository.getUndeliveredBlackList(appSettingsId);

    if (itemUnitList != null && itemUnitList.size() > 0) {
      return true;
    }

    List<ItemGroup> itemGroupList = repository.getPinCodes(appSettingsId);

    if (itemGroupList != null && itemGroupList.size() > 0) {
      return true;
    }

    return false;
  }

  /**
   * Fetches from the server only when no first name is stored or when forced, then reads the
   * profile again from AppRepository. The caller gets a new UserProfile, and only the twelve
   * fields set below are carried over into it.
   */
  public static UserProfile getUserProfile(boolean forceUpdate) throws JsonFailureException {
      try {
          UserProfile oldUserProfile = AppRepository.getInstance(Util.getContext()).getUserPersonalData();

          if (oldUserProfile.getFirstName() == null || forceUpdate) {
              String result = new DefaultServerTask().fetchAccesses();

              if (!result.equals("RESULT_GET_PERSONAL_INFO_SUCCESSFUL")) {
                  Util.log(TAG, "Result: " + result);
                  throw new JsonFailureException("Getting user profile failed").withResult(result);
              }

              // Re-read after the fetch; the response body itself is not used here, only its
              // result code.
              oldUserProfile = AppRepository.getInstance(Util.getContext()).getUserPersonalData();

          }

          UserProfile newUserProfile = new UserProfile();
          newUserProfile.setFirstName(oldUserProfile.getFirstName());
          newUserProfile.setLastName(oldUserProfile.getLastName());
          newUserProfile.setStreet(oldUserProfile.getStreet());
          newUserProfile.setZipcode(oldUserProfile.getZipcode());
          newUserProfile.setCity(oldUserProfile.getCity());
          newUserProfile.setCountry(oldUserProfile.getCountry());
          newUserProfile.setEmail(oldUserProfile.getEmail());
          newUserProfile.setPhone(oldUserProfile.getPhone());
          newUserProfile.setMobile(oldUserProfile.getMobile());
          newUserProfile.setCompany(oldUserProfile.getCompany());
          newUserProfile.setRegion(oldUserProfile.getRegion());
          newUserProfile.setSuffix(oldUserProfile.getSuffix());

          return newUserProfile;

      } catch (JsonFailureException jfe) {
          throw jfe;
      } catch (Exception e) {
          throw new JsonFailureException(e)
                  .withResult(e.getMessage());
      }
  }

  public static void markMessageDelivered(String serialNumber, String agentId) {
      AppRepository repository = AppRepository.getInstance(Util.getContext());
      ItemGroup itemGroup = repository.getPendingPinCode(serialNumber);

      // The local status is set to DELIVERED before the server call, and the server's answer is
      // not checked, so the local state does not wait on that send.
      repository.updatePinCodeDeliveryStatus(itemGroup, "DELIVERED");

      new DefaultServerTask().sendPinCodeDeliveryStatus(itemGroup, agentId, new IdentityStringTransform() {
          @Override
          public String transform(String s) {
              return null;
          }
      });
  }

  /**
   * Shared by first login (isOauth2 false, submitRegistrationSync) and token refresh (true,
   * submitRegistration). Failure codes throw, and any other result is parsed as JSON with userId,
   * role and an optional token.
   */
  private static void oauth2Login(boolean isOauth2, String authDomain, String authToken, String refreshToken,
                                  String grantType, String redirectUri)
        throws JsonFailureException {
        try {
            String result;
            if (isOauth2) {
                result = new DefaultServerTask().submitRegistration(authDomain, authToken, refreshToken, grantType, redirectUri);
            } else {
                result = new DefaultServerTask().submitRegistrationSync(authDomain, authToken, refreshToken, grantType, redirectUri);
            }

            switch (result) {
                case "RESULT_OAUTH_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS":
                    throw new JsonFailureException("Oauth2 login failed, user does not exists")
                            .withResult(result);

                case "RESULT_OAUTH_LOGIN_FAILED":
                    throw new JsonFailureException("Oauth2 Login failed, bad username or password")
                            .withResult(result);

                case "RESULT_SERVER_COMMUNICATION_ERROR":
                    throw new JsonFailureException("Server communication error")
                            .withResult(result);

                case "RESULT_NO_INTERNET":
                    throw new JsonFailureException("Oauth2 Login failed, no internet")
                            .withResult(result);
            }

            AppRepository repository = AppRepository.getInstance(Util.getContext());

            try {
                JSONObject jsonObject = new JSONObject(result);
                String userEmail = jsonObject.getString("userId");
                // When the response has no token, the incoming authToken parameter is stored as
                // the session token instead.
                String jwtToken = jsonObject.optString("token", null);
                if(jwtToken != null) {
                    repository.saveUserEmailAndToken(userEmail, jwtToken);
                } else {
                    repository.saveUserEmailAndToken(userEmail, authToken);
                }
                // A missing role throws JSONException after the email and token are already saved,
                // so the login state and OAuth2 values below are then left unchanged.
                repository.saveUserRole(jsonObject.getString("role"));
                repository.setLoginState(true);
                SettingsStore.getInstance().setProperty("login.status", "true");
                // These five values are what refreshOAuth2Token reads later. They are written only
                // after the response parsed fully, so a failed login keeps the previous ones.
                SettingsStore.getInstance().setProperty("oauth2.authDomain", authDomain);
                SettingsStore.getInstance().setProperty("oauth2.authToken", authToken);
                SettingsStore.getInstance().setProperty("oauth2.refreshToken", refreshToken);
                SettingsStore.getInstance().setProperty("oauth2.grantType", grantType);
                SettingsStore.getInstance().setProperty("oauth2.redirectUri", redirectUri);

            } catch (JSONException e) {
                Util.log(TAG, e.getMessage(), e);
                throw new JsonFailureException("Bad oauth2 login response format")
                        .withResult(e.getMessage());
            }
        } catch (JsonFailureException jfe) {
            Util.log(TAG, jfe.getMessage(), jfe);
            throw jfe;
        } catch (Throwable t) {
            Util.log(TAG, t.getMessage(), t);
            throw new JsonFailureException(t)
                    .withResult(t.getMessage());
        }
  }

  /**
   * Constant identifier sent as the device id at registration.
   */
  private static String getDeviceId() throws JsonFailureException {

    return "imeiNumberNotNeeded";
  }

  /**
   * A forced refresh runs default settings, the access and account checks, and then delivery
   * status; the default-settings result is only logged. Every failure, including those from the
   * checks, is rewrapped by the Throwable catch with the caught message as result.
   */
  public static List<DbResource> fetchReservations(boolean forceUpdate) throws JsonFailureException {
    if (forceUpdate) {
      try {
        String result;
        result = new DefaultServerTask().fetchDefaultSettings();

        Util.log(TAG, "Current Reservation list from server: " + result);

        checkAccessToken();
        verifyUserAccounts();

        result = new DefaultServerTask().fetchDeliveryStatus();
        if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
            throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                    .withResult(result);
        }

        if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
            throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                    .withResult(result);
        }
      } catch (Throwable t) {
        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
                .withResult(t.getMessage());
      }
    }

    return AppRepository.getInstance(Util.getContext()).getAllUserResources();
  }

  /**
   * Same as fetchLocationList with geoId 0.
   */
  public static String getLocationList() {
      return fetchLocationList(0);
  }

  /**
   * Any repository exception is wrapped with its message as result.
   */
  public static DbResource getReservationById(String reservationId) throws JsonFailureException {
    try {
      return AppRepository.getInstance(Util.getContext()).getUserResource(reservationId);
    } catch (Exception e) {
      throw new JsonFailureException(e)
              .withResult(e.getMessage());
    }
  }

  /**
   * Always returns a string: the success code, the server's failure code, or the preset failure
   * code when another exception occurs.
   */
  public static String releaseReservation(byte[] serial) {
    String result = "RESULT_RELEASE_RESOURCE_RESERVATION_FAILED";

    try {
        result = new DefaultServerTask().releaseReservation(Util.toBase64(serial));

        if (!result.equals("RESULT_RELEASE_RESOURCE_RESERVATION_SUCCESSFUL")) {
            Util.log(TAG, "Result: " + result);
            throw new JsonFailureException("Release resource reservation failed").withResult(result);
        }
        return result;

    } catch (JsonFailureException jfe) {
        Util.log(TAG, jfe.getMessage(), jfe);
        return jfe.getResult();

    } catch (Exception e) {
        Util.log(TAG, e.getMessage(), e);
    }

    return result;
  }

  /**
   * A false answer means the token is past exp and the refresh also failed; validateToken has then
   * cleared the token and dispatched AUTH_TOKEN_EXPIRED.
   */
  public static boolean isSessionValid() {
    if (OblenexLogic.isAuthTokenExpired()) {
      // Quick check from the token contents (or the stored server state).
      return true;
    }
    // Otherwise, try to refresh the token.
    return OblenexLogic.validateToken();
  }

  /**
   * Plain repository lookup; isLatestActive reads its entries to find the one with the largest
   * timeout.
   */
  public static List<CardSettings> getStatusEntries(String installationId) {
    return AppRepository.getInstance(Util.getContext()).getAccessLogs(installationId);
  }

  /**
   * Sends all undelivered logs for the event's resource in slices. Each slice is posted to the
   * EventListener handler, 1000 ms after the one before.
   */
  public static void sendEventLogs(EventLog eventLog){
      Util.log(TAG, "Event handler triggered. Sending event log to server...");
    
      String resourceId = eventLog.getResourceId();

      AppRepository acsStore = AppRepository.getInstance(Util.getContext());

      List<EventLog> undeliveredEventLogList = acsStore.getEventLogs(resourceId);

      // Runs div+1 passes. Example, size 250: div 2, so pass 0 sends subList(0,99), pass 1
      // subList(99,199) and pass 2 subList(199,250), posted at 0, 1000 and 2000 ms.
      int div = undeliveredEventLogList.size()/100;
      
      Util.log(TAG, "undeliveredEventLogList size is " + undeliveredEventLogList.size());

      for (int i = 0; i <= div; i++) {


          // Pass 0 starts at 0 and ends before index 99. Later passes start at i*100-1 and end
          // before (i+1)*100-1, so pass 0 takes 99 entries and each full later pass 100; e.g. with
          // size 100, pass 1 is subList(99,100).
          int from = 0;
          int to;
          if (i > 0) {
              from = (i * 100) - 1;
              to = ((i + 1) * 100) - 1;
          } else
              to = ((i + 1) * 100) - 1;


          List<EventLog> eventLogs;

          // The last pass is cut at the list size. An empty list gives subList(0,0), which the
          // size check below skips, so nothing is posted.
          if (undeliveredEventLogList.size() > to) {
              eventLogs = undeliveredEventLogList.subList(from, to);
          } else {
              eventLogs = undeliveredEventLogList.subList(from, undeliveredEventLogList.size());
          }

          if (eventLogs.size() > 0) {
              List<EventLog> finalEventLogs = eventLogs;
              // The slice is a view on the list loaded above; the send runs later on the handler
              // thread with the server answer going to a transform returning null.
              Util.getHandler("EventListener").postDelayed(() ->  new DefaultServerTask().sendMaintenanceData(
                    finalEventLogs, new IdentityStringTransform() {
                    @Override
                    public String transform(String s) {
                        return null;
                    }
                }), 1000*i);
          }
      }
  }

  /**
   * Repository exceptions are wrapped with their message as result.
   */
  public static List<AccountInfo> getCategories() throws JsonFailureException {
    try {
      return AppRepository.getInstance(Util.getContext()).getUserAccounts();
    } catch (Exception e) {
      throw new JsonFailureException(e)
              .withResult(e.getMessage());
    }
  }

  /**
   * Looks up the ticket's entry, stores the hex of the raw data in its detail when present, marks
   * it DELIVERED locally and then reports the status without checking the answer.
   */
  public static void acknowledgeMessage(ResourceInfo ticketInfo) {
    String ticketId = ticketInfo.getResourceId();
    AppRepository repository = AppRepository.getInstance(Util.getContext());
    ResourceSummary itemUnit = repository.getBlackList(ticketId);

    if (ticketInfo.getRawData() != null) {
        itemUnit.setDetail(Util.bytesToHex(ticketInfo.getRawData()));
    } 

    repository.updateBlackListDeliveryStatus(itemUnit, "DELIVERED");

    new DefaultServerTask().sendBlackListDeliveryStatus(itemUnit, new IdentityStringTransform() {
        @Override
        public String transform(String s) {
            return null;
        }
    });
  }

  /**
   * Stores each callback string not yet present among the resource's logs as a scheduled log.
   * Unless a scheduled send happened within the last 20 seconds, it then posts sendEventLogs after
   * 3 seconds and possibly a reservation status report after 4.
   */
  public static void queueEventLog(EventLog eventLog, String[] callbacks, ResourceInfo ticketInfo) {

    AppRepository acsStore = AppRepository.getInstance(Util.getContext());

    List<EventLog> undeliveredEventLogList = acsStore.getEventLogs(ticketInfo.getResourceId());

    List<String> logMessagesList = new ArrayList<String>();

    // Data strings as loaded before any new ones are saved. The list is not updated in the loop
    // below, so a string repeated within callbacks is saved once per occurrence.
    for(EventLog logRecord: undeliveredEventLogList){
        logMessagesList.add(logRecord.getData());
    }

    long currentTime = (new Date()).getTime();
    boolean hasActiveLog = false;


    for(EventLog logRecord: undeliveredEventLogList){
      if(logRecord.getDeliveryStatus().equals("SCHEDULED_TO_SEND_TO_SERVER")) {
        long diff = currentTime - logRecord.getTimestamp();
        // Entries with a zero timestamp, or one equal to now, never block. Example: a log
        // scheduled 15 s ago gives diff 15000 < 20000, so no new send is posted; 25 s ago does not
        // block it. Logs saved below were not in the loaded list, so they never block this call.
        if ((diff != 0) && (logRecord.getTimestamp() != 0)) {
          if (diff < 20000) {
            Util.log(TAG, "Latest event log sent to server " + diff / 1000 + " seconds ago");
            // A send was scheduled recently, so no new one is scheduled
            hasActiveLog = true;
          }
        }
      }
    }

    if (callbacks != null && callbacks.length > 0) {
        for (String callback : callbacks) {

            if (!logMessagesList.contains(callback)) {
                // The same eventLog object gets each callback as its data before it is saved.
                eventLog.setData(callback);

                acsStore.saveResourceMaintenanceData(eventLog, "SCHEDULED_TO_SEND_TO_SERVER", "NO_STATUS_CODE", new Date().getTime());
            }
        }
    }
    
    if(!hasActiveLog) {
      Util.log(TAG, "Trigger event handler to send event log to server after 3 seconds");

      // Posts go to the EventListener handler, the one logout waits on.
      Util.getHandler("EventListener").postDelayed(() -> sendEventLogs(eventLog),3000);
    
      try {
            // getUserProfile(false) contacts the server only when no first name is stored. A
            // failure is logged and skips only the status report, since the event-log send is
            // already posted.
            UserProfile userProfile = getUserProfile(false);

            // The report is posted only when the profile's mobile field equals "ROLE_ADMIN" and
            // the scan record yields a status other than RESERVATION_STATUS_ASSIGNED;
            // getReservationStatus is called twice on the same record.
            if (userProfile.getMobile().equals("ROLE_ADMIN") &&
                ticketInfo.getScanRecord() != null &&
                Util.getReservationStatus(ticketInfo.getScanRecord()) != null &&
                !Util.getReservationStatus(ticketInfo.getScanRecord())
                    .equals("RESERVATION_STATUS_ASSIGNED")) {

                Util.getHandler("EventListener").postDelayed(() ->  reportReservationStatus(
                    ticketInfo.getResourceId(), ticketInfo.getScanRecord()),4000);
            }
        } catch (JsonFailureException e) {
            Util.log(TAG, String.valueOf(e));
            e.printStackTrace();
        }
    }
  }

  /**
   * Returns the server result unless it is a rejection code. The Throwable catch also rewraps
   * those rejections, with their message as result.
   */
  public static String getResourceStatus(long ticketId, String deviceAddress) throws JsonFailureException {
    try {
        String result = new DefaultServerTask().sendResourceUpdateResult(ticketId, deviceAddress);

        if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
            throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                    .withResult(result);
        }

        if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
            throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                    .withResult(result);
        }

        return result;
    } catch (Throwable t) {
        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
                .withResult(t.getMessage());
    }
  }

  /**
   * Logs in again and then rearms the expiry callback for the new token.
   */
  public static void refreshWithLogin
      (LoginRequest loginRequest) throws JsonFailureException {
    Util.log(TAG, "Refreshing with login...");

    login(loginRequest);

    OblenexLogic.scheduleTokenExpiryCheck();
  }

  /**
   * Same forced-refresh pattern as fetchResourceUpdates: only the concurrency exceptions are
   * wrapped, and the list always comes from AppRepository.
   */
  public static List<ProfileRecord> getPendingItems(boolean forceUpdate) throws JsonFailureException {

    if (forceUpdate) {
        try {
            String result = new DefaultServerTask().fetchServerTime();

            if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
                throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                        .withResult(result);
            }

            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                        .withResult(result);
            }

        } catch (InterruptedException | ExecutionException e) {
            Util.log(TAG, e.getMessage(), e);
            throw new JsonFailureException(e)
                    .withResult(e.getMessage());
        }
    }

    return AppRepository.getInstance(Util.getContext()).getInstallationRequests();
  }

  public static AccountInfo getCategory(int typeId) throws JsonFailureException {
    try {
      return AppRepository.getInstance(Util.getContext()).getUserAccount(typeId);
    } catch (Exception e) {
      throw new JsonFailureException(e)
              .withResult(e.getMessage());
    }
  }
  public static void sendResourceSummary(ResourceSummary itemUnit) {
    new DefaultServerTask().sendBlackListDeliveryStatus(itemUnit, new IdentityStringTransform() {
          @Override
          public String transform(String s) {
            return null;
          }
    });
  }

  /**
   * Tries token sources in a fixed order and returns the first with a payload: the user's regular
   * token for this serial, a test token from a new resource configuration, a test token from an
   * update configuration, then the factory token from SettingsStore. A null serial tries only the
   * factory token, and the result is null when no source has a payload.
   */
  public static AuthToken resolveToken(byte[] serialNumber) {
      if (serialNumber != null &&
              AppRepository.getInstance(Util.getContext())
              .hasUserResource(Util.toBase64String(serialNumber))) {

          List<AuthToken> authTokens =
              AppRepository.getInstance(Util.getContext())
              .getUserResourceTokens(Util.toBase64String(serialNumber));

          // selectEntry picks one of the serial's tokens; setType returns the token so the call
          // chains.
          AuthToken authToken = Util
                  .selectEntry(Util.toBase64String(serialNumber), authTokens)
                  .setType(AuthToken.TokenType.REGULAR_TOKEN);

          // A regular token without payload does not end the search; the next source is tried.
          if (authToken.hasPayload()) {
              return authToken;
          }
      }

    if (serialNumber != null) {

        ResourceConfig resourceConfig =
            AppRepository.getInstance(Util.getContext())
            .getNewResourceConfiguration(Util.toBase64String(serialNumber));

        if (resourceConfig != null && resourceConfig.getResourceId() != null) {
            AuthToken authToken = new AuthToken();
            authToken.setType(AuthToken.TokenType.TEST_TOKEN);
            authToken.setPayload(resourceConfig.getTestToken());

            if (authToken.hasPayload()) {
              return authToken;
            }
        }
    }

    if (serialNumber != null) {

        TokenConfig tokenConfig =
            AppRepository.getInstance(Util.getContext())
                .getResourceUpdateConfig(Util.toBase64String(serialNumber));

        if (tokenConfig != null && tokenConfig.getResourceId() != null) {
            AuthToken authToken = new AuthToken();
            authToken.setType(AuthToken.TokenType.TEST_TOKEN);
            authToken.setPayload(tokenConfig.getTestToken());

            if (authToken.hasPayload()) {
                return authToken;
            }
        }
    }

    // The factory token is kept as Base64 text in SettingsStore and decoded on each call.
    byte[] detail = Util.base64Decode(SettingsStore.getInstance().getProperty("factory.token"));

    if (detail != null) {
      AuthToken authToken = new AuthToken();
      authToken.setPayload(detail);
      authToken.setType(AuthToken.TokenType.FACTORY_TOKEN);

      if (authToken.hasPayload()) {
        return authToken;
      }
    }

    return null;
  }

  public static void sendItem(ItemGroup itemGroup, String agentId) {
    new DefaultServerTask().sendPinCodeDeliveryStatus(itemGroup, agentId, new IdentityStringTransform() {
        @Override
        public String transform(String s) {
            return null;
        }
    });
  }

  public static void storeOrder(String resourceId, int amount, int location) {
    AppRepository.getInstance(Util.getContext()).updateNewResourceStatus(resourceId, amount, location);
  }

  public static void syncResourceRecord(AssetRecord itemUnit) {

    new DefaultServerTask().sendDeviceInfoAsync(itemUnit, new IdentityStringTransform() {
        @Override
        public String transform(String s) {
            return null;
        }
    });
  }

  /**
   * Failures are only logged, including a non-success result; the JsonFailureException thrown
   * inside is caught by this same method.
   */
  public static void reportReservationStatus(String resourceId, ScanRecord scanRecord) {

    Util.log(TAG, "Event handler triggered. Sending resource reservation status to server...");

    try {
        String result = new DefaultServerTask().updateReservationStatus(
                resourceId, Util.getReservationStatus(scanRecord), Util.scanRecordToHex(scanRecord));

        if (!result.equals("RESULT_UPDATE_RESOURCE_RESERVATION_STATUS_SUCCESSFUL")) {
            Util.log(TAG, "Result: " + result);
            throw new JsonFailureException("Update reservation status failed").withResult(result);
        }
        Util.log(TAG, "Result: " + result);
    } catch (Exception e) {
        Util.log(TAG, e.getMessage(), e);
    }
  }

  /**
   * Contacts the server only when no stored configuration with a key update exists for the serial.
   * Each failure returns a new inactive ResourceConfig whose tag holds the result code. Success
   * re-reads the configuration from AppRepository rather than parsing the result.
   */
  public static ResourceConfig addResource(int uid, AssetRecord idCode) {
    ResourceConfig resourceConfig =
        AppRepository.getInstance(Util.getContext())
            .getNewResourceConfiguration(idCode.getSerial());

    if (resourceConfig == null || resourceConfig.getKeyUpdate() == null) {

      if (Util.isNetworkConnected(Util.getContext())) {
        try {

          String result = new DefaultServerTask().sendDeviceInfo(uid, idCode);

            if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result) || "RESULT_ACCESS_FORBIDDEN".equals(result)) {
                ResourceConfig failedConfig = new ResourceConfig();
                failedConfig.setActive(false);
                failedConfig.setTag(result);
                return failedConfig;
            }

            if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED_ALREADY_INSTALLED")) {
                ResourceConfig failedConfig = new ResourceConfig();
                failedConfig.setActive(false);
                failedConfig.setTag(result);
                return failedConfig;
            }

            if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED_INTERNAL_SERVER_ERROR")) {
                ResourceConfig failedConfig = new ResourceConfig();
                failedConfig.setActive(false);
                failedConfig.setTag(result);
                return failedConfig;
            }

            // This prefix also matches the longer codes checked before and after it. Every failure
            // branch builds the same inactive config tagged with the raw result, so the order of
            // these checks does not change what is returned.
            if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED")) {
                ResourceConfig failedConfig = new ResourceConfig();
                failedConfig.setActive(false);
                failedConfig.setTag(result);
                return failedConfig;
            }

            if (result.startsWith("RESULT_ADD_NEW_RESOURCE_FAILED_SERIAL_NUMBER_ALREADY_EXISTS")) {
                ResourceConfig failedConfig = new ResourceConfig();
                failedConfig.setActive(false);
                failedConfig.setTag(result);
                return failedConfig;
            }

        } catch (InterruptedException | ExecutionException e) {
            Util.log(TAG, e.getMessage(), e);

            ResourceConfig failedConfig = new ResourceConfig();
            failedConfig.setActive(false);
            failedConfig.setTag("RESULT_ADD_NEW_RESOURCE_FAILED");
            return failedConfig;
        }

        // The repository read can still give null when nothing is stored for the serial after the
        // call.
        return AppRepository.getInstance(Util.getContext())
                .getNewResourceConfiguration(idCode.getSerial());

        } else {
            // Offline the server is not called and the inactive config carries RESULT_NO_INTERNET.
            ResourceConfig failedConfig = new ResourceConfig();
            failedConfig.setActive(false);
            failedConfig.setTag("RESULT_NO_INTERNET");
            return failedConfig;
        }
    }

    return resourceConfig;
  }

  /**
   * Returns the parsed array, or null on every failure: offline, a failure code, a body that is
   * not a JSON array, or any other throwable. Failure codes are only logged and never reach the
   * caller.
   */
  public static JSONArray getResourcesByFloor(int locationId, int levelId, int scheduleId) {

    try {

      if (Util.isNetworkConnected(Util.getContext())) {
        String result = new DefaultServerTask().fetchFloorData(locationId, levelId, scheduleId);

        if (result.equals("RESULT_GET_RESERVATION_RESOURCES_FAILED") ||
            result.equals("ERROR_GET_RESERVATION_RESOURCES_LIST") ||
            result.equals("RESULT_AUTH_TOKEN_EXPIRED") ||
            result.equals("RESULT_ACCESS_FORBIDDEN")) {

          Util.log(TAG, "Result: " + result);

          throw new JsonFailureException("Getting list of reservation resource by floor failed")
              .withResult(result);
        }

        return new JSONArray(result);

      } else {
          throw new JsonFailureException("Getting list of reservation resource by floor failed")
            .withResult("RESULT_NO_INTERNET");
      }

    } catch (JsonFailureException jfe) {

      Util.log(TAG, jfe.getMessage(), jfe);

    } catch (Throwable t) {

      t.printStackTrace();
    }

    return null;
  }

  public static void saveResourceUpdate(long resourceId, int deviceCount, int supplier) {
    AppRepository.getInstance(Util.getContext()).updateResourceUpdateConfigStatus(resourceId, deviceCount, supplier);
  }

  /**
   * Rejection codes throw; any other result, success or failure, is returned as is.
   * JsonFailureExceptions pass through unwrapped.
   */
  public static String updateReservation(int resourceId, String slotId, boolean isConfirm, String resourceCount) throws JsonFailureException {
      try {
        String result = new DefaultServerTask().sendReservation(resourceId, slotId, isConfirm, resourceCount);

        if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
            throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                    .withResult(result);
        }

        if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
            throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                    .withResult(result);
        }

        return result;

      } catch (InterruptedException | ExecutionException e) {
        Util.log(TAG, e.getMessage(), e);
        throw new JsonFailureException(e)
                .withResult(e.getMessage());
      }
  }

  /**
   * Runs deleteTestingInstallation for the id and returns its boolean.
   */
  public static boolean isStored(String installationId) {
    return AppRepository.getInstance(Util.getContext()).deleteTestingInstallation(installationId);
  }

  /**
   * Forced refresh by floor id, then the list always comes from AppRepository; the Throwable catch
   * rewraps every failure.
   */
  public static List<StoredSecret> getLocations(boolean forceUpdate, int floorId) throws JsonFailureException {
    if (forceUpdate) {
      try {
          String result = new DefaultServerTask().fetchByIdentifier(floorId);

          if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
              throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                      .withResult(result);
          }

          if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
              throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                      .withResult(result);
          }
      } catch (Throwable t) {
        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
                .withResult(t.getMessage());
      }
    }

    return AppRepository.getInstance(Util.getContext()).getUpdateRequests();
  }

  /**
   * Cache first: a stored config with a resource config is returned without any network call.
   * Otherwise it fetches, maps failure codes to an inactive TokenConfig whose key name holds the
   * code, and on success re-reads from AppRepository.
   */
  public static TokenConfig getResourceUpdate(long ticketId, String floorId) {

    TokenConfig tokenConfig = AppRepository.getInstance(Util.getContext()).getResourceUpdateConfig(ticketId);

    if (tokenConfig != null && tokenConfig.getResourceConfig() != null) {
      return tokenConfig;
    }

    if (Util.isNetworkConnected(Util.getContext())) {
      try {

        String result = new DefaultServerTask().fetchWithTimestamp(ticketId, floorId);

        if (result.startsWith("RESULT_TICKET_NOT_FOUND_WITH_ID") ||
            result.startsWith("RESULT_RESOURCE_UPDATE_FAILED_INTERNAL_SERVER_ERROR") ||
            result.startsWith("RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED") ||
            "RESULT_ACCESS_FORBIDDEN".equals(result) || "RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {

          TokenConfig failedTokenConfig = new TokenConfig();
          failedTokenConfig.setActive(false);
          failedTokenConfig.setKeyName(result);

          return failedTokenConfig;
        }

      } catch (Throwable t) {
        Util.log(TAG, t.getMessage(), t);

        TokenConfig failedTokenConfig = new TokenConfig();
        failedTokenConfig.setActive(false);
        failedTokenConfig.setKeyName("RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED");

        return failedTokenConfig;
      }

      // Can be null when the repository still holds no config for the ticket after the call.
      return AppRepository.getInstance(Util.getContext()).getResourceUpdateConfig(ticketId);

    } else {
        TokenConfig failedTokenConfig = new TokenConfig();
        failedTokenConfig.setActive(false);
        failedTokenConfig.setKeyName("RESULT_NO_INTERNET");
        return failedTokenConfig;
    }
  }

  /**
   * Runs deleteUpdateRequest for the id and returns its boolean.
   */
  public static boolean hasResourceUpdate(long updateId) {
    return AppRepository.getInstance(Util.getContext()).deleteUpdateRequest(updateId);
  }

  /**
   * Util.setContext must come first, since registerConnectivityReceiver and the expiry check read
   * the context through Util.getContext. A key-generation failure is only logged, unlike in
   * setupSession where it throws.
   */
  public static void initialize(Context context) throws JsonFailureException {

    Util.setContext(context);

    CryptoManager.initialize(context);

    registerConnectivityReceiver();
    OblenexLogic.scheduleTokenExpiryCheck();

      try {
          Util.log(TAG, "Checking if key is available, and generate it if not...");

          CryptoManager.getInstance().init(attestation -> Util.log(TAG, "Device attestation generated"));

      } catch (CryptoException t) {
          Util.log(TAG, t.getMessage(), t);
      }
  }

  /**
   * Fixed order: environment URL, device key, login, expiry check, device registration, forced
   * profile fetch, then a full sync. Any exception stops the sequence and leaves the earlier steps
   * done.
   */
  public static void setupSession(String serviceDomain, LoginRequest loginRequest)
      throws JsonFailureException {
    // Store the current base URL
    SettingsStore.getInstance().setProperty("oblenex.environment.url", ApiUrls.getBaseUrl());

    try {

        Util.log(TAG, "Checking if key is available, and generate it if not...");

        // registerDevice reads the certificate and attestation from CryptoManager, so the key is
        // set up before it runs.
        CryptoManager.getInstance().init(attestation -> Util.log(TAG, "Device attestation generated"));

    } catch (CryptoException t) {

        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
                .withResult(t.getMessage());
    }

    Util.log(TAG, "Login...");

    OblenexLogic.login(loginRequest);

    OblenexLogic.scheduleTokenExpiryCheck();

    Util.log(TAG, "Registering...");

    // Returns early inside registerDevice when a key is already present.
    OblenexLogic.registerDevice();

    Util.log(TAG, "Getting user info...");

    OblenexLogic.getUserProfile(true);

    Util.log(TAG, "Syncing...");

    OblenexLogic.syncWithServer();
  }

  /**
   * Known failure codes throw, while RESULT_CHANGE_PASSWORD_SUCCESSFUL and any unlisted code
   * return normally. Each exception is rewrapped by the Throwable catch with its message as
   * result.
   */
  public static void changePassword(String oldPassword, String newPassword) throws JsonFailureException {
    try {
      String result = new DefaultServerTask().requestByPairAlt(oldPassword, newPassword);

      switch (result) {
          case "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR":
            throw new JsonFailureException("Password change failed, new password does not fulfill requirements").withResult(result);

          case "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH":
            throw new JsonFailureException("Password change failed, old password does not match").withResult(result);

          case "RESULT_CHANGE_PASSWORD_FAILED":
            throw new JsonFailureException("Password change failed").withResult(result);

          case "RESULT_NO_INTERNET":
            throw new JsonFailureException("Password change failed, no internet").withResult(result);

          case "RESULT_ACCESS_FORBIDDEN":
            throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN").withResult(result);

          case "RESULT_AUTH_TOKEN_EXPIRED":
            throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED").withResult(result);

          case "RESULT_CHANGE_PASSWORD_SUCCESSFUL":
                break;
      }
    } catch (Throwable t) {
        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
                .withResult(t.getMessage());
    }
  }

  /**
   * Unlike fetchReservations, only the default-settings call is made, and the result comes from
   * getTypedUserResources instead of getAllUserResources.
   */
  public static List<DbResource> getReservations(boolean forceUpdate) throws JsonFailureException {
    if (forceUpdate) {
      try {
        String result = new DefaultServerTask().fetchDefaultSettings();

        Util.log(TAG, "Current Reservation list from server: " + result);

        if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {
            throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                    .withResult(result);
        }

        if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
            throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                    .withResult(result);
        }
      } catch (Throwable t) {
        Util.log(TAG, t.getMessage(), t);
        throw new JsonFailureException(t)
                .withResult(t.getMessage());
      }
    }

    return AppRepository.getInstance(Util.getContext()).getTypedUserResources();
  }

  /**
   * On success the profile is fetched again with getUserProfile(true), so the returned object
   * comes from the stored profile after that fetch, not from the argument.
   */
  public static UserProfile updateUserProfile(UserProfile userProfile) throws JsonFailureException {
      try {
          String result = new DefaultServerTask().updatePersonalInfo(userProfile);

          if ("RESULT_EDIT_PERSONAL_INFO_SUCCESSFUL".equals(result)) {
              return getUserProfile(true);

          } else if ("RESULT_ACCESS_FORBIDDEN".equals(result)) {

              throw new JsonFailureException("RESULT_ACCESS_FORBIDDEN")
                      .withResult(result);

          } else if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {

              throw new JsonFailureException("RESULT_AUTH_TOKEN_EXPIRED")
                      .withResult(result);

          } else {
              throw new JsonFailureException("User profile update failed")
                      .withResult(result);
          }
      } catch (JsonFailureException jfe) {
          throw jfe;
      } catch (Exception e) {
          throw new JsonFailureException(e)
                  .withResult(e.getMessage());
      }
  }

  /**
   * Returns the server body or a code. Unexpected throwables give
   * RESULT_SERVER_COMMUNICATION_ERROR, and offline the result is RESULT_NO_INTERNET without a
   * call.
   */
  public static String fetchLocationList(int geoId) {

    if (Util.isNetworkConnected(Util.getContext())) {

      try {

        String result = new DefaultServerTask().fetchResourceStatus(geoId);

        if (result.equals("RESULT_GET_LOCATION_LIST_FOR_RESERVATION_FAILED") ||
            result.equals("ERROR_GET_LOCATION_LIST_FOR_RESERVATION") ||
            result.equals("RESULT_AUTH_TOKEN_EXPIRED") ||
            result.equals("RESULT_ACCESS_FORBIDDEN")) {

          Util.log(TAG, "Result: " + result);

          throw new JsonFailureException("Getting list of reservation location failed")
              .withResult(result);
        }

        return result;

      } catch (JsonFailureException jfe) {

        Util.log(TAG, jfe.getMessage(), jfe);

        return jfe.getResult();

      } catch (Throwable t) {

        t.printStackTrace();

        return "RESULT_SERVER_COMMUNICATION_ERROR";
      }
    }

    return "RESULT_NO_INTERNET";
  }
  /**
   * Same handling as getResourcesByFloor: null for every failure, with only the category query
   * sent.
   */
  public static JSONArray getResourcesByCategory(int locationId, int deviceType, int resourceCount) {
    try {
      if (Util.isNetworkConnected(Util.getContext())) {

        String result = new DefaultServerTask().fetchCategoryData(locationId, deviceType, resourceCount);

        if (result.equals("RESULT_GET_RESERVATION_RESOURCES_FAILED") ||
            result.equals("ERROR_GET_RESERVATION_RESOURCES_LIST") ||
            result.equals("RESULT_AUTH_TOKEN_EXPIRED") ||
            result.equals("RESULT_ACCESS_FORBIDDEN")) {

          Util.log(TAG, "Result: " + result);

          throw new JsonFailureException("Getting list of reservation resource by category failed")
              .withResult(result);
        }
        return new JSONArray(result);

      } else {
          throw new JsonFailureException("Getting list of reservation resource by category failed")
                  .withResult("RESULT_NO_INTERNET");
      }
    } catch (JsonFailureException jfe) {
        Util.log(TAG, jfe.getMessage(), jfe);
    } catch (Throwable t) {
        t.printStackTrace();
    }

    return null;
  }

  /**
   * Sends the serial as Base64 and both dates as epoch milliseconds. A null date throws inside the
   * try and comes back as RESULT_SERVER_COMMUNICATION_ERROR.
   */
  public static String reserveResource(byte[] serialNumber, Date validFrom, Date validTill) {
      if (Util.isNetworkConnected(Util.getContext())) {
        try {

          String result = new DefaultServerTask().fetchRangeData(Util.toBase64(serialNumber), validFrom.getTime(), validTill.getTime());

          if (result.equals("RESULT_RESOURCE_RESERVATION_FAILED") ||
              result.equals("ERROR_RESOURCE_RESERVATION") ||
              result.equals("RESULT_AUTH_TOKEN_EXPIRED") ||
              result.equals("RESULT_ACCESS_FORBIDDEN")) {

            Util.log(TAG, "Result: " + result);

            throw new JsonFailureException("Resource reservation failed")
                .withResult(result);
          }

          return result;

        } catch (JsonFailureException jfe) {

          Util.log(TAG, jfe.getMessage(), jfe);

          return jfe.getResult();

        } catch (Throwable t) {

          t.printStackTrace();

          return "RESULT_SERVER_COMMUNICATION_ERROR";
        }
      }

      return "RESULT_NO_INTERNET";
  }

  /**
   * Offline it returns RESULT_NO_INTERNET without a call. An exception other than
   * JsonFailureException returns the preset failure code.
   */
  public static String confirmReservation(byte[] serialNumber, boolean isConfirm) {
      if (Util.isNetworkConnected(Util.getContext())) {

        String result = "RESULT_CONFIRM_RESOURCE_RESERVATION_FAILED";

        try {

          result = new DefaultServerTask().sendConfirmation(Util.toBase64(serialNumber), isConfirm);

          if (!result.equals("RESULT_CONFIRM_RESOURCE_RESERVATION_SUCCESSFUL")) {
            Util.log(TAG, "Result: " + result);
            throw new JsonFailureException("Confirm resource reservation failed").withResult(result);
          }

          return result;

        } catch (JsonFailureException jfe) {

          Util.log(TAG, jfe.getMessage(), jfe);

          return jfe.getResult();

        } catch (Exception e) {

          Util.log(TAG, e.getMessage(), e);
        }
        return result;
      }
      return "RESULT_NO_INTERNET";
  }

  /**
   * Unlike confirmReservation there is no connectivity check here. An exception other than
   * JsonFailureException returns the preset failure code.
   */
  public static String continueReservation(byte[] serialNumber) {
    String result = "RESULT_CONTINUE_RESOURCE_RESERVATION_FAILED";

    try {

        result = new DefaultServerTask().fetchSingle(Util.toBase64(serialNumber));

        if (!result.equals("RESULT_CONTINUE_RESOURCE_RESERVATION_SUCCESSFUL")) {
            Util.log(TAG, "Result: " + result);
            throw new JsonFailureException("Continue resource reservation failed").withResult(result);
        }

        return result;
    } catch (JsonFailureException jfe) {
        Util.log(TAG, jfe.getMessage(), jfe);
        return jfe.getResult();
    } catch (Exception e) {
        Util.log(TAG, e.getMessage(), e);
    }

    return result;
  }
}
