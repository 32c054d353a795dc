package fi.oblenex.service;

import database.DeviceEntry;
import database.DeviceGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Immutable record of a Oblenex access schedule.
 */
public class OblenexSchedule {
    public static final String TAG = "OblenexSchedule";

    /**
     * Shared by all instances. It parses to midnight in the default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private List<Rule> rules = null;
    private List<ExceptionDay> exceptionDays = null;

    /**
     * This constructor initializes a new schedule with provided one-time access rules and regular access rules.
     * @param rules Regular access rules given as a list of DeviceGroups. Can be null.
     * @param exceptionDays One-time access rules given as a list of DeviceEntries. Can be null.
     */
    protected OblenexSchedule(List<DeviceGroup> rules, List<DeviceEntry> exceptionDays) {
        // Null or empty input leaves the list null, not empty, so the getters return null when
        // there are no entries.
        if (rules != null && rules.size() > 0) {
            this.rules = new LinkedList<>();
            for (DeviceGroup g : rules) {
                this.rules.add(new Rule(g));
            }
            // Wrapped read-only so callers of getRules cannot change the schedule.
            this.rules = Collections.unmodifiableList(this.rules);
        }

        if (exceptionDays != null && exceptionDays.size() > 0) {
            this.exceptionDays = new LinkedList<>();
            for (DeviceEntry e : exceptionDays) {
                this.exceptionDays.add(new ExceptionDay(e));
            }
            this.exceptionDays = Collections.unmodifiableList(this.exceptionDays);
        }
    }

    /**
     * Compares calendar dates in the default time zone by truncating both to midnight. For
     * example, 09:00 and 23:59 on the same date compare equal.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        Calendar c = Calendar.getInstance();
        c.setTime(date1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        date1 = new Date(c.getTimeInMillis());
        c.setTime(date2);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        date2 = new Date(c.getTimeInMillis());
        return date1.equals(date2);
    }

    /**
     * Converts "HH:mm" to minutes past midnight, e.g. "08:30" gives 8*60+30 = 510. Null or the
     * literal "null" gives -1. Input without ':' throws ArrayIndexOutOfBoundsException, and parts
     * after the second are ignored.
     */
    private static int parseTime(String time) {
        if (time == null || "null".equals(time)) return -1;
        String[] tmp = time.split(":");
        return (Integer.parseInt(tmp[0], 10) * 60) + Integer.parseInt(tmp[1], 10);
    }

    private static int parseWeekday(String day) {
        // 1: SUNDAY - 7: SATURDAY
        switch (day) {
            case "SUNDAY": return Calendar.SUNDAY;
            case "MONDAY": return Calendar.MONDAY;
            case "TUESDAY": return Calendar.TUESDAY;
            case "WEDNESDAY": return Calendar.WEDNESDAY;
            case "THURSDAY": return Calendar.THURSDAY;
            case "FRIDAY": return Calendar.FRIDAY;
            case "SATURDAY": return Calendar.SATURDAY;
            default: throw new IllegalArgumentException("Bad weekday: " + day);
        }
    }

    /**
     * Get the list of one-time access rules from this schedule.
     * @return List of one-time access rules
     */
    public List<ExceptionDay> getExceptionDays() {
        return exceptionDays;
    }

    /**
     * Get the list of regular access rules from this schedule.
     * @return List of regular access rules
     */
    public List<Rule> getRules() {
        return rules;
    }

    /**
     * Checks if access is allowed on a given date and time according to this schedule.
     * @param ts Date object with the date and time of the check
     * @return True if access is allowed, otherwise false.
     */
    public boolean hasAccess(Date ts) {
        // Uses the default time zone. Seconds are dropped, so 08:30:59 counts as minute 510.
        Calendar c = Calendar.getInstance();
        c.setTime(ts);
        // 1: SUNDAY - 7: SATURDAY
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        // Time as a minute of a day
        int time = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

        // Exception days take precedence. A whole-day exception denies access and a matching
        // window grants it. A same-date exception outside its window also denies, even if a weekly
        // rule would allow access.
        if (exceptionDays != null) {
            boolean hasException = false;
            for (ExceptionDay e : exceptionDays) {
                if (isSameDay(ts, e.getExceptionDate())) {
                    if (e.getStartingTime() == -1) {
                        // Exception for whole day
                        return false;
                    }
                    // The start minute is inclusive and the end is exclusive, as for weekly
                    // rules.
                    if (e.getStartingTime() <= time && e.getEndingTime() > time) {
                        return true;
                    }
                    hasException = true;
                }
            }
            if (hasException) return false;
        }

        if (rules != null) {
            for (Rule r : rules) {
                // The weekday range is inclusive and does not wrap. SUNDAY is 1 and SATURDAY is 7,
                // so FRIDAY..MONDAY (6..2) matches no day.
                if (r.getStartingWeekday() <= weekday && r.getEndingWeekday() >= weekday) {
                    // The start minute is inclusive and the end is exclusive. An end of -1 from a
                    // missing time never matches.
                    if (r.getStartingTime() <= time && r.getEndingTime() > time) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Expects "yyyy-MM-dd". A parse failure becomes IllegalArgumentException, which aborts the
     * whole schedule constructor.
     */
    private static Date parseExceptionDate(String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad exception day: " + e.getMessage());
        }
    }

    public final static class Rule {
        private int id;
        private String name;

        private int startingTime;
        private int endingTime;

        private int startingWeekday;
        private int endingWeekday;

        private Rule(DeviceGroup r) {
            this.id = r.getIndex();
            this.name = r.getTitle();
            this.startingWeekday = parseWeekday(r.getSubtitle());
            this.endingWeekday = parseWeekday(r.getNote());
            this.startingTime = parseTime(r.getFooter());
            this.endingTime = parseTime(r.getSummary());
        }

        public int getEndingTime() {
            return endingTime;
        }

        public int getEndingWeekday() {
            return endingWeekday;
        }

        public String getName() {
            return name;
        }

        public int getStartingTime() {
            return startingTime;
        }

        public int getStartingWeekday() {
            return startingWeekday;
        }
    }

    public final static class ExceptionDay {
        private int id;

        private int type;
        private String name;
        private Date exceptionDate;
        private int startingTime;
        private int endingTime;

        private ExceptionDay(DeviceEntry d) {
            this.id = d.getSlot();
            this.type = d.getStatus();
            this.name = d.getKeyName();
            this.exceptionDate = parseExceptionDate(d.getLabel());
            this.startingTime = parseTime(d.getKeyValue());
            this.endingTime = parseTime(d.getKeyData());
        }

        public int getEndingTime() {
            return endingTime;
        }

        public Date getExceptionDate() {
            // Returns a copy so callers cannot alter the stored date.
            return (Date)exceptionDate.clone();
        }

        public String getName() {
            return name;
        }

        public int getStartingTime() {
            return startingTime;
        }
    }
}
