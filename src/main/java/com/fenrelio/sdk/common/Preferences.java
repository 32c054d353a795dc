package com.fenrelio.sdk.common;

/**
 * User preferences provider.
 */
public interface Preferences {
    /**
     * Get user set preferred language code.
     *
     * @return application language code in ISO 639-1 format or null if not set.
     */
    @SuppressWarnings("unused")
    String getLanguage();
}
