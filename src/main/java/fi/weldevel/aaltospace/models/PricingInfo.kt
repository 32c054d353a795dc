/*
 * Describes one price tier: an hourly price and an optional daily cap in cents, the ISO weekday
 * numbers it covers, and a VAT percentage. build reads a tier from JSON, appliesForDate picks the
 * tier for a day, priceFor turns a booking length into cents scaled by the identity's multiplier,
 * and VATPriceFor adds VAT on top; writeToParcel and Creator must keep the same field order.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import fi.weldevel.aaltospace.utils.toEuroRepresentation
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

data class PricingInfo(
    val _hourlyPriceCents: BigDecimal,
    private val _dailyPriceCents: BigDecimal?,
    val _forWeekdays: List<String>,
    private val _vat: BigDecimal
) : Parcelable {

    companion object {

        fun build(arr: JsonObject): PricingInfo {
            val hourlyPriceCents = arr.get("hourly_price").asBigDecimal
            // A missing or JSON-null daily_price gives a tier with no daily cap.
            val dailyPriceCents = arr.get("daily_price")?.takeUnless { it.isJsonNull }?.asBigDecimal
            val weekdays = arr.get("days_iso8601").asJsonArray.map { it.asString }
            // VAT defaults to 24 percent when alvpros is absent, while hourly_price and
            // days_iso8601 have no default and must be present.
            val vat = if (arr.has("alvpros")) {
                arr.get("alvpros").asString
            } else {
                "24"
            }
            return PricingInfo(hourlyPriceCents, dailyPriceCents, weekdays, BigDecimal(vat))
        }

        fun placeholder() = listOf(
            PricingInfo(
                BigDecimal.valueOf(3000),
                BigDecimal.valueOf(16000),
                listOf("1", "2", "3", "4", "5"),
                BigDecimal.valueOf(24)
            ),
            PricingInfo(
                BigDecimal.valueOf(1500),
                BigDecimal.valueOf(8000),
                listOf("6", "7"),
                BigDecimal.valueOf(24)
            )
        )

        @JvmField
        val CREATOR: Parcelable.Creator<PricingInfo> = Creator()
    }

    class Creator : Parcelable.Creator<PricingInfo> {

        /**
         * Reads the fields in the order writeToParcel writes them: hourly, daily, weekdays, VAT.
         */
        override fun createFromParcel(parcel: Parcel) = PricingInfo(
            parcel.readSerializable() as BigDecimal,
            parcel.readSerializable() as BigDecimal?,
            parcel.createStringArrayList()!!,
            parcel.readSerializable() as BigDecimal
        )

        override fun newArray(size: Int): Array<PricingInfo?> = arrayOfNulls(size)
    }

    // Price of the minutes left over after the whole hours
    private val minutesOver: (BigDecimal) -> BigDecimal = {
        when {
            // As calculatePrice passes it, the leftover is 0 to 59 minutes: up to 30 adds half an
            // hour, more adds a full hour.
            it == BigDecimal.ZERO -> BigDecimal.ZERO
            it <= BigDecimal.valueOf(30) -> halfHourPriceCents
            it <= BigDecimal.valueOf(60) -> _hourlyPriceCents
            else -> _hourlyPriceCents
        }
    }

    fun appliesForDate(dateTime: DateTime): Boolean {
        // Joda's "e" pattern gives the ISO day number, 1 for Monday to 7 for Sunday, matched as a
        // string against _forWeekdays.
        val dayOfWeek = dateTime.toString("e")
        return _forWeekdays.contains(dayOfWeek)
    }

    fun hourlyPrice(identity: Identity): String {
        return (_hourlyPriceCents * identity.pricingMultiplier).toEuroRepresentation()
    }

    fun dailyPrice(identity: Identity): String? {
        return (_dailyPriceCents?.times(identity.pricingMultiplier))?.toEuroRepresentation()
    }

    fun getHourlyPrice(): String = _hourlyPriceCents.toEuroRepresentation()

    fun getDailyPrice(): String?     {
        return if(_dailyPriceCents != null) {
            _dailyPriceCents.toEuroRepresentation()
        } else {
                null
        }
    }

    fun getVat(): String = _vat.toString() + "%"

    private val halfHourPriceCents: BigDecimal get() = _hourlyPriceCents / BigDecimal.valueOf(2)

    private fun calculatePrice(minutes: Int,
                               identity: Identity,
                               hourlyPrice: BigDecimal,
                               dailyPrice: BigDecimal?): BigDecimal {
        // Splits the length into whole hours and leftover minutes: 130 minutes gives 2 hours and
        // 10 over, priced as 2 × 3000 plus 1500 = 7500 at 3000 per hour.
        val hoursOver = BigDecimal.valueOf(TimeUnit.MINUTES.toHours(minutes.toLong()))
        val over =
            BigDecimal.valueOf(minutes.toLong()) - (hoursOver * BigDecimal(60))
        val price = when {
            // Anything up to 30 minutes, zero included, costs half an hour; 31 to 60 costs one
            // hour.
            minutes <= 30 -> {
                (hourlyPrice / BigDecimal.valueOf(2))
            }
            minutes > 60 -> {
                (hourlyPrice * hoursOver) + minutesOver(over)
            }
            else -> hourlyPrice
        }
        // The daily price caps the total before the identity multiplier is applied; with no daily
        // price the price stays as it is.
        return price
            .min(dailyPrice ?: price)
            .times(identity.pricingMultiplier)
    }

    fun priceFor(minutes: Int, identity: Identity): BigDecimal = calculatePrice(minutes, identity, _hourlyPriceCents, _dailyPriceCents)

    fun VATPriceFor(minutes: Int, identity: Identity): BigDecimal {
        val price = priceFor(minutes, identity)
        // VAT is a percentage of the scaled price: 6000 at 24 gives 60 × 24 = 1440, so 7440 in
        // total.
        val VAT = price.divide(BigDecimal.valueOf(100)) * _vat
        return price + VAT
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeSerializable(_hourlyPriceCents)
        writeSerializable(_dailyPriceCents)
        writeStringList(_forWeekdays)
        writeSerializable(_vat)
    }
}
