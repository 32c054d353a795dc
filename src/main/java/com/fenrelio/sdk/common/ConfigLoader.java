/*
 * Turns the config named by a ConfigToken into an SdkConfig.Builder and reports the result through
 * one ConfigLoadCallback method per call to load. It looks in the app's assets first, then in the
 * file cache, then in the app's files directory. The raw text is checked against the token's
 * checksum before it is parsed. Parse and checksum failures arrive as SdkLoadException through
 * onError, and a token naming no config hands back the current config unchanged.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.storage.FileServices;

import java.io.File;

final class ConfigLoader {
    private final Context context;

    interface ConfigLoadCallback {
        void onError(SdkLoadException exception);

        void onBuilderLoaded(SdkConfig.Builder builder);

        void onNoConfig();

        void onConfigLoaded(SdkConfig config);
    }

    ConfigLoader(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Assets win over files. Once an asset with the configured name exists, files are never read,
     * and a failure on that asset ends the load instead of falling through to files.
     */
    void load(ConfigToken configToken,
              SdkConfig currentConfig,
              ConfigLoadCallback callback) {
        if (!configToken.hasConfig()) {
            callback.onConfigLoaded(currentConfig);
            return;
        }

        SdkConfig.Builder builder;
        try {
            builder = loadFromAssets(context, configToken);
        } catch (SdkLoadException exception) {
            callback.onError(exception);
            return;
        }
        if (builder != null) {
            callback.onBuilderLoaded(builder);
            return;
        }

        try {
            builder = loadFromFiles(context, configToken);
        } catch (SdkLoadException exception) {
            callback.onError(exception);
            return;
        }
        if (builder != null) {
            callback.onBuilderLoaded(builder);
            return;
        }

        // Reached only when neither the assets nor either file location gave readable text.
        callback.onNoConfig();
    }

    private static SdkConfig.Builder loadFromAssets(Context context, ConfigToken configToken) throws SdkLoadException {
        if (FileReader.existsInAssets(context, configToken.getConfig())) {
            String configData = FileReader.asString(context.getAssets(), configToken.getConfig());
            verifyChecksum(configToken, configData);
            SdkConfig.Builder builder = SdkConfig.fromAssets(context, configToken.getConfig());
            if (builder == null) {
                throw new SdkLoadException(-301, 2, "malformed config json");
            }
            return builder;
        }
        return null;
    }

    private static SdkConfig.Builder loadFromFiles(Context context, ConfigToken configToken) throws SdkLoadException {
        String configData = null;
        // The file cache is tried first. Any read failure is swallowed so that the files directory
        // is tried next.
        File f = FileServices.getFileCache().getFileByName(configToken.getConfig());
        try {
            configData = FileReader.asString(f);
        } catch (Exception ignore) {
        }
        if (configData == null) {
            File file = null;
            try {
                file = new File(context.getFilesDir() + File.separator + configToken.getConfig());
            } catch (Exception ignore) {
            }
            if (file != null) {
                try {
                    configData = FileReader.asString(file);
                } catch (Exception ignore) {
                }
                // f moves to the files-directory path whenever that path could be built, so
                // fromFile below parses the same file whose text was checksummed.
                f = file;
            }
        }
        if (configData != null) {
            verifyChecksum(configToken, configData);
            SdkConfig.Builder builder = SdkConfig.fromFile(f, configToken.getConfig());
            if (builder == null) {
                // The middle argument tells an asset parse failure (2) apart from a file parse
                // failure (3).
                throw new SdkLoadException(-301, 3, "malformed config json");
            }
            return builder;
        }
        return null;
    }

    private static void verifyChecksum(ConfigToken configToken, String configData) throws SdkLoadException {
        boolean matched = ConfigToken.verify(configToken, configData);
        // verify runs on every load, but only a token that carries a checksum can reject the data.
        // An empty checksum accepts any text.
        if (configToken.hasChecksum() && !matched) {
            throw new SdkLoadException(-300, 1, "bad config");
        }
    }
}
