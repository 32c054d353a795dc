/*
 * Combines two LiveData streams into one stream of pairs. The latest value from each source is
 * kept, and a pair is emitted only when both are non-null. A null from either source resets an
 * already emitted value to null.
 */
@file:JvmName("BuildingsViewModelKt")

package fi.weldevel.aaltospace.buildings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

fun <A, B> LiveData<A>.combineLatest(b: LiveData<B>): LiveData<Pair<A, B>> {
    val aState = this
    return MediatorLiveData<Pair<A, B>>().apply {
        var lastA: A? = null
        var lastB: B? = null

        fun update() {
            val a = lastA
            val b = lastB

            if (a != null && b != null) {
                value = a to b
            }
        }

        addSource(aState) {
            if (it == null && value != null) value = null
            lastA = it
            update()
        }
        addSource(b) {
            if (it == null && value != null) value = null
            lastB = it
            update()
        }
    }
}
