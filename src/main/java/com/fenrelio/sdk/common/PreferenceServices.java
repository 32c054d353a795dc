/*
 * Lifecycle module that stores the user's preferred language under a key derived from the API key,
 * so each key keeps its own value. Until start() supplies a config, setLanguage() calls are
 * queued; start() writes the config's default language first and then replays the queue, so a
 * language set before start wins over the default. getPreferences() gives a stub that logs an
 * error and returns null until a config exists, and afterwards a reader that reads the stored
 * value on every call.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceServices extends LifecycleModule {
    private static PreferenceServices instance = null;

    /**
     * Null until start(); this decides whether setLanguage() writes at once or queues the call.
     */
    private SdkConfig config = null;
    private List<Runnable> pendingActions = null;

    private void addPendingAction(final Runnable runnable) {
        if (pendingActions == null) {
            pendingActions = new ArrayList<>();
        }
        pendingActions.add(runnable);
    }

    private static String createLanguagePrefId(final SdkConfig config) {
        // The key is the SHA-1 hex of the API key followed by "_lang", for example "h_lang" when
        // the hash is "h".
        return createPrefix(config) + "lang";
    }

    private static Preferences createMockPreferences() {
        return () -> {
            Monitor.e("Trying to use uninitialized PreferenceServices!");
            Monitor.logStackTrace();
            return null;
        };
    }

    private static Preferences createPreferences(final SdkConfig config) {
        // The value is read on each getLanguage() call, so later writes are seen without creating
        // a new object.
        return () -> FenrelioPreferenceManager.getInstance().getPreference(createLanguagePrefId(config), null);
    }

    private static String createPrefix(final SdkConfig config) {
        return Utils.getSha1Hex(config.getApiKey()) + "_";
    }

    private static void doSetLanguage(final SdkConfig config, final String sourceLanguage) {
        final String prefId = createLanguagePrefId(config);
        // A null language removes the stored choice, an unsupported one is only logged and leaves
        // the stored value as it was, and a supported one is stored in its short form.
        if (sourceLanguage != null) {
            if (config.isSupportedLanguage(sourceLanguage)) {
                final String result = toISO639_1(sourceLanguage);
                FenrelioPreferenceManager.getInstance().writePreference(prefId, result);
                Monitor.d("language set: " + result);
            } else {
                Monitor.d("language not supported: " + sourceLanguage);
            }
        } else {
            FenrelioPreferenceManager.getInstance().writePreference(prefId, null);
            Monitor.d("language set: default");
        }
    }

    private void executePendingActions() {
        if (pendingActions != null) {
            // Actions run in the order they were queued; each calls setLanguage() again, which now
            // writes because config is already set.
            for (Runnable runnable : pendingActions) {
                runnable.run();
            }
        }
        // The queue is dropped after it has run, so later start() calls do not replay old actions.
        pendingActions = null;
    }

    static PreferenceServices getInstance() {
        if (instance == null) {
            instance = new PreferenceServices();
        }
        return instance;
    }

    public static Preferences getPreferences() {
        // A new object is built on every call, so a caller that holds the stub keeps getting null
        // even after start.
        return getInstance().config == null ? createMockPreferences() : createPreferences(getInstance().config);
    }

    private void setDefaultLanguage(final SdkConfig config) {
        doSetLanguage(config, config.getDefaultLanguage());
    }

    public static void setLanguage(final String languageCode) {
        if (getInstance().config != null) {
            doSetLanguage(getInstance().config, languageCode);
        } else {
            getInstance().addPendingAction(() -> setLanguage(languageCode));
        }
    }

    private static String splitLanguagePart(final String sourceLanguage, final String splitBy) {
        // Cuts at the first separator only; a string without one is returned unchanged.
        return sourceLanguage.contains(splitBy) ? sourceLanguage.substring(0, sourceLanguage.indexOf(splitBy)) : sourceLanguage;
    }

    private static String toISO639_1(final String value) {
        // Underscores are cut before hyphens: "en_US" gives "en", "pt-BR" gives "pt", and
        // "zh_Hant-TW" gives "zh".
        return splitLanguagePart(splitLanguagePart(value, "_"), "-");
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected void init(Context context) {
    }

    @Override
    protected void start(final Context context, final SdkConfig config) {
        // Config is set before the queue runs; otherwise each replayed setLanguage() would queue
        // itself again.
        getInstance().config = config;
        // The default language is written before the queued actions, so a language the caller set
        // earlier overwrites it.
        setDefaultLanguage(config);
        executePendingActions();
    }

    @Override
    protected void stop(final Context context) {
    }
}
