/*
 * Holds the shared settings of a storage query (context, API key, storage kind, name and two
 * dates) plus one mutable etag, and supplies a self-typed builder that subclasses extend. A
 * concrete builder fills fields through chained setters, then its build() passes itself to the
 * constructor, which copies every field across. Subclasses override getDataLocation, because the
 * base version always throws.
 */
package com.fenrelio.sdk.storage;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;

import java.util.Date;

public class BaseQuery {

    /**
     * Values for the storage kind; FileQuery.Builder selects STORAGE_FILEPATH in its constructor.
     */
    public static final String STORAGE_REQUEST = "request";
    public static final String STORAGE_BLOB = "blob";
    public static final String STORAGE_FILEPATH = "filepath";

    private final String storage;
    private final Context context;
    private final String apiKey;
    private final Date newerThanDate;
    private final Date expiryDate;
    private final String name;
    /**
     * The only field that can change after construction; FileLoader sets it through the
     * package-private setter before a refresh request.
     */
    private String etag = null;

    public String getApiKey() {
        return apiKey;
    }

    public Context getContext() {
        return context;
    }

    public String getDataLocation() {
        throw new UnsupportedOperationException("Base implementation is not supposed to be called.");
    }

    String getEtag() {
        return etag;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public Date getNewerThanDate() {
        return newerThanDate;
    }

    public String getStorage() {
        return storage;
    }

    void setEtag(String etag) {
        this.etag = etag;
    }



    /**
     * T is the concrete builder type, so each setter returns it through getThis() and a chain of
     * calls keeps subclass methods such as host() available.
     */
    public abstract static class Builder<T extends Builder<T>> {

        private final Context context;
        private String storage;
        private String apiKey = null;
        private Date newerThanDate = null;
        private Date expiryDate = null;
        private String name = null;

        /**
         * Keeps the application context rather than the one passed in, and pre-fills the API key
         * from the default SDK config and the expiry from the file cache, so both have values even
         * if their setters are never called.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
            this.apiKey = SdkConfig.getDefault().getApiKey();
            expiryDate = FileServices.getFileCache().getCacheExpiryFromNow();
        }

        public T apiKey(String apiKey) {
            this.apiKey = apiKey;
            return getThis();
        }

        public BaseQuery build() {
            return new BaseQuery(this);
        }

        @SuppressWarnings({"WeakerAccess", "unused"})
        @Deprecated
        public T expires(Date expiryDate) {
            this.expiryDate = expiryDate;
            return getThis();
        }

        public T name(String name) {
            this.name = name;
            return getThis();
        }

        @SuppressWarnings({"unused", "WeakerAccess"})
        @Deprecated
        public T newerThan(Date newerThanDate) {
            this.newerThanDate = newerThanDate;
            return getThis();
        }

        public T storage(String storage) {
            this.storage = storage;
            return getThis();
        }

        protected abstract T getThis();
    }



    public BaseQuery(Builder<?> builder) {
        this.apiKey = builder.apiKey;
        this.context = builder.context;
        this.storage = builder.storage;
        this.newerThanDate = builder.newerThanDate;
        this.expiryDate = builder.expiryDate;
        this.name = builder.name;
    }
}
