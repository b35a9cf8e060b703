/*
 * Maps a date to the name and red flag of a Swedish holiday or eve, or to nothing. Fixed-date days
 * are checked first, then days offset from the computed Easter Sunday, then the Saturday-based
 * midsummer and All Saints days; red() combines that result with Sundays.
 */
package app.kalender;

import java.time.DayOfWeek;
import java.time.LocalDate;

/** Swedish public holidays and eves, by date. Pure computation, no data file. */
final class Holidays {

    private Holidays() {}

    /** Easter Sunday - the anonymous (Meeus) Gregorian algorithm. */
    static LocalDate easter(int y) {
        int a = y % 19;
        int b = y / 100, c = y % 100;
        int d = b / 4, e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(y, month, day);
    }

    /** The first Saturday on or after (m, d). */
    private static LocalDate saturdayFrom(int y, int m, int d) {
        LocalDate date = LocalDate.of(y, m, d);
        while (date.getDayOfWeek() != DayOfWeek.SATURDAY) date = date.plusDays(1);
        return date;
    }

    /** name resource and redness, or null for an ordinary day */
    static final class Day {
        final int nameRes;
        final boolean red;
        Day(int n, boolean r) { nameRes = n; red = r; }
    }

    /**
     * Checks run in order and the first match wins: when Easter falls on March 23, Ascension
     * (Easter + 39) lands on May 1 and is reported as May Day.
     */
    static Day of(LocalDate d) {
        int y = d.getYear(), m = d.getMonthValue(), day = d.getDayOfMonth();
        if (m == 1 && day == 1) return new Day(R.string.hol_new_year, true);
        if (m == 1 && day == 6) return new Day(R.string.hol_epiphany, true);
        if (m == 5 && day == 1) return new Day(R.string.hol_may_day, true);
        if (m == 6 && day == 6) return new Day(R.string.hol_national, true);
        // Eves such as this one are named but not red, so red() is true for them only when they
        // fall on a Sunday.
        if (m == 12 && day == 24) return new Day(R.string.hol_xmas_eve, false);
        if (m == 12 && day == 25) return new Day(R.string.hol_xmas, true);
        if (m == 12 && day == 26) return new Day(R.string.hol_boxing, true);
        if (m == 12 && day == 31) return new Day(R.string.hol_nye, false);
        LocalDate e = easter(y);
        if (d.equals(e.minusDays(2))) return new Day(R.string.hol_good_friday, true);
        if (d.equals(e)) return new Day(R.string.hol_easter, true);
        if (d.equals(e.plusDays(1))) return new Day(R.string.hol_easter_monday, true);
        if (d.equals(e.plusDays(39))) return new Day(R.string.hol_ascension, true);
        if (d.equals(e.plusDays(49))) return new Day(R.string.hol_pentecost, true);
        LocalDate ms = saturdayFrom(y, 6, 20);                 // Midsommardagen
        if (d.equals(ms)) return new Day(R.string.hol_midsummer, true);
        // Midsummer Eve is always the Friday before the Saturday midsummer day found above.
        if (d.equals(ms.minusDays(1))) return new Day(R.string.hol_midsummer_eve, false);
        if (d.equals(saturdayFrom(y, 10, 31)))                 // Alla helgons dag
            return new Day(R.string.hol_all_saints, true);
        return null;
    }

    /**
     * Every Sunday is red, holiday or not; on other days only a red holiday counts.
     */
    static boolean red(LocalDate d) {
        Day h = of(d);
        return (h != null && h.red) || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }
}
