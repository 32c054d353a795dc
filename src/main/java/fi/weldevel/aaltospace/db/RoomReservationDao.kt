/*
 * Room data access for the room_reservations table, with queries for all reservations or a single
 * one, inserts that replace rows on conflict, and deletes by entity, by reservationId or of every
 * row. overrideReservations runs deleteAll and then insertReservations inside one transaction, so
 * the stored set is replaced as a whole.
 */
package fi.weldevel.aaltospace.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class RoomReservationDao {
    @Query("SELECT * FROM room_reservations ORDER BY starts")
    abstract fun getAllReservations(): List<RoomReservation>

    @Query("SELECT * FROM room_reservations WHERE spaceId = :spaceId ORDER BY starts LIMIT 1")
    abstract fun findReservationBySpaceId(spaceId: String): RoomReservation

    @Query("SELECT * FROM room_reservations WHERE reservationId = :reservationId LIMIT 1")
    abstract fun findReservationById(reservationId: Int): RoomReservation

    /**
     * Ends are stored as epoch milliseconds, so the SQLite seconds value for now is multiplied by
     * 1000, and the query returns the earliest adHoc reservation that has not ended.
     */
    @Query("SELECT * FROM room_reservations WHERE adHoc=1 AND ends >= CAST(strftime('%s', 'now') AS INTEGER) * 1000 ORDER BY starts LIMIT 1")
    abstract fun getNextPrereservation(): RoomReservation

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertReservation(reservation: RoomReservation)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertReservations(reservations: List<RoomReservation>)

    @Delete abstract fun deleteReservation(reservation: RoomReservation)

    @Delete abstract fun deleteReservations(reservation: List<RoomReservation>)

    @Query("DELETE FROM room_reservations WHERE reservationId = :reservationId") abstract fun deleteReservation(reservationId: Int)

    @Query("DELETE FROM room_reservations") abstract fun deleteAll()

    @Transaction open fun overrideReservations(reservations: List<RoomReservation>) {
        deleteAll()
        insertReservations(reservations)
    }
}
