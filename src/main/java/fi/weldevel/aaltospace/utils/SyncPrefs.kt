/*
 * Records in SharedPreferences the earliest local time at which a sync may run, and decides from
 * it whether a sync is allowed now. updateSync stores the next 05:30 after the current moment, and
 * getShouldSync compares the clock against that stored value. reset writes zero under a second key
 * and drops the stored time, so the next check allows a sync.
 */
package fi.weldevel.aaltospace.utils

import android.content.SharedPreferences
import org.joda.time.LocalDateTime
import timber.log.Timber

class SyncPrefs(private val prefs: SharedPreferences) {
    companion object {
        private const val PREFS_NEXT_POSSIBLE_SYNC = "oblenex.nextSync"
        private const val PREFS_LAST_SYNC = "oblenex.lastSync"
    }

    private val nextPossibleSync
        get() = prefs.getString(PREFS_NEXT_POSSIBLE_SYNC, null)?.let { LocalDateTime(it) }

    /**
     * Returns true when no time has been stored yet, so a first run or a run after reset always
     * syncs.
     */
    fun getShouldSync(): Boolean {
        val next = nextPossibleSync
        return if (next != null) {
            val res = LocalDateTime(next)

            val now = LocalDateTime.now()

            val isAfter = now.isAfter(res)

            Timber.d("Next sync can happen at $res. Can sync $isAfter")

            isAfter
        } else {
            true
        }
    }

    fun updateSync() {
        saveNextPossibleSyncTime()
    }

    private fun saveNextPossibleSyncTime() {
        prefs.edit()
            .putString(PREFS_NEXT_POSSIBLE_SYNC, getNextSyncTime().toString())
            .apply()
    }

    /**
     * Seconds and milliseconds are kept from now, so at 04:00 this gives today 05:30, while at
     * 05:30:10 or 14:00 it gives tomorrow 05:30.
     */
    private fun getNextSyncTime(): LocalDateTime {
        val now = LocalDateTime.now()

        var syncTime = now
            .withHourOfDay(5)
            .withMinuteOfHour(30)

        if (!now.isBefore(syncTime))
            syncTime = syncTime.plusDays(1)

        return syncTime
    }

   fun reset() {
       prefs.edit()
           .putLong(PREFS_LAST_SYNC, 0)
           .remove(PREFS_NEXT_POSSIBLE_SYNC)
           .apply()
   }
}
