package com.fenrelio.sdk.location;

/**
 * Marks the listeners the SDK wraps itself (see {@link ListenerAdapters}). While the API key is
 * guarded, only these may register for location updates.
 */
interface AuthorizedLocationListener extends LocationListener {
}
