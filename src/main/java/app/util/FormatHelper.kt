/*
 * Collects stateless helpers that turn strings, dates, durations, colors, file sizes, amounts,
 * note names and key codes into display or storage text, and back. Stored timestamps travel as
 * "yyyy-MM-dd HH:mm:ss" text: parseSqlDate reads it (in UTC unless localTime is set),
 * formatSqlTimestamp writes it, and formatParsedDate passes it through formatDateTime to get
 * locale display text. Durations move between second counts and "h:mm:ss" text through
 * parseDurationToSeconds and formatSignedDuration. The parsers catch ParseException and fall back
 * to the epoch or to the current time instead of throwing. No state is kept between calls, and
 * locale and time zone are read from the device defaults on each call.
 */
package app.util

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R

import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor

class FormatHelper {
    /**
     * The companion object is named, so callers can reach these functions as FormatHelper.x or
     * FormatHelper.Formatter.x without an instance.
     */
    companion object Formatter {

        fun toCamelCase(fromString:String): String {
            // Each word produced by TextHelper.split is lower-cased, and every word after the
            // first gets an upper-case first letter; for example, the words ["FIRST", "name"] give
            // "firstName".
            var justWords = TextHelper.split(fromString, "[_ ]")

            justWords.indices.forEach {
                if (it == 0) {
                    justWords[it] = justWords[it].lowercase(Locale.ROOT)
                }
                else {
                    justWords[it] = justWords[it].substring(0, 1).uppercase(Locale.ROOT) + justWords[it].substring(1).lowercase(Locale.ROOT)
                }
            }

            return TextHelper.join(justWords, "")
        }

        /**
         * Trace: currentName "Song", suffix "copy", existing ["Song copy", "Song copy 3"] gives
         * "Song copy 4". With only "Song copy" it gives "Song copy 2", and with no match it gives
         * "Song copy".
         */
        fun makeCopyName(currentName:String, copySuffix:String, existingNames:ArrayList<String>):String {
            // start with what we have
            var baseName = currentName

            // strip off existing counter
            var copyPos = baseName.indexOf(copySuffix)
            if (copyPos != -1) {
                // The substring also drops the one character before the suffix, the separating
                // space, so "Song copy 2" becomes "Song".
                baseName = baseName.substring(0, copyPos - 1)
            }

            // now build new name
            var newName = baseName + " " + copySuffix
            var index = 2

            // look at the existing names in descending order
            existingNames.sortWith(compareBy<String>({ it.length }, { it }))
            existingNames.reverse()
            for (name in existingNames) {
                if (name.startsWith(newName)) {
                    // What's the index of the previous one?
                    if (name.length > newName.length) {
                        var digits = name.substring(newName.length + 1)
                        // coerceAtLeast keeps the counter at 2 or more, even when the trailing
                        // digits parse to 0 or 1.
                        index = (TextHelper.parseLeadingInt(digits) + 1).coerceAtLeast(2)
                    }
                    // append the counter only if a copy already exists
                    newName = newName + " " + index
                    break
                }
            }

            return newName
        }

        fun nextCopyName(previousName: String): String {
            // The (.*) group is greedy, so only the last " (n)" counts: "Set (2)" gives "Set (3)",
            // and "A (1) (5)" gives "A (1) (6)".
            val regex = """(.*) \((\d+)\)""".toRegex()
            val m = regex.matchEntire(previousName)

            return if (m == null) {
                // no index in existing name, append (2) now
                String.format("%s (%d)", previousName, 2)
            } else {
                // get current number
                var newNumber = TextHelper.parseLeadingInt(m.groupValues[2]) + 1

                // now build new name
                String.format("%s (%d)", m.groupValues[1], newNumber)
            }
        }

        fun splitCamelCase(fromString: String, separator: String): String {
            // split words by a special separator
            val insertLowerCase = Regex("([A-Z])")
            // Every capital letter gets the separator put before it, and then the whole string is
            // lower-cased: "firstName" with "_" gives "first_name", and "FirstName" gives
            // "_first_name".
            return insertLowerCase.replace(fromString, separator + "\$1").lowercase(Locale.ROOT)
        }

        fun toTimeWithSeconds(s: String?): String {
            var time = s ?: ""

            if (time == "")  {
                return ""
            }

            // A bare number is read as a count of minutes and split into the first two fields, so
            // "90" becomes "01:30:00". Values with three fields are returned unchanged.
            if (!time.contains(":")) {
                // assume duration in minutes
                val minutes = floor(TextHelper.parseLeadingInt(time) / 60.0).toInt()
                val seconds = TextHelper.parseLeadingInt(time) % 60

                time = String.format("%02d:%02d:00", minutes, seconds)
            }
            else if (time.split(":").size == 2) {
                // hours and minutes only, add seconds
                time += ":00"
            }

            return time
        }

        fun distinct(arrayList: ArrayList<String>): ArrayList<String> {
            // LinkedHashSet keeps the first occurrence of each value in its original order, so
            // ["a", "b", "a"] becomes ["a", "b"].
            return ArrayList(LinkedHashSet(arrayList))
        }

        fun toHexString(i: Int, skipAlpha: Boolean): String {
            // %X prints negative ints as unsigned 32-bit values, so an ARGB color always gives
            // eight digits; for example, 0x80FF0000 gives "80FF0000".
            var s = String.format("%08X", i)

            if (skipAlpha) {
                // This rotates the alpha byte to the end, so "80FF0000" becomes "FF000080".
                // parseHexColor with skipAlpha undoes this rotation.
                s = s.substring(2, 8) + s.substring(0, 2)
            }
            else {
                // This branch keeps the last six digits, RRGGBB, so the alpha byte is dropped.
                s = s.substring(2, 8)
            }

            return s
        }

        fun formatFileSize(size: Int): String {
            return when {
                // The comparisons are strict, so exactly 1024 prints "1024 bytes". 1536 bytes
                // rounds from 1.5 to "2 kB". An Int tops out just under 2 GB.
                size > 1024 * 1024 * 1024 -> String.format("%.02f GB", size.toFloat() / (1024f * 1024f * 1024f))
                size > 1024 * 1024 -> String.format("%.01f MB", size.toFloat() / (1024f * 1024f))
                size > 1024 -> String.format("%d kB", Math.round((size.toFloat() / 1024f)))
                else -> String.format("%d bytes", size)
            }
        }

        fun parseDate(input: String?): Date {
            val dateString:String = input ?: ""
            var date = Date(0)
            // This uses the device locale's short date pattern, so a date alone parses to local
            // midnight. Text that fails to parse leaves the epoch value in place.
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)

            try {
                date = dateFormat.parse(dateString)
            }
            catch(e: ParseException) {
                // nothing to do here
            }

            return date ?: Date(0)
        }

