/*
 * Room database holding only the reservation table, with DateTime columns converted through
 * DateTimeConverter, plus a helper that removes reservations whose end has passed.
 */
package fi.weldevel.aaltospace.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [RoomReservation::class], version = 15)
@TypeConverters(DateTimeConverter::class)
abstract class RoomReservationDatabase : RoomDatabase() {
    abstract fun roomReservationDao(): RoomReservationDao

    fun purgeGoneReservations() {
        // Loads every row and filters it in memory with isGone, then calls delete only when
        // something matched.
        val gones = roomReservationDao().getAllReservations().filter { it.isGone() }
        if (gones.isNotEmpty())
            roomReservationDao().deleteReservations(gones)
    }
}
