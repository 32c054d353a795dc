/*
 * A closed set of account kinds produced by Identity.type. The group-based kinds keep the raw
 * group string as their name.
 */
package fi.weldevel.aaltospace.models

sealed class IdentityType {
    object Visitor : IdentityType()
    object Staff : IdentityType()
    object Student: IdentityType()
    data class Company(val name: String) : IdentityType()
    data class Coworking(val name: String) : IdentityType()
    data class Other(val name: String) : IdentityType()
    object Unknown : IdentityType()
}
