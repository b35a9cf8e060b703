/*
 * Plain JUnit checks of NoticeParse.parse, which reads a notice's text against a given TODAY and
 * returns a Found holding a date and a time, and of NoticeParse.oneLine. TODAY is fixed so that
 * the rules for dates without a year give the same answers on every run. The cases cover numeric
 * and month-name dates in Swedish, English and Russian, several time notations, which match wins
 * when there are several, and inputs that must yield nothing.
 */
package app.kalender;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules of reading a date and a time from a notice's text. */
public class NoticeParseTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 5, 10);

    private static LocalDate date(String text) { return NoticeParse.parse(text, TODAY).date; }
    private static LocalTime time(String text) { return NoticeParse.parse(text, TODAY).time; }

    @Test
    public void datesInTheThreeLanguages() {
        LocalDate d = LocalDate.of(2026, 6, 14);
        String[] all = { "Möte 2026-06-14", "14/6", "14/6/2026", "den 14.6.2026", "14 juni", "lördag 14 juni 2026",
                "14 jun.", "June 14", "Sunday, June 14th, 2026", "Jun 14", "14 июня 2026 г.", "14 июн" };
        // The assertion message is the input, so a failure names the notice text that broke.
        for (String t : all) assertEquals(t, d, date(t));
    }

    @Test
    public void aDateWithoutYearIsTheNextOneFromToday() {
        // A yearless date equal to TODAY stays in TODAY's year, and one a day earlier moves to the
        // next year. The 29th of February moves to the next year in which that day exists.
        assertEquals(LocalDate.of(2026, 5, 10), date("10 maj"));
        assertEquals(LocalDate.of(2027, 5, 9), date("9/5"));
        assertEquals(LocalDate.of(2027, 3, 14), date("14 марта"));
        assertEquals(LocalDate.of(2028, 2, 29), date("29 februari"));
        assertEquals(LocalDate.of(2025, 3, 14), date("14 mars 2025")); // a written year stays
    }

    @Test
    public void times() {
        assertEquals(LocalTime.of(19, 0), time("19:00"));
        assertEquals(LocalTime.of(19, 0), time("börjar 19.00–21.00"));
        assertEquals(LocalTime.of(19, 0), time("kl 19"));
        assertEquals(LocalTime.of(19, 30), time("Kl. 19.30."));
        assertEquals(LocalTime.of(8, 5), time("в 8:05"));
    }

    @Test
    public void theFirstOfEachCounts() {
        NoticeParse.Found f = NoticeParse.parse("Öppet 12/6 kl 10 och 13/6 kl 12\nsista 2026-07-01 20:00", TODAY);
        // The first date and the first time in text order are taken, even when later ones follow.
        assertEquals(LocalDate.of(2026, 6, 12), f.date);
        assertEquals(LocalTime.of(10, 0), f.time);
        f = NoticeParse.parse("14 mars 2026 kl. 19.00", TODAY);
        assertEquals(LocalDate.of(2026, 3, 14), f.date); // the time's digits are no date
        assertEquals(LocalTime.of(19, 0), f.time);
    }

    @Test
    public void numbersThatAreNoDateOrTime() {
        // Each input must leave Found.any() false: days or months out of range, days that do not
        // exist, a month name glued to other characters, house and page numbers, prices, and times
        // past 23:59.
        String[] none = { "", "32/1", "14/13", "2026-13-01", "2026-02-30", "30 februari", "31 april", "5 mars2",
                "Storgatan 5", "sida 19", "14.6", "pris 120.00", "25:00", "kl 24", "19:75", "mars", "14 marsch" };
        for (String t : none) {
            NoticeParse.Found f = NoticeParse.parse(t, TODAY);
            assertFalse(t, f.any());
        }
        // a wrong one is passed over for a real one further on
        assertEquals(LocalDate.of(2026, 6, 1), date("32/1 eller 1/6"));
        assertEquals(LocalTime.of(9, 15), time("25:00 9:15"));
    }

    @Test
    public void oneLine() {
        // Each line is trimmed, empty lines are dropped, and the rest are joined with the
        // separator; blanks alone give an empty string.
        assertEquals("Hall B, Plan 2, Umeå", NoticeParse.oneLine("  Hall B \n\n Plan 2\r\nUmeå  \n", ", "));
        assertEquals("", NoticeParse.oneLine(" \n ", " "));
    }
}
