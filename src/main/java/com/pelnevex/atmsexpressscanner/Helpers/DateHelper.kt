/*
 * Converts between strings in yyyy-MM-dd'T'HH:mm:ss form, Date objects and display strings showing
 * month, day and year, or hour and minute with AM or PM. All methods share one parse formatter,
 * and each catches and logs any failure and returns a fallback value instead of throwing.
 */
package com.pelnevex.atmsexpressscanner.Helpers

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Date

class DateHelper {
    companion object {
        /**
         * The pattern has no zone, so strings are read and written in the device's default time
         * zone.
         */
        private val dateTimeParseFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        private val dateDisplayFormatter = SimpleDateFormat("MMM dd yyyy")
        private val timeDisplayFormatter = SimpleDateFormat("h:mm a")

        fun toDate(string: String) : Date {
            // Starts as the current time, which is what is returned when parsing fails.
            var date = Date()

            try {
                date = dateTimeParseFormatter.parse(string)
            } catch (exception: Exception) {
                Log.e(DateHelper::class.java.name, "Failed to parse string to date: " + exception.message)
            }

            return date
        }

        fun toDateDisplayString(string: String): String {
            // Input that cannot be parsed yields an empty string, as in toTimeDisplayString.
            var dateString = ""

            try {
                val date = dateTimeParseFormatter.parse(string)
                dateString = dateDisplayFormatter.format(date)
            } catch (exception: Exception) {
                Log.e(DateHelper::class.java.name, "Failed to parse string to date string: " + exception.message)
            }

            return dateString
        }

        fun toTimeDisplayString(string: String): String {
            var timeString = ""

            try {
                val date = dateTimeParseFormatter.parse(string)
                timeString = timeDisplayFormatter.format(date)
            } catch (exception: Exception) {
                Log.e(DateHelper::class.java.name, "Failed to parse string to time string: " + exception.message)
            }

            return timeString
        }

        fun toDateTimeString(date: Date) : String {
            var string = ""

            try {
                string = dateTimeParseFormatter.format(date)
            } catch (exception: Exception) {
                Log.e(DateHelper::class.java.name, "Failed to parse date to string: " + exception.message)
            }

            return string
        }

        /**
         * True only for a value that parses to midnight of January 1 in year 1, such as
         * "0001-01-01T00:00:00"; an empty string, any other date and text that cannot be parsed
         * all give false.
         */
        fun isEmptyDateString(string: String): Boolean {
            if (string.isEmpty()) return false

            try {
                val date = dateTimeParseFormatter.parse(string)

                val calendar = Calendar.getInstance()
                calendar.time = date

                return calendar.get(YEAR) == 1 && calendar.get(MONTH) == Calendar.JANUARY &&
                        calendar.get(DAY_OF_MONTH) == 1 && calendar.get(HOUR_OF_DAY) == 0 &&
                        calendar.get(MINUTE) == 0 && calendar.get(SECOND) == 0
            } catch (exception: Exception) {
                Log.e(DateHelper::class.java.name, "Failed to parse date to string: " + exception.message)
            }

            return false
        }
    }
}