        fun formatStoredDate(s: String?, fullDatetime:Boolean): String {
            val dateString = s

            return if (dateString == null || dateString == "") {
                if (fullDatetime)
                    "0000-00-00 00:00:00"
                else
                    "0000-00-00"
            }
            else {
                // The value is parsed as a locale short date and then rewritten as a local
                // "yyyy-MM-dd HH:mm:ss" string. The first 10 characters are the date part alone.
                val theDate = parseDate(dateString)
                var textDate = formatSqlDateTime(theDate, true)
                if (!fullDatetime) {
                    textDate = textDate.substring(0, 10)
                }
                textDate
            }
        }

        fun formatDate(date: Date?, withTime: Boolean): String {
            return formatDateTime(date, false, withTime)
        }

        fun formatDateTime(date: Date?, withDayOfWeek: Boolean, withTime: Boolean): String {
            var result = ""

            if (date != null) {
                // date format
                val dateFormat =
                    when {
                        // With a time, this uses the default date-time style of the locale.
                        // Without a time, it uses the short date style.
                        withTime -> DateFormat.getDateTimeInstance()
                        else -> DateFormat.getDateInstance(DateFormat.SHORT)
                    }

                // do the formatting
                result = dateFormat.format(date)

                // optional day of week
                if (withDayOfWeek) {
                    // The abbreviated weekday in the default locale, such as "Mon" in English, is
                    // put in front of the date text.
                    val shortName = SimpleDateFormat("EEE", Locale.getDefault()).format(date)
                    result = "$shortName $result"
                }
            }

            return result
        }

        fun formatSqlDateTime(date: Date?, localTime: Boolean): String {
            return formatSqlTimestamp(date, localTime, true)
        }

