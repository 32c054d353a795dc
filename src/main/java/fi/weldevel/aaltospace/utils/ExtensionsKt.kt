/*
 * Collects independent helpers for LiveData, Joda-Time DateTime, strings and BigDecimal, plus a
 * main-thread runner. The functions keep no shared state, and areRoughlySame relies on
 * DateTimeHelpers.isSameDay.
 */
@file:JvmName("ExtensionsKt")

package fi.weldevel.aaltospace.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Minutes

/**
 * Null emissions are skipped. The first non-null value goes to observer, and the wrapper then
 * unregisters itself, so later changes are not delivered.
 */
fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    observeForever(object: Observer<T> {
        override fun onChanged(result: T?) {
            if(result != null) {
                observer.onChanged(result)
                removeObserver(this)
            }
        }
    })
}

fun DateTime.withZeroSeconds(): DateTime = withSecondOfMinute(0).withMillisOfSecond(0)

/**
 * Seconds are dropped before the minute is checked, so 10:15:40 gives 10:15, 10:07 gives 10:15,
 * 10:00 also gives 10:15, and 10:52 gives 11:00.
 */
fun DateTime.roundUpToQuarterHour(): DateTime {
    val dt = withSecondOfMinute(0).withMillisOfSecond(0)
    var minute = getMinuteOfHour()
    return when {
        minute <= 15 -> {
            dt.withMinuteOfHour(15)
        }
        minute <= 30 -> {
            dt.withMinuteOfHour(30)
        }
        minute <= 45 -> {
            dt.withMinuteOfHour(45)
        }
        else -> {
            // plusHours carries over midnight, so 23:50 becomes 00:00 on the next day.
            dt.plusHours(1).withMinuteOfHour(0)
        }

    }
}

/**
 * Same as roundUpToQuarterHour except that an exact hour stays put: 10:00:30 gives 10:00, while
 * 10:01 gives 10:15.
 */
fun DateTime.roundToQuarterHour(): DateTime {
    var dt = withSecondOfMinute(0).withMillisOfSecond(0)
    var minute = getMinuteOfHour()
    return when {
        minute == 0 -> dt
        minute <= 15 -> {
            dt.withMinuteOfHour(15)
        }
        minute <= 30 -> {
            dt.withMinuteOfHour(30)
        }
        minute <= 45 -> {
            dt.withMinuteOfHour(45)
        }
        else -> {
            dt.plusHours(1).withMinuteOfHour(0)
        }

    }
}

/**
 * Minutes counts only whole minutes, so a gap of 14 min 59 s counts as 14 and passes, while 15
 * minutes in either direction fails.
 */
fun DateTime.isRoughlyNow(): Boolean {
    val minutes = Minutes.minutesBetween(this, DateTime.now())
    return minutes.minutes in -14..14
}

/**
 * Needs the same day first, then the same 14-minute window as isRoughlyNow.
 */
fun DateTime.areRoughlySame(time1: DateTime): Boolean {
    if(!DateTimeHelpers.isSameDay(this, time1)) {
        return false
    }
    val minutes = Minutes.minutesBetween(this, time1)
    return minutes.minutes in -14..14
}

/**
 * When both instants are equal, max and min return time2.
 */
fun max(time1: DateTime, time2: DateTime): DateTime = if (time1.isAfter(time2)) time1 else time2
fun min(time1: DateTime, time2: DateTime): DateTime = if (time1.isBefore(time2)) time1 else time2
@JvmName("maxWith") fun DateTime.max(other: DateTime): DateTime = max(this, other)
@JvmName("minWith") fun DateTime.min(other: DateTime): DateTime = min(this, other)

/**
 * Always queues fn on the main looper, even when already on the main thread, so it runs after the
 * current message is done.
 */
fun uiThread(fn: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        fn()
    }
}

/**
 * Changes only the first character, and only if it is lowercase, using the default locale's
 * titlecase. An empty string is returned as is.
 */
fun String.justCapitalize(): String {
    return if (length > 0) {
        buildString {
            val first = this@justCapitalize.get(0)
            append(if (first.isLowerCase()) first.titlecase(Locale.getDefault()) else first.toString())
            append(this@justCapitalize.substring(1))
        }
    } else this
}

fun BigDecimal.toEuroRepresentation(): String {
    this.setScale(Currency.getInstance("EUR").defaultFractionDigits , RoundingMode.HALF_EVEN)
    return  NumberFormat.getCurrencyInstance(Locale("fi", "FI")).format(this);
}
