/*
 * Describes one file to fetch: its remote location (scheme, host, port, path, query parameters)
 * and the local File that receives it. The builder presets filepath storage, the https scheme, an
 * empty path and no port. FileLoader reads these parts to build the request URL and to find the
 * local copy.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;
import android.util.Pair;

import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.HttpUrl;

class FileQuery extends BaseQuery implements Specification {

    private final File file;
    private final String host;
    private final String path;
    private final int port;
    private final String scheme;
    private final ArrayList<Pair<String, String>> queryParams;


    public File getFile() {
        return file;
    }

    public String getHost() {
        return host;
    }

    /**
     * Splits on the platform separator, which is "/" on Android. For example "img/a.png" gives
     * [img, a.png], "/img" gives ["", img], and the default "" gives [""].
     */
    public ArrayList<String> getPathSegments() {
        final String[] split = path.split(File.separator);
        return new ArrayList<>(Arrays.asList(split));
    }

    public int getPort() {
        return port;
    }

    public ArrayList<Pair<String, String>> getQueryParams() {
        return queryParams;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Leaves out the port and query parameters and skips empty segments, so it can differ from the
     * URL FileLoader builds for the same query.
     */
    public String getUrl() {
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(scheme);
        builder.host(host);
        for (String pathSegment : getPathSegments()) {
            if (!pathSegment.isEmpty()) {
                builder.addPathSegment(pathSegment);
            }
        }

        return builder.build().toString();
    }

    @Override
    public String getDataLocation() {
        // Overrides the base version, which throws, with the destination file's path.
        return file.getPath();
    }

    public FileQuery(Builder builder) {
        super(builder);
        this.file = builder.file;
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.path = builder.path;
        this.port = builder.port;
        // Shares the builder's list rather than copying it, so parameters added to the same
        // builder after build() also appear here.
        this.queryParams = builder.queryParams;
    }

    @Override
    public String toString() {
        // The name is included only when one was set.
        if (getName() != null) {
            return Utils.toString(this,
                    "name=" + getName(),
                    "file=" + Utils.toShortPath(file)
            );

        }
        else {
            return Utils.toString(this,
                    "file=" + Utils.toShortPath(file)
            );
        }
    }

    public static class Builder extends BaseQuery.Builder<Builder> {

        private File file;
        private String scheme = "https";
        private String host;
        private String path = "";
        /**
         * 0 means no port is set; FileLoader only applies a positive port.
         */
        private int port = 0;
        private ArrayList<Pair<String, String>> queryParams = new ArrayList<>();

        public Builder(Context context) {
            super(context);
            storage(STORAGE_FILEPATH);
        }

        public Builder host(String host) {
            this.host = host;
            return getThis();
        }

        public Builder path(String path) {
            this.path = path;
            return getThis();
        }

        public Builder port(int port) {
            this.port = port;
            return getThis();
        }

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return getThis();
        }

        public Builder toFile(File destination) {
            this.file = destination;
            return getThis();
        }

        public Builder withQueryParameter(String key, String value) {
            queryParams.add(new Pair<>(key, value));
            return getThis();
        }

        @Override
        public FileQuery build() {
            return new FileQuery(this);
        }

        @Override
        protected Builder getThis() {
            return this;
        }
    }
}
