/*
 * Wraps a value so that get returns it on the first call and null on every later call.
 */
package fi.weldevel.aaltospace.utils

class ConsumableValue<T> (private val value: T) {
    var isConsumed = false

    fun get(): T? {
        return when {
            isConsumed -> null
            else -> {
                isConsumed = true
                value
            }
        }
    }
}