        fun formatSqlTimestamp (date: Date?, localTime: Boolean, withTime: Boolean):String {
            if (date != null) {
                // Locale.US keeps the digits ASCII whatever the device locale is. Without the UTC
                // time zone set below, the output is in the device time zone.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

                // optional time conversion to UTC
                if (!localTime) {
                    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                }

                // do the formatting
                var theString = simpleDateFormat.format(date)
                if (!withTime) {
                    theString = theString.substring(0, 10)
                }
                return theString
            }
            else {
                return if (withTime) "0000-00-00 00:00:00" else "0000-00-00"
            }
        }

        fun formatDateFromString(s: String?, localTime:Boolean, withTime:Boolean): String {
            return formatParsedDate(s, localTime, false, withTime)
        }

        fun formatParsedDate(s: String?, localTime:Boolean, withDayOfWeek: Boolean, withTime: Boolean): String {
            // if no string or empty or 0, return empty string
            var result = ""
            val dateString = s

            if (dateString != null && dateString != "" &&
                // skip zero dates
                !dateString.contains("0000-00-00")) {
                val theDate = parseSqlDate(dateString, localTime)
                result = formatDateTime(theDate, withDayOfWeek, withTime)
            }

            return result
        }

        fun parseSqlDate(input: String?, localTime: Boolean): Date {
            var parseThis = input ?: ""
            var localizeTime = localTime

            // use default if no date given
            if (parseThis == "") {
                parseThis = "0000-00-00 00:00:00"
                // An empty input is parsed as the zero placeholder in UTC, whatever the caller
                // asked for.
                localizeTime = false
            }

            // Three space-separated parts mean extra text follows the time. Only the first 10
            // characters, the date, are kept, and the next step adds midnight.
            val restoreMicroseconds = TextHelper.split(parseThis, " ").size == 3
            if (restoreMicroseconds) {
                parseThis = parseThis.substring(0, 10)
            }

            if (parseThis.length == 10) {
                // just a date
                parseThis += " 00:00:00"
            }

            // maybe we got fractional seconds?
            if (parseThis.length == 26) {
                parseThis = parseThis.substring(0, 19)
            }

            // convert a date formatted as string into local time
            val transferDateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            if (!localizeTime) {
                transferDateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            }
            var parsedDate = Date(0)
            try {
                parsedDate = transferDateFormatter.parse(parseThis)
            }
            catch (e: ParseException) {
                // nothing to do here
            }

            // Text that fails to parse falls back to the epoch.
            return parsedDate ?: Date(0)
        }

        fun minutesToDate(minutes: Int): Date {
            // Minutes are added to a fixed local midnight, so 90 gives 01:30 on that day.
            // formatMinutesAsTime then shows only the time part.
            val date = parseSqlDate("1973-05-07 00:00:00", true)
            val minutesInMilliseconds = minutes * 60 * 1000
            return Date(date.time + minutesInMilliseconds)
        }

        fun formatMinutesAsTime(minutes: Int):String {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(minutesToDate(minutes))
        }

        fun formatCurrency(numberFormatter: NumberFormat, amount: Double, currencyCase: Int): String {
            var processingAmount = amount

            // currencyCase 1 selects bracket style: the absolute value is formatted and wrapped,
            // so -12.5 with a two-decimal formatter gives "(12.50)".
            var case1 = currencyCase == 1
            if (processingAmount < 0 && case1) {
                processingAmount = abs(processingAmount)
            }
            var result = numberFormatter.format(processingAmount)
            if (amount < 0 && case1) {
                result = String.format("(%s)", result)
            }

            // Only these two exact strings are cleared. They come from small negative amounts that
            // round to zero, such as -0.001.
            if (result == "-0.00" || result == "(0.00)") {
                result = "0.00"
            }
            return result
        }

        fun formatHoursMinutes(seconds: Int): String {
            if (seconds == 0) {
                return ""
            }
            else {
                // Leftover seconds are dropped: 3725 gives "1:02". Zero gives "" so that empty
                // fields stay blank.
                val hours = floor(seconds / 3600.0).toInt()
                val minutes = floor((seconds % 3600) / 60.0).toInt()

                return String.format("%d:%02d", hours, minutes)
            }
        }

