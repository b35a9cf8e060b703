package app.kalender;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.MonthDay;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the date and time written in a notice's text (Swedish, English, Russian). */
final class NoticeParse {
    private NoticeParse() {}

    /** The first date and time found; either may be null. */
    static final class Found {
        LocalDate date;
        LocalTime time;
        boolean any() { return date != null || time != null; }
    }

    // ISO y-m-d | d/m[/y] | d.m.y | d month [y] | month d[, y]
    private static final Pattern DATE = Pattern.compile("(?<![\\p{L}\\d])(?:"
            + "(\\d{4})-(\\d{1,2})-(\\d{1,2})"
            + "|(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}))?"
            + "|(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})"
            + "|(\\d{1,2})\\.?\\s+(\\p{L}+)(?!\\p{L})\\.?(?:\\s+(\\d{4}))?"
            + "|(\\p{L}+)\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(\\d{4}))?"
            + ")(?!\\d)");
    // 19:00, 19.00, kl 19, kl. 19.30; a bare number is no time
    private static final Pattern TIME = Pattern.compile(
            "(?:(?<!\\p{L})(kl)\\.?\\s*|(?<![\\d.:/]))(\\d{1,2})(?:[:.](\\d{2}))?(?!\\d|[.:/]\\d)",
            Pattern.CASE_INSENSITIVE);

    // month names, full and inflected; a short form is any start of three letters or more
    private static final String[] MONTHS = {
            "januari january январь января", "februari february февраль февраля",
            "mars march март марта", "april апрель апреля", "maj may май мая",
            "juni june июнь июня", "juli july июль июля", "augusti august август августа",
            "september сентябрь сентября", "oktober october октябрь октября",
            "november ноябрь ноября", "december декабрь декабря" };

    /** The first real date and the first real time in text; a date without a year is the next one from today. */
    static Found parse(String text, LocalDate today) {
        Found f = new Found();
        Matcher m = DATE.matcher(text);
        for (int from = 0; f.date == null && m.find(from); from = m.start() + 1) {
            int g = m.group(1) != null ? 1 : m.group(4) != null ? 4 : m.group(7) != null ? 7 : 0;
            if (g == 1) f.date = date(today, m.group(1), m.group(2), m.group(3));
            else if (g > 0) f.date = date(today, m.group(g + 2), m.group(g + 1), m.group(g));
            else if (m.group(10) != null) f.date = date(today, m.group(12), month(m.group(11)), m.group(10));
            else f.date = date(today, m.group(15), month(m.group(13)), m.group(14));
        }
        m = TIME.matcher(text);
        for (int from = 0; f.time == null && m.find(from); from = m.start() + 1) {
            if (m.group(1) == null && m.group(3) == null) continue;
            try {
                f.time = LocalTime.of(Integer.parseInt(m.group(2)),
                        m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
            } catch (DateTimeException ignored) { }
        }
        return f;
    }

    /** The date, or null when it is not a real one; no year means the next on or after today. */
    private static LocalDate date(LocalDate today, String y, String mo, String d) {
        try {
            if (y != null) return LocalDate.of(Integer.parseInt(y), Integer.parseInt(mo), Integer.parseInt(d));
            MonthDay md = MonthDay.of(Integer.parseInt(mo), Integer.parseInt(d));
            for (int yr = today.getYear(); ; yr++)
                if (md.isValidYear(yr) && !md.atYear(yr).isBefore(today)) return md.atYear(yr);
        } catch (DateTimeException | NumberFormatException e) {
            return null;
        }
    }

    /** The month number of a month name as a string, or null when the word is none. */
    private static String month(String word) {
        String w = word.toLowerCase(Locale.ROOT);
        if (w.length() >= 3)
            for (int i = 0; i < 12; i++)
                for (String n : MONTHS[i].split(" "))
                    if (n.startsWith(w)) return String.valueOf(i + 1);
        return null;
    }

    /** The text's non-empty lines, trimmed, joined with sep. */
    static String oneLine(String text, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String l : text.split("\\R")) {
            if (l.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(l.trim());
        }
        return sb.toString();
    }
}
