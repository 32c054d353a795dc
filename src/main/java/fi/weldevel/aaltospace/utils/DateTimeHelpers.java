/*
 * Date and time helpers built on Joda-Time and SimpleDateFormat. They offer pattern constants and
 * shared formatters, checks for whether two times fall on the same day, the next day or within a
 * quarter hour, and rounding of a time up to a quarter-hour mark. Day checks format both times
 * with the ISO date formatter, so they compare calendar dates in the default time zone.
 */
package fi.weldevel.aaltospace.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelpers {

    private static final String TAG = DateTimeHelpers.class.getName();

    public static final String DATE_FORMAT = "dd.MM.yyyy";
    public static final String TIME_FORMAT = "HH:mm";
    public static final String TIME_DATE_FORMAT = "dd.MM. HH:mm";
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";
    public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_WITH_DAY = "EEE, dd.MM.";
    public static final String DATE_FORMAT_WITH_DAY_AND_YEAR = "EEE, dd.MM. yyyy";
    public static final String DATE_TIME_FORMAT_WITH_YEAR = "HH:mm dd.MM.yyyy";

    /**
     * This yyyy-MM-dd formatter is used by every isSameDay overload to reduce each time to its
     * calendar date.
     */
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat(ISO_DATE_FORMAT);
    public static DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT);
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(TIME_FORMAT);
    public static final SimpleDateFormat DAY_AND_YEAR_FORMATTER = new SimpleDateFormat(DATE_FORMAT_WITH_DAY_AND_YEAR);

    /**
     * Returns whether the given time is on the same day as now and
     * less than 15 minutes away from it.
     */
    public static boolean isRoughlyNow(DateTime requestedDateTime) {
        DateTime now = DateTime.now();
        return areRoughlySame(now, requestedDateTime);
    }

    public static boolean areRoughlySame(DateTime known, DateTime requested) {
        // Same day and less than 15 minutes apart

        boolean sameDay = isSameDay(known, requested);

        if (sameDay == false) {
            return false;
        }

        // minutesBetween counts whole minutes, truncating toward zero, so 14 min 59 s apart gives
        // 14 and passes, while exactly 15 fails; the open bounds on both sides make the order of
        // the arguments irrelevant.
        Minutes minuteDifference = Minutes.minutesBetween(known, requested);

        if ((minuteDifference.getMinutes() > -15) && (minuteDifference.getMinutes() < 15)) {
            return true;
        }

        return false;
    }

    /**
     * For example, 23:59 and 00:01 on the next day format to different dates and give false, even
     * though they are two minutes apart.
     */
    public static boolean isSameDay(Date known, Date requested) {


        String knownDate = FORMAT.format(known);
        String reDate = FORMAT.format(requested);

        if (knownDate.equals(reDate) == true) {
            return true;
        }

        return false;
    }

    public static boolean isSameDay(DateTime known, DateTime requested) {
        return isSameDay(known.toDate(), requested.toDate());
    }

    public static boolean isSameDay(Date known, DateTime requested)  {
        return isSameDay(known, requested.toDate());
    }

    public static boolean isNextDay(DateTime requested) {
        // Compares against the calendar date of this moment plus one day, so any time on
        // tomorrow's date counts, whether 00:00 or 23:59.
        DateTime oneDayFromNow = DateTime.now().plusDays(1);
        return isSameDay(requested.toDate(), oneDayFromNow.toDate());
    }

    /**
     * Seconds and milliseconds are cleared first. Minutes 0 to 15 become 15, 16 to 30 become 30,
     * 31 to 45 become 45, and 46 to 59 move to the next full hour. For example, 10:00:20 gives
     * 10:15:00 and 10:46 gives 11:00. An exact quarter such as 10:30 stays put, but a full hour
     * still moves on by 15 minutes.
     */
    public static DateTime roundUpToQuarterHour(DateTime time) {
        DateTime newTime = time.withSecondOfMinute(0).withMillisOfSecond(0);

        int minute = time.getMinuteOfHour();

        if (minute <= 15) {
            return newTime.withMinuteOfHour(15);
        } else if (minute <= 30) {
            return newTime.withMinuteOfHour(30);
        } else if (minute <= 45) {
            return newTime.withMinuteOfHour(45);
        }

        // Else return the next hour if minute is > 45
        return newTime.plusHours(1).withMinuteOfHour(0);
    }

}