        fun formatSignedDuration(input: Int): String {
            var seconds = input

            if (seconds == 0) {
                return ""
            }

            // The sign is removed before the division and put back as a leading "-" at the end, so
            // -3725 gives "-1:02:05".
            val leadingSign = if (seconds < 0) {
                seconds = abs(seconds)
                -1
            } else {
                1
            }

            val hours = floor(seconds / 3600.0).toInt()
            val minutes = floor((seconds % 3600) / 60.0).toInt()
            val theSeconds = seconds % 60

            // The hours field appears only when it is non-zero: 125 gives "2:05", and 3725 gives
            // "1:02:05".
            var theReturn = if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, theSeconds)
            } else {
                String.format("%d:%02d", minutes, theSeconds)
            }

            if (leadingSign < 0) {
                theReturn = "-$theReturn"
            }

            return theReturn
        }

        fun formatDuration(seconds: Int): String {
            return formatSignedDuration(seconds)
        }

        fun formatTimeOffset(timeInSeconds: Int, factor: Double, goalDecimals: Int): String {
            var timeInMinutes = formatSignedDuration(timeInSeconds)
            if (timeInMinutes == "") {
                timeInMinutes = "0:00"
            }

            var resultFormat = "%.0f"
            // Any goalDecimals outside 1 to 5 falls back to no decimals.
            when (goalDecimals) {
                1 -> resultFormat = "%.1f"
                2 -> resultFormat = "%.2f"
                3 -> resultFormat = "%.3f"
                4 -> resultFormat = "%.4f"
                5 -> resultFormat = "%.5f"
            }

            var resultValue = String.format(resultFormat, factor)
            // Dropping the first character of a fraction below 1 keeps only the decimal part: 75
            // seconds with 0.25 at 2 decimals gives "1:15" plus ".25". With 0 decimals, "0"
            // becomes "" and only "1:15" is left. The separator follows the default locale.
            resultValue = resultValue.substring(1) // skip the lead 0 digit

            return "$timeInMinutes$resultValue"
        }

        fun parseTime(input: String?): Date {
            val dateString:String = input ?: ""
            var date = Date()
            // Unlike parseDate, text that fails to parse falls back to the current time here, not
            // to the epoch.
            val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

            try {
                date = dateFormat.parse(dateString)
            }
            catch(e: ParseException) {
                // nothing to do here
            }

            return date ?: Date()
        }

        fun formatTimeOfDay(s: String?): String {
            // [hr, min, sec]

            // if no string or empty, return empty string
            val timeString = s

            return if (timeString == null || timeString == "") {
                ""
            }
            else {
                val timeArray = parseTime(timeString)

                val c = Calendar.getInstance()
                c.setTime(timeArray)

                // The hour and minute are read in the default time zone, the same zone the parser
                // used. Seconds are always written as 00, so "8:15 PM" in an English locale gives
                // "20:15:00".
                val hr = c.get(Calendar.HOUR_OF_DAY)
                val min = c.get(Calendar.MINUTE)
                val sec = 0
                String.format("%02d:%02d:%02d", hr, min, sec)
            }
        }

        fun parseDurationToSeconds(s: String?): Int {
            val csDur = s
            var ms = 0

            if (csDur != null && csDur != "") {
                // One, two or three colon-separated parts are read as s, m:s or h:m:s: "1:02:05"
                // gives 3725 and "2:05" gives 125. Four or more parts give 0. The result is in
                // seconds despite the variable name.
                val parsedDur = TextHelper.split(csDur, ":")

                var hours = 0
                var minutes = 0
                var seconds = 0
                if (parsedDur.size == 1) {
                    seconds = TextHelper.parseLeadingInt(parsedDur[0])
                } else if (parsedDur.size == 2) {
                    minutes = TextHelper.parseLeadingInt(parsedDur[0])
                    seconds = TextHelper.parseLeadingInt(parsedDur[1])
                } else if (parsedDur.size == 3) {
                    hours = TextHelper.parseLeadingInt(parsedDur[0])
                    minutes = TextHelper.parseLeadingInt(parsedDur[1])
                    seconds = TextHelper.parseLeadingInt(parsedDur[2])
                }
                ms = (hours * 3600) + (minutes * 60) + seconds
            }

            return ms
        }

        fun normalizeTime(s: String?): String {
            val timeString = s ?: ""

            return if (timeString == "") {
                ""
            } else {
                // The input is padded to h:m:s, placed on a fixed local day and shown in the
                // locale's short time style, so "20:15" may become "8:15 PM".
                val date = parseSqlDate("1973-05-07 " + toTimeWithSeconds(s), true)
                val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
                return dateFormat.format(date)
            }
        }

        fun timeToMinutes(s: String?): Int {
            val csTime = s ?: ""
            // HH:MM[:SS]
            var minutes = 0
            val definTime = toTimeWithSeconds(csTime)
            val parsedTime = TextHelper.split(definTime, ":")
            // Fewer than three fields after padding, as for empty input, gives 0. Otherwise
            // "08:15" gives 8*60+15 = 495 and seconds are ignored.
            if (parsedTime.size < 3) {
                return minutes
            }
            else {
                minutes = TextHelper.parseLeadingInt(parsedTime[0]) * 60 + TextHelper.parseLeadingInt(parsedTime[1])
            }
            return minutes
        }

        fun localizeNoteName(context: Context, noteName: String): String {
            // optional German chord names
            val locale = App.instance.getSetting("germanChordNames")
            // When the germanChordNames setting is truthy, the B-flat label is replaced by "B",
            // and this changes both what is matched and what is returned.
            val isGermanLocale = TextHelper.isTruthy(locale)

            var localeB = context.getString(R.string.PITCH_SOUND_Bb)
            if (isGermanLocale) {
                // German chord names call B-flat "B"
                localeB = "B"
            }

            // Either spelling of an enharmonic pair returns the pair as "sharp/flat", such as the
            // As string plus "/" plus localeB. Names that match no pair come back unchanged.
            return if (
                noteName == context.getString(R.string.PITCH_SOUND_As) ||
                noteName == localeB
            ) {
                context.getString(R.string.PITCH_SOUND_As) + "/" + localeB
            } else if (noteName == context.getString(R.string.PITCH_SOUND_Cs) ||
                noteName == context.getString(R.string.PITCH_SOUND_Db)
            ) {
                context.getString(R.string.PITCH_SOUND_Cs) + "/" + context.getString(R.string.PITCH_SOUND_Db)
            } else if (noteName == context.getString(R.string.PITCH_SOUND_Ds) ||
                noteName == context.getString(R.string.PITCH_SOUND_Eb)
            ) {
                context.getString(R.string.PITCH_SOUND_Ds) + "/" + context.getString(R.string.PITCH_SOUND_Eb)
            } else if (noteName == context.getString(R.string.PITCH_SOUND_Fs) ||
                noteName == context.getString(R.string.PITCH_SOUND_Gb)
            ) {
                context.getString(R.string.PITCH_SOUND_Fs) + "/" + context.getString(R.string.PITCH_SOUND_Gb)
            } else if (noteName == context.getString(R.string.PITCH_SOUND_Gs) ||
                noteName == context.getString(R.string.PITCH_SOUND_Ab)
            ) {
                context.getString(R.string.PITCH_SOUND_Gs) + "/" + context.getString(R.string.PITCH_SOUND_Ab)
            } else {
                noteName
            }
        }

        fun parseHexColor(input: String, skipAlpha: Boolean): Int {
            var hex = input
            // With skipAlpha the input must have at least eight characters, or substring throws.
            // The trailing alpha pair moves back to the front as Color.parseColor expects, so
            // "FF000080" becomes "#80FF0000".
            if (skipAlpha) {
                // and move color code to the end
                hex = hex.substring(6, 8) + hex.substring(0, 6)
            }
            return Color.parseColor("#" + hex)
        }

        fun keyCodeToName(i: Int): String {
            // Only digit keys, space, enter and the four D-pad directions have names here. Every
            // other code returns "unsupported".
            return when (i){
                KeyEvent.KEYCODE_0 -> "0"
                KeyEvent.KEYCODE_1 -> "1"
                KeyEvent.KEYCODE_2 -> "2"
                KeyEvent.KEYCODE_3 -> "3"
                KeyEvent.KEYCODE_4 -> "4"
                KeyEvent.KEYCODE_5 -> "5"
                KeyEvent.KEYCODE_6 -> "6"
                KeyEvent.KEYCODE_B -> "6"
                KeyEvent.KEYCODE_7 -> "7"
                KeyEvent.KEYCODE_8 -> "8"
                KeyEvent.KEYCODE_9 -> "9"
                KeyEvent.KEYCODE_SPACE -> "Space"
                KeyEvent.KEYCODE_ENTER -> "Enter"
                KeyEvent.KEYCODE_DPAD_UP -> "Up"
                KeyEvent.KEYCODE_DPAD_DOWN -> "Down"
                KeyEvent.KEYCODE_DPAD_LEFT -> "Left"
                KeyEvent.KEYCODE_DPAD_RIGHT -> "Right"
                else -> "unsupported"
            }
        }
    }
}
