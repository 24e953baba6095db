/*
 * Formats and parses temporal values through a single printerParser object, to which both format
 * and parse delegate. The static block assembles a series of formatters by chained calls on b,
 * keeping only ISO_LOCAL_DATE and ISO_INSTANT as public constants. The other results are either
 * dropped or held in locals only so later formatters can embed them. parse goes through
 * parseResolved, which requires the whole text to be consumed before resolving fields, and turns
 * failures into d_2 exceptions that carry the text and an index. Every instance field is final and
 * set once in the constructor.
 */
package j$.time.format;

import j$.time.ZoneId;
import j$.time.temporal.TemporalAccessor;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class DateTimeFormatter {
    public static final DateTimeFormatter ISO_LOCAL_DATE;
    public static final DateTimeFormatter ISO_INSTANT;
    private final b.d_2 printerParser;
    private final j$.time.chrono.i_2 chronology;
    private final ZoneId zone;
    private final j_2 resolverStyle;
    private final Set fields;
    private final Locale locale;
    private final h_2 decimalStyle;

    static {
        // YEAR is added with the arguments 4, 10 and EXCEEDS_PAD, then MONTH_OF_YEAR and
        // DAY_OF_MONTH each with argument 2, separated by '-' literals. The result is resolved
        // STRICT with chronology k_2.a and becomes ISO_LOCAL_DATE.
        b builder1 = new b();
        j$.time.temporal.j_2 year = j$.time.temporal.j_2.YEAR;
        k_2 signStyle = k_2.EXCEEDS_PAD;
        b builder2 = builder1.l(year, 4, 10, signStyle);
        builder2.e('-');
        j$.time.temporal.j_2 month = j$.time.temporal.j_2.MONTH_OF_YEAR;
        builder2.k(month, 2);
        builder2.e('-');
        j$.time.temporal.j_2 day = j$.time.temporal.j_2.DAY_OF_MONTH;
        builder2.k(day, 2);
        j_2 strict = j_2.STRICT;
        j$.time.chrono.k_2 isoChrono = j$.time.chrono.k_2.a;
        ISO_LOCAL_DATE = builder2.t(strict, isoChrono);
        // This t(...) result, like several below, is never assigned, so the object it builds is
        // dropped at once. Only locals such as isoLocalTime and isoLocalDateTime are reused
        // further down.
        b builder7 = new b();
        builder7.p();
        builder7.a(ISO_LOCAL_DATE);
        builder7.h();
        builder7.t(strict, isoChrono);
        b builder11 = new b();
        builder11.p();
        builder11.a(ISO_LOCAL_DATE);
        builder11.o();
        builder11.h();
        builder11.t(strict, isoChrono);
        b builder16 = new b();
        j$.time.temporal.j_2 hour = j$.time.temporal.j_2.HOUR_OF_DAY;
        builder16.k(hour, 2);
        builder16.e(':');
        j$.time.temporal.j_2 minute = j$.time.temporal.j_2.MINUTE_OF_HOUR;
        builder16.k(minute, 2);
        builder16.o();
        builder16.e(':');
        j$.time.temporal.j_2 second = j$.time.temporal.j_2.SECOND_OF_MINUTE;
        builder16.k(second, 2);
        builder16.o();
        builder16.b(j$.time.temporal.j_2.NANO_OF_SECOND, 0, 9, true);
        // Built with a null chronology, unlike the date-based formatters here, which pass
        // isoChrono.
        DateTimeFormatter isoLocalTime = builder16.t(strict, null);
        b builder25 = new b();
        builder25.p();
        builder25.a(isoLocalTime);
        builder25.h();
        builder25.t(strict, null);
        b builder29 = new b();
        builder29.p();
        builder29.a(isoLocalTime);
        builder29.o();
        builder29.h();
        builder29.t(strict, null);
        b builder34 = new b();
        builder34.p();
        builder34.a(ISO_LOCAL_DATE);
        builder34.e('T');
        builder34.a(isoLocalTime);
        DateTimeFormatter isoLocalDateTime = builder34.t(strict, isoChrono);
        b builder39 = new b();
        builder39.p();
        builder39.a(isoLocalDateTime);
        builder39.h();
        // isoDateTimeOffset is referenced only by the next formatter.
        DateTimeFormatter isoDateTimeOffset = builder39.t(strict, isoChrono);
        b builder43 = new b();
        builder43.a(isoDateTimeOffset);
        builder43.o();
        builder43.e('[');
        builder43.q();
        builder43.m();
        builder43.e(']');
        builder43.t(strict, isoChrono);
        b builder50 = new b();
        builder50.a(isoLocalDateTime);
        builder50.o();
        builder50.h();
        builder50.o();
        builder50.e('[');
        builder50.q();
        builder50.m();
        builder50.e(']');
        builder50.t(strict, isoChrono);
        b builder59 = new b();
        builder59.p();
        b builder61 = builder59.l(year, 4, 10, signStyle);
        builder61.e('-');
        builder61.k(j$.time.temporal.j_2.DAY_OF_YEAR, 3);
        builder61.o();
        builder61.h();
        builder61.t(strict, isoChrono);
        b builder66 = new b();
        builder66.p();
        // Uses the l_2 fields c and b_3 in place of j_2 fields, with the literal "-W" between
        // them.
        b builder68 = builder66.l(j$.time.temporal.l_2.c, 4, 10, signStyle);
        builder68.f("-W");
        builder68.k(j$.time.temporal.l_2.b_3, 2);
        builder68.e('-');
        j$.time.temporal.j_2 dayOfWeek = j$.time.temporal.j_2.DAY_OF_WEEK;
        builder68.k(dayOfWeek, 1);
        builder68.o();
        builder68.h();
        builder68.t(strict, isoChrono);
        b builder75 = new b();
        builder75.p();
        builder75.c();
        // The second formatter kept in a static field. Like isoLocalTime, it passes a null
        // chronology.
        ISO_INSTANT = builder75.t(strict, null);
        b builder78 = new b();
        builder78.p();
        builder78.k(year, 4);
        builder78.k(month, 2);
        builder78.k(day, 2);
        builder78.o();
        builder78.g("+HHMMss", "Z");
        builder78.t(strict, isoChrono);
        // Keys 1 to 7 map to Mon through Sun. The same Long objects, one through seven, are reused
        // as the first seven month keys, and 8L to 12L are boxed inline.
        HashMap dayNames = new HashMap<>();
        Long one = 1L;
        dayNames.put(one, "Mon");
        Long two = 2L;
        dayNames.put(two, "Tue");
        Long three = 3L;
        dayNames.put(three, "Wed");
        Long four = 4L;
        dayNames.put(four, "Thu");
        Long five = 5L;
        dayNames.put(five, "Fri");
        Long six = 6L;
        dayNames.put(six, "Sat");
        Long seven = 7L;
        dayNames.put(seven, "Sun");
        HashMap monthNames = new HashMap<>();
        monthNames.put(one, "Jan");
        monthNames.put(two, "Feb");
        monthNames.put(three, "Mar");
        monthNames.put(four, "Apr");
        monthNames.put(five, "May");
        monthNames.put(six, "Jun");
        monthNames.put(seven, "Jul");
        monthNames.put(8L, "Aug");
        monthNames.put(9L, "Sep");
        monthNames.put(10L, "Oct");
        monthNames.put(11L, "Nov");
        monthNames.put(12L, "Dec");
        b builder85 = new b();
        builder85.p();
        builder85.r();
        builder85.o();
        builder85.i(dayOfWeek, dayNames);
        builder85.f(", ");
        builder85.n();
        b builder92 = builder85.l(day, 1, 2, k_2.NOT_NEGATIVE);
        builder92.e(' ');
        builder92.i(month, monthNames);
        builder92.e(' ');
        builder92.k(year, 4);
        builder92.e(' ');
        builder92.k(hour, 2);
        builder92.e(':');
        builder92.k(minute, 2);
        builder92.o();
        builder92.e(':');
        builder92.k(second, 2);
        builder92.n();
        builder92.e(' ');
        builder92.g("+HHMM", "GMT");
        // The only formatter here resolved with SMART rather than STRICT.
        builder92.t(j_2.SMART, isoChrono);
    }

    DateTimeFormatter(b.d_2 printerParser, Locale locale, h_2 decimalStyle, j_2 resolverStyle, Set fields, j$.time.chrono.i_2 chrono, ZoneId zone) {
        this.printerParser = printerParser;
        // The fields and zone arguments are not stored; both fields are always null. As a result,
        // getZone returns null and parseResolved passes null fields to the resolver.
        this.fields = null;
        this.locale = locale;
        this.decimalStyle = decimalStyle;
        // resolverStyle is the only argument rejected when null, with NullPointerException naming
        // it.
        Objects.requireNonNull(resolverStyle, "resolverStyle");
        this.resolverStyle = resolverStyle;
        this.chronology = chrono;
        this.zone = null;
    }

    private TemporalAccessor parseResolved(CharSequence text, ParsePosition position) {
        ParsePosition pp = new ParsePosition(0);
        c_2 context = new c_2(this);
        // printerParser.j returns the end index on success, or the bitwise complement of the
        // failure index. For example, -4 means failure at index 3, since ~(-4) is 3.
        int endPos = printerParser.j(context, text, pp.getIndex());
        if (endPos < 0) {
            pp.setErrorIndex(~endPos);
            context = null;
        } else {
            pp.setIndex(endPos);
        }
        // Fields are resolved only when parsing succeeded and consumed all of the text. A partial
        // match falls through to the errors below.
        if (context != null && pp.getErrorIndex() < 0 && pp.getIndex() >= text.length()) {
            return context.s(resolverStyle, fields);
        }
        String abbr;
        // Text longer than 64 characters is cut to its first 64 plus "..." in the message, so a
        // 70-character input shows 64 characters and the ellipsis. The exception still carries the
        // full text.
        if (text.length() > 64) {
            abbr = text.subSequence(0, 64).toString() + "...";
        } else {
            abbr = text.toString();
        }
        // An error index means the match itself failed. Otherwise the match stopped early; for
        // example, consuming 10 of 11 characters reports index 10.
        if (pp.getErrorIndex() >= 0) {
            throw new d_2("Text '" + abbr + "' could not be parsed at index " + pp.getErrorIndex(), text, pp.getErrorIndex());
        } else {
            throw new d_2("Text '" + abbr + "' could not be parsed, unparsed text found at index " + pp.getIndex(), text, pp.getIndex());
        }
    }

    public String format(TemporalAccessor temporal) {
        StringBuilder buf = new StringBuilder(32);
        try {
            if (false) {
                throw (IOException) null;
            }
            // Each call wraps the temporal and this formatter in a fresh context, and
            // printerParser.g appends the output to buf.
            f_2 context = new f_2(temporal, this);
            printerParser.g(context, buf);
        } catch (IOException ex) {
            // The IOException is rethrown inside j$.time.b with the same message and the original
            // as its cause.
            throw new j$.time.b(ex.getMessage(), ex);
        }
        return buf.toString();
    }

    public TemporalAccessor parse(CharSequence text) {
        Objects.requireNonNull(text, "text");
        try {
            return parseResolved(text, null);
        } catch (d_2 ex) {
            throw ex;
        } catch (RuntimeException ex) {
            String abbr;
            if (text.length() > 64) {
                abbr = text.subSequence(0, 64).toString() + "...";
            } else {
                abbr = text.toString();
            }
            throw new d_2("Text '" + abbr + "' could not be parsed: " + ex.getMessage(), text, 0, ex);
        }
    }

    public j$.time.chrono.i_2 getChronology() {
        return chronology;
    }

    public h_2 getDecimalStyle() {
        return decimalStyle;
    }

    public Locale getLocale() {
        return locale;
    }

    public ZoneId getZone() {
        return zone;
    }

    b.d_2 toPrinterParser(boolean optional) {
        // Delegates to printerParser.a, passing the optional flag through.
        return printerParser.a(optional);
    }

    @Override
    public String toString() {
        String pattern = printerParser.toString();
        // A pattern starting with '[' is returned whole. Otherwise its first and last characters
        // are dropped, so "(x)" becomes "x".
        return pattern.startsWith("[") ? pattern : pattern.substring(1, pattern.length() - 1);
    }
}
