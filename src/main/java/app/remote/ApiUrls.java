/*
 * Builds the fixed set of server endpoint URLs once, when the class is first initialized, by
 * joining a base URL with a path suffix. buildUrl resolves the base on its first call, from the
 * "oblenex.environment.url" config value or a built-in default, and caches it in baseUrl so every
 * later endpoint shares that base. The OAuth login URL comes from buildOauthUrl, which derives its
 * own base separately. appendEncoded and appendRaw add a value to one of these URLs after mapping
 * "+" to "-" and "/" to "_"; a construction failure gives null rather than an exception.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ApiUrls {

    /**
     * Static fields initialize in text order, so this runs before baseUrl's own initializer;
     * buildOauthUrl reads the environment config itself and never touches baseUrl, which is still
     * unset here.
     */
    static final URL oauthLoginUrl = buildOauthUrl("/login");

    /**
     * The explicit null initializer runs after oauthLoginUrl and before loginUrl; the first
     * buildUrl call (for loginUrl) then fills it, and it is not reread, so a config change after
     * class initialization does not reach these endpoints.
     */
    private static String baseUrl = null;

    /**
     * Fallback when no environment URL is configured, used here as is and, with its host prefix
     * rewritten, for the OAuth base.
     */
    private static final String defaultBaseUrl = "https://api.test.example/api";

    static final URL loginUrl = buildUrl("/login");
    static final URL registerDeviceUrl = buildUrl("/registerdevice");
    static final URL synchronizeUrl = buildUrl("/synchronize");
    static final URL myProfileUrl = buildUrl("/myprofile");
    static final URL changePasswordUrl = buildUrl("/changePassword");

    /**
     * Suffixes ending in a slash suit appendEncoded or appendRaw, which concatenate directly with
     * no separator of their own.
     */
    static final URL setTimeUrl = buildUrl("/V2/settime/");
    static final URL maintenanceUrl = buildUrl("/V2/maintenance");
    static final URL blackListDeliveredUrl = buildUrl("/V2/blackListDelivered");

    static final URL pinDeliveredUrl = buildUrl("/pin/delivered/");
    static final URL pinFailedUrl = buildUrl("/pin/failed/");
    static final URL deviceInfoUrl = buildUrl("/V2/deviceinfo");
    static final URL eventLogsLastUrl = buildUrl("/eventLogs/last/");
    static final URL installationListUrl = buildUrl("/installationlist");
    static final URL newResourceUrl = buildUrl("/newresource");
    static final URL resourceCompleteUrl = buildUrl("/resourcecomplete");

    static final URL tosUrl = buildUrl("/tos");

    static final URL errorReportUrl = buildUrl("/errorreport");

    static final URL resourceTypeUrl = buildUrl("/V2/resourceType");

    static final URL listReservationLocationsUrl = buildUrl("/r1/listReservationLocations");
    static final URL findResourcesUrl = buildUrl("/r1/findResources");
    static final URL reserveUrl = buildUrl("/r1/reserve");
    static final URL confirmReservationUrl = buildUrl("/r1/confirmReservation");
    static final URL freeReservationUrl = buildUrl("/r1/freeReservation");
    static final URL currentReservationUrl = buildUrl("/r1/currentReservation");
    static final URL continueReservationUrl = buildUrl("/r1/continueReservation");
    static final URL bookedReleasingUrl = buildUrl("/r1/bookedReleasing");
    static final URL updateResourceStatusUrl = buildUrl("/r1/updateResourceStatus");

    static final URL resourceUpdateLocationUrl = buildUrl("/resourceUpdateLocation");
    static final URL resourceUpdateListUrl = buildUrl("/resourceUpdateList");
    static final URL resourceConfigurationUpdateUrl = buildUrl("/resourceConfigurationUpdate/");
    static final URL resourceUpdateCompleteUrl = buildUrl("/resourceUpdateComplete");

    static final URL currentUserScheduleUrl = buildUrl("/schedule/currentUser");
    static final URL myAccountsUrl = buildUrl("/myAccounts");
    static final URL receiptUrl = buildUrl("/resourceSchedule/receipt");
    static final URL nfcUrl = buildUrl("/nfc-url");
    static final URL deviceLockingUrl = buildUrl("/deviceLocking");
    static final URL myRecordsUrl = buildUrl("/myRecords");

    /**
     * Example: "ab+/=" is mapped to "ab-_=" and then URL-encoded as UTF-8 to "ab-_%3D", which is
     * appended to the base URL's text. Returns null if the joined text is not a valid URL.
     */
    protected static URL appendEncoded(final URL base, final String toAppend) {
        String result = null;
        try {
            result = base
                    + URLEncoder.encode(toAppend.replace("+", "-").replace("/", "_"), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Util.log("Url",e.getMessage(),e);
        }
        try {
            return new URL(result);
        } catch (final MalformedURLException ignore) {
        }
        return null;
    }

    /**
     * A null return means the joined text is not a valid URL, and the endpoint field assigned from
     * it stays null.
     */
    private static URL buildUrl(final String urlSuffix) {
        try {
            // Only the first call reads config; a missing value falls back to defaultBaseUrl.
            if (baseUrl == null) {
                String urlFromStorage = Util.getConfigValue("oblenex.environment.url");
                if (urlFromStorage != null) {
                    baseUrl = urlFromStorage;
                } else {
                    baseUrl = defaultBaseUrl;
                }
            }
            return new URL(baseUrl + urlSuffix);
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static URL buildOauthUrl(final String urlSuffix) {
        try {
            String oauthBase = Util.getConfigValue("oblenex.oauth2.url");

            // A config value spelled as the text "null" counts as no value.
            if ("null".equals(oauthBase)) {
                oauthBase = null;
            }
            if (oauthBase == null) {
                String envUrl = Util.getConfigValue("oblenex.environment.url");
                oauthBase = (envUrl != null ? envUrl : defaultBaseUrl).replace("https://api.", "https://oauth2.")
                                + "/oauth2";
            }

            return new URL(oauthBase + urlSuffix);
        }
        catch (Exception e) {
            Util.log("Url", "Error obtaining oauth2 url: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same character mapping as appendEncoded but without URL encoding, so characters such as "="
     * reach the URL unchanged; null if the result is not a valid URL.
     */
    protected static URL appendRaw(final URL base, final String toAppend) {
        final String result = base
                + toAppend.replace("+", "-").replace("/", "_");
        try {
            return new URL(result);
        } catch (final MalformedURLException ignore) {
        }
        return null;
    }
}
