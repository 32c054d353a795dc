/*
 * Loads a tag translation table from a raw JSON resource and turns an item's tags into one
 * "|"-separated string in a requested language. The table maps each locale to an object whose
 * "tags" entry maps tag names to translated text. In tests the table is read synchronously in the
 * constructor; otherwise it is assigned later by a callback, and until then translate returns an
 * empty string.
 */
package com.fenrelio.sdk.search;

import android.content.Context;
import android.text.TextUtils;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class TagTranslator {

    private JSONObject translations;

    TagTranslator(Context context) {
        loadTranslations(context);
    }

    private void loadTranslations(Context context) {
        // The synchronous path lets tests translate right after construction; in the app the
        // callback assigns the field once reading finishes.
        if (Utils.isRunningTest()) {
            translations = FileReader.asJSONObject(context, R.raw.tag_to_keyword_translations);
            logVersion();
        } else {
            FileReader.asJSONObject(context, R.raw.tag_to_keyword_translations, jsonObject -> {
                translations = jsonObject;
                logVersion();
            });
        }
    }

    private void logVersion() {
        try {
            Monitor.d("Tag translations: " + translations.getString("version"));
        } catch (JSONException e) {
            Monitor.e(e);
        }
    }


    /**
     * Example: tags ["cafe", "wifi"], where the locale's table maps cafe to "kahvila|" and has no
     * wifi entry, give "kahvila|wifi": the translation's own trailing "|" serves as the separator,
     * and the unknown tag is copied unchanged.
     */
    String translate(String locale, String[] tags) {
        // Falls further if translations are not loaded
        if (tags != null && translations != null) {
            // An unknown locale falls back to the untranslated tags joined with "|".
            if (translations.has(locale)) {

                JSONObject tagObject = null;
                try {

                    tagObject = translations.getJSONObject(locale).getJSONObject("tags");

                } catch (JSONException e) {
                    Monitor.e(e);
                }
                if (tagObject != null) {
                    // Concatenate tags to single String row. Use "|" as a separator.
                    StringBuilder tagsAsString = new StringBuilder();
                    // Skips the separator when the translation already ends with one
                    for (int i = 0; i < tags.length; i++) {
                        String value = tags[i];
                        try {
                            // Append from translation
                            String tagTranslation = tagObject.getString(value);
                            tagsAsString.append(tagTranslation);
                            if (!tagTranslation.endsWith("|") && i < tags.length-1)
                                tagsAsString.append("|");
                            // Hopefully this never happens
                        } catch (JSONException | NullPointerException e) {
                            // Then just append the tag as it is
                            tagsAsString.append(value);
                            if (i < tags.length-1)
                                tagsAsString.append("|");
                        }
                    }
                    return tagsAsString.toString();
                }
                Monitor.e("Erroneous R.raw.tag_to_keyword_translations");
                return TextUtils.join("|", tags);
            }
            return TextUtils.join("|", tags);
        }
        return "";
    }
}
