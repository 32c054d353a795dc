package com.fenrelio.sdk.live;

/**
 * Every method defaults to a no-op, so callers override only what they need.
 */
public interface LoginCallback {

    /**
     * Called when the login has been completed successfully.
     */
    default void onLogin() {
    }

    /**
     * Called when the log out has been completed.
     */
    default void onLogout() {
    }

    /**
     * Called when there was an error e.g. in logging in
     * the account.
     *
     * @param reason The reason why something went wrong.
     */
    default void onError(String reason) {
    }
}
