/*
 * Holds the config name and checksum carried inside a token string and checks config text against
 * that checksum. parse pulls both values from a JSON payload in the token, and ConfigLoader then
 * uses getConfig to find the data and verify to accept or reject it.
 */
package com.fenrelio.sdk.common;

import android.util.Base64;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigToken {
    private final String config;
    private final String checksum;

    private ConfigToken(String config, String checksum) {
        this.config = config;
        this.checksum = checksum;
    }

    String getConfig() {
        return config;
    }

    /**
     * An empty name, including one left by a failed parse, means there is no config to load.
     */
    boolean hasConfig() {
        return !config.isEmpty();
    }

    boolean hasChecksum() {
        return !checksum.isEmpty();
    }

    static ConfigToken parse(String t) {
        String config = "";
        String checksum = "";
        // The payload is the Base64 text between the first and last dot, so the token needs at
        // least two dots; "a.b.c" decodes "b". Decoding errors are not caught here.
        byte[] data = Base64.decode(t.substring(t.indexOf(".") + 1, t.lastIndexOf(".")), Base64.DEFAULT);

        JSONObject jsonObject;
        String utf8;
        try {
            utf8 = new String(data, "UTF-8");
            jsonObject = new JSONObject(utf8);
            if (jsonObject.has("cfg")) {
                config = jsonObject.getString("cfg");
            }
            checksum = jsonObject.optString("checksum", "");
        } catch (UnsupportedEncodingException | JSONException e) {
            Monitor.e(e);
        }

        return new ConfigToken(config, checksum);
    }

    // Accepts the checksum of the data with a trailing newline, of the trimmed data, or of the data as is
    static boolean verify(ConfigToken configToken, String configData) {
        if (matchesWithNewline(configToken, configData)) {
            return true;
        }
        if (matchesTrimmed(configToken, configData)) {
            return true;
        }
        return matchesSha256(configToken, configData);
    }

    private static boolean matchesWithNewline(ConfigToken configToken, String configData) {
        // compareTo == 0 means an exact, case-sensitive match against the stored hex text.
        return Utils.getSha256Hex(configData + "\n").compareTo(configToken.checksum) == 0;
    }

    private static boolean matchesTrimmed(ConfigToken configToken, String configData) {
        return Utils.getSha256Hex(configData.trim()).compareTo(configToken.checksum) == 0;
    }

    private static boolean matchesSha256(ConfigToken configToken, String configData) {
        return Utils.getSha256Hex(configData).compareTo(configToken.checksum) == 0;
    }
}
