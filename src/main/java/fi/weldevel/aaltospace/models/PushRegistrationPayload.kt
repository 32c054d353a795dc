/*
 * Holds a single Device under the field name device.
 */
package fi.weldevel.aaltospace.models

data class PushRegistrationPayload(
    val device: Device
)
