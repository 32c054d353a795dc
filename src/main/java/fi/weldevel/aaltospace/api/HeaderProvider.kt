package fi.weldevel.aaltospace.api

import fi.weldevel.aaltospace.utils.SessionStore

/**
 * Real implementation of header provider requires session store for identity id and auth token.
 */
class HeaderProvider(private val store: SessionStore) {

    /**
     * Each getter builds a fresh map, so later token or identity changes in the store are picked
     * up.
     */
    val authenticated: Map<String, String>
        get() = mapOf("Authorization" to this.store.tokenHeaderValue)

    val identity: Map<String, String>
        get() = this.authenticated + mapOf("Identity-id" to this.store.identityId)

    /**
     * Same as identity, but with the given id in Identity-id.
     */
    fun otherIdentity(id: String): Map<String, String> {
        return this.authenticated + mapOf("Identity-id" to id)
    }

    val selectedIdentity: String
        get() = this.store.identityId
}
