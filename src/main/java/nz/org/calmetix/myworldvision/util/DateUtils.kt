/*
 * Wraps SimpleDateFormat and Calendar in small helpers for formatting and parsing dates, shifting
 * them, reading and setting fields, and finding the bounds of a day. Each Calendar-based helper
 * builds a fresh Calendar in the default time zone and locale and returns a new Date, so the
 * argument is left unchanged. The plus and minus pairs all route through plus and minus with a
 * Calendar field constant.
 */
package nz.org.calmetix.myworldvision.util

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {

    /**
     * Used whenever the pattern argument is null. Z writes the zone offset as digits without a
     * colon, such as +1300.
     */
    val DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ssZ"

    fun format(date: Date, pattern: String?) =
        format(date.time, pattern)

    /**
     * A new SimpleDateFormat is built on every call, and an invalid pattern throws
     * IllegalArgumentException here.
     */
    fun format(milliseconds: Long, pattern: String?) =
        SimpleDateFormat(pattern ?: DATE_FORMAT_DEFAULT).format(milliseconds)

    fun format(date: Date, df: DateFormat) =
        format(date.time, df)

    /**
     * The Long goes to DateFormat.format(Object) as a Number, which is read as epoch milliseconds.
     */
    fun format(milliseconds: Long, df: DateFormat) =
        df.format(milliseconds)

    fun parseDate(date: String, pattern: String?): Date {
        val dateFormat = SimpleDateFormat(pattern ?: DATE_FORMAT_DEFAULT)
        return parseDate(date, dateFormat)
    }

    fun parseDate(date: String, df: DateFormat): Date {
        try {
            return df.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return java.util.Date()
        }
    }

    /**
     * Negates amount and passes it to Calendar.add, so minus(d, Calendar.MONTH, 1) gives the same
     * result as plus(d, Calendar.MONTH, -1). add carries into larger fields and clamps the day
     * when the target month is shorter.
     */
    fun minus(date: Date, field: Int, amount: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(field, amount * -1)
        return calendar.time
    }

    fun plus(date: Date, field: Int, amount: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(field, amount)
        return calendar.time
    }

    fun minusYears(date: Date, amount: Int) = minus(date, Calendar.YEAR, amount)

    fun plusYears(date: Date, amount: Int) = plus(date, Calendar.YEAR, amount)

    fun minusMonths(date: Date, amount: Int) = minus(date, Calendar.MONTH, amount)

    fun plusMonths(date: Date, amount: Int) = plus(date, Calendar.MONTH, amount)

    /**
     * Adding to DAY_OF_YEAR carries across the year boundary, so plusDays near the end of a year
     * lands in the next year.
     */
    fun minusDays(date: Date, amount: Int) = minus(date, Calendar.DAY_OF_YEAR, amount)

    fun plusDays(date: Date, amount: Int) = plus(date, Calendar.DAY_OF_YEAR, amount)

    fun minusHours(date: Date, amount: Int) = minus(date, Calendar.HOUR_OF_DAY, amount)

    fun plusHours(date: Date, amount: Int) = plus(date, Calendar.HOUR_OF_DAY, amount)

    fun minusMinutes(date: Date, amount: Int) = minus(date, Calendar.MINUTE, amount)

    fun plusMinutes(date: Date, amount: Int) = plus(date, Calendar.MINUTE, amount)

    fun minusSeconds(date: Date, amount: Int) = minus(date, Calendar.SECOND, amount)

    fun plusSeconds(date: Date, amount: Int) = plus(date, Calendar.SECOND, amount)

    fun getYears(date: Date) = getDateField(date, Calendar.YEAR)

    /**
     * Calendar.MONTH is zero-based, so January returns 0. makeDate expects the same zero-based
     * month.
     */
    fun getMonths(date: Date) = getDateField(date, Calendar.MONTH)

    fun getDayOfMonth(date: Date) = getDateField(date, Calendar.DAY_OF_MONTH)

    fun getDateField(date: Date, field: Int): Int {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(field)
    }

    /**
     * Calendar is lenient by default, so an out-of-range value such as day 32 rolls into the
     * following month instead of failing.
     */
    fun setDateField(date: Date, field: Int, value: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(field, value)
        return calendar.time
    }

    /**
     * Starts from the current time and overwrites the year, month and day, then zeroes every time
     * field down to milliseconds. The result is midnight of that day in the default zone.
     */
    fun makeDate(year: Int, month: Int, dayOfMonth: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    fun fromDate(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
       return  calendar.time
    }

    /**
     * Truncates to midnight, adds a day, then steps back 1 ms, giving 23:59:59.999 of the same
     * day. This is the upper bound paired with fromDate's lower bound.
     */
    fun toDate(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        calendar.add(Calendar.MILLISECOND, -1)
        return calendar.time
    }
}
