package app.sync

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date and time helpers. Times travel as text in two forms: "yyyy-MM-dd HH:mm:ss Z" (with zone,
 * as stored in task history and created times) and "yyyy-MM-dd HH:mm:ss" (task start and end
 * times, compared with the current time).
 */
object DateUtils {
    const val PATTERN_ZONE = "yyyy-MM-dd HH:mm:ss Z"
    const val PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss"
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    val instance get() = this

    fun currentMillis(): Long = System.currentTimeMillis()

    fun addMillis(interval: Int, base: Long): Long = base + interval

    fun formatWithPattern(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())

    fun formatWithTimeZone(): String = formatWithPattern(PATTERN_ZONE)

    fun formatNowDateTime(): String = formatWithPattern(PATTERN_DATE_TIME)

    fun startOfDayString(): String = dayBound(0, 0, 0)

    fun endOfDayString(): String = dayBound(23, 59, 59)

    private fun dayBound(hour: Int, minute: Int, second: Int): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        return SimpleDateFormat(PATTERN_ZONE, Locale.getDefault()).format(calendar.time)
    }

    /** Re-formats value from one pattern to another; default when it does not parse. */
    fun convertDateFormat(value: String, from: String, to: String, default: String = ""): String {
        return try {
            val date = SimpleDateFormat(from, Locale.getDefault()).parse(value) ?: return default
            SimpleDateFormat(to, Locale.getDefault()).format(date)
        } catch (e: ParseException) {
            default
        }
    }

    /** "HH:mm" of a time written by formatWithTimeZone. */
    fun formatTime(value: String): String = convertDateFormat(value, PATTERN_ZONE, "HH:mm", value)

    /** A transaction time as shown in the payment history, e.g. "05 Mar 2024 14:30". */
    fun formatDateTimeDisplay(value: String): String {
        val date = parse(value) ?: return value
        return SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(date)
    }

    /** Milliseconds of a "yyyy-MM-dd HH:mm:ss Z" time as text, "" when it does not parse. */
    fun dateToMillisString(date: String): String {
        return try {
            SimpleDateFormat(PATTERN_ZONE, Locale.getDefault()).parse(date)?.time?.toString() ?: ""
        } catch (e: ParseException) {
            ""
        }
    }

    /** Parses a time with zone, or else without; null when neither fits. */
    fun parse(value: String): Date? {
        for (pattern in arrayOf(PATTERN_ZONE, PATTERN_DATE_TIME)) {
            try {
                return SimpleDateFormat(pattern, Locale.getDefault()).parse(value)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    private fun parseOrThrow(value: String): Date =
        parse(value) ?: throw ParseException("Unparseable date: \"$value\"", 0)

    /** a is at or after b. Throws ParseException when either does not parse. */
    @Throws(ParseException::class)
    fun isGreaterOrEqual(a: String, b: String): Boolean = parseOrThrow(a).time >= parseOrThrow(b).time

    /** a is at or before b. Throws ParseException when either does not parse. */
    @Throws(ParseException::class)
    fun isLessOrEqual(a: String, b: String): Boolean = parseOrThrow(a).time <= parseOrThrow(b).time

    /** a is strictly after b, both in pattern; null when either does not parse. */
    fun isAfterDateTime(a: String, b: String, pattern: String): Boolean? {
        return try {
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            val first = format.parse(a) ?: return null
            val second = format.parse(b) ?: return null
            first.after(second)
        } catch (e: ParseException) {
            null
        }
    }

    /** date lies before the start of yesterday. */
    fun isBeforeYesterday(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return date.before(calendar.time)
    }

    /** The moment one day before millis, as the Double that location history stores. */
    fun minusOneDay(millis: Long): Double = (millis - DAY_MILLIS).toDouble()

    /** Current time in milliseconds, used as a new record id. */
    fun timestamp(): Long = currentMillis()

    fun nowMillis(): Long = currentMillis()

    fun timeStamp(): Long = currentMillis()

    fun now(): String = formatNowDateTime()

    fun currentDateFull(): String = formatNowDateTime()

    fun currentTime(): String = formatWithTimeZone()
}
