package app.sync

import java.text.ParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The time comparisons that decide which tasks are valid now and which copy of a task is newer. */
class DateUtilsTest {

    @Test
    fun comparesTimesWithAndWithoutZone() {
        // Task end times without zone against now; created times carry a zone.
        assertTrue(DateUtils.isGreaterOrEqual("2024-03-05 10:00:00", "2024-03-05 10:00:00"))
        assertFalse(DateUtils.isGreaterOrEqual("2024-03-05 09:59:59", "2024-03-05 10:00:00"))
        assertTrue(DateUtils.isLessOrEqual("2024-03-04 23:00:00", "2024-03-05 10:00:00"))
        assertTrue(DateUtils.isGreaterOrEqual("2024-03-05 10:00:00 +0700", "2024-03-05 03:00:00 +0000"))
        assertEquals(false, DateUtils.isAfterDateTime("2024-03-05 10:00:00", "2024-03-05 10:00:00", "yyyy-MM-dd HH:mm:ss"))
        assertNull(DateUtils.isAfterDateTime("now", "2024-03-05 10:00:00", "yyyy-MM-dd HH:mm:ss"))
    }

    @Test(expected = ParseException::class)
    fun unparseableTimeThrowsForTheCallerToCatch() {
        DateUtils.isGreaterOrEqual("", "2024-03-05 10:00:00")
    }

    @Test
    fun convertsTimesWithZone() {
        assertEquals("1709607600000", DateUtils.dateToMillisString("2024-03-05 10:00:00 +0700"))
        assertEquals("", DateUtils.dateToMillisString("2024-03-05 10:00:00"))
        assertEquals("", DateUtils.convertDateFormat("null", "yyyy-MM-dd HH:mm:ss Z", "HH:mm", ""))
    }
}
