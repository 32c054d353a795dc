package fi.weldevel.aaltospace.login

/**
 * File-private key names; code in other files cannot reference them.
 */
private const val EXTRA_AUTH_STATE = "authState"
private const val EXTRA_AUTH_SERVICE_DISCOVERY = "authServiceDiscovery"
