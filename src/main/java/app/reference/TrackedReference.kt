/*
 * Stores an object in a process-wide map keyed by an integer ID, so that only the ID has to be
 * parcelled or serialized. A TrackedReference rebuilt from a Parcel, or by Java serialization,
 * keeps the same ID and finds the same object through reference. The reference constructor
 * registers the object. weakenReference later swaps the map entry for a WeakReference, after which
 * reference may return null once the object is collected. Equality and hashCode use only the ID.
 */
package app.reference

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.lang.ref.WeakReference

class TrackedReference<ReferenceType> : Serializable, Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackedReference<*>> = Creator()

        /**
         * Values are either the tracked object itself or a WeakReference to it after
         * weakenReference.
         */
        val references : HashMap<Int, Any?> = HashMap()
    }

    var uniqueID: Int = -1

    /* Only used when actually having a reference */
    @Suppress("WeakerAccess")
    constructor(reference: ReferenceType) : this() {
        // The ID is the identity hash of this wrapper, not of the wrapped object.
        uniqueID = System.identityHashCode(this)
        // Wrapping another TrackedReference throws IllegalStateException.
        check(reference !is TrackedReference<*>)
        references[uniqueID] = reference
    }

    /* Used when only having a pseudo reference (for parcel read/write) */
    constructor(uniqueID: Int = -1) {
        this.uniqueID = uniqueID
    }

    val reference : ReferenceType? get() {
        // An ID of -1, or one absent from the map, gives null.
        val entry = references[uniqueID]
        @Suppress("UNCHECKED_CAST")
        return (if (entry is WeakReference<*>) entry.get() else entry) as ReferenceType?
    }

    fun weakenReference() {
        val reference = this.reference
        if(reference != null) {
            references[uniqueID] = WeakReference(reference)
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackedReference<*>) return false
        return uniqueID == other.uniqueID
    }

    override fun hashCode(): Int {
        return uniqueID
    }

    override fun toString(): String {
        return "TrackedReference(uniqueID=$uniqueID)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(uniqueID)
    }

    /* Only used when having a pesudo reference (e.g. class is of deserialized or similar) */
    class Creator : Parcelable.Creator<TrackedReference<*>> {
        override fun createFromParcel(parcel: Parcel): TrackedReference<*> {
            return TrackedReference<Any?>(parcel.readInt())
        }

        override fun newArray(size: Int): Array<TrackedReference<*>?> {
            return arrayOfNulls(size)
        }
    }
}
