/*
 * A result with two cases: Ok, or Failed with a nullable exception.
 */
package fi.weldevel.aaltospace.oblenex

sealed class SettingsResult {
    object Ok: SettingsResult()

    data class Failed(val exception: Exception?): SettingsResult()
}
