/*
 * Defines a Throwable type, with no message or cause, that callers can throw or match on.
 */
package fi.weldevel.aaltospace.utils

class FailedToLoadFacilityError() : Throwable() {

}
