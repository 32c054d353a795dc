/*
 * Outcomes of a resource connection attempt, returned as values; Denied and Error also keep the
 * SDK's integer code, and every variant may hold a null resource.
 */
package fi.weldevel.aaltospace.oblenex

import fi.oblenex.service.OblenexResource

sealed class OblenexResourceState {
    data class AccessGranted(val res: OblenexResource?) : OblenexResourceState()
    data class NotFound(val res: OblenexResource?) : OblenexResourceState()
    data class Denied(val res: OblenexResource?, val code: Int) : OblenexResourceState()
    data class Error(val res: OblenexResource?, val code: Int) : OblenexResourceState()
}
