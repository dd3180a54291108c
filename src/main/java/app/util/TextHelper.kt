/*
 * Gathers stateless string, path, version, hashing and TextView geometry helpers in one companion
 * object, so callers need no instance and no call order. The text helpers turn between line
 * numbers, character offsets and pixel positions by scanning the view's text for "\n" and by
 * asking its layout. The ALFlingableTextView overloads pass its textView field to the TextView
 * versions. Parsing and conversion helpers do not throw: they return 0, an empty string or an
 * empty array on failure.
 */
package app.util

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import com.lanritor.bandhelper.subclasses.ALFlingableTextView
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.math.roundToInt

class TextHelper {
    companion object Helpers {
        @JvmField
        val helpers = this

        fun stripFirstSegment(path: String): String {
            var updatedPath = path

            // Everything up to the last slash is removed, so "a/b/c" becomes "c". A path with no
            // slash is returned unchanged.
            if (updatedPath.contains("/")) {
                updatedPath = updatedPath.substring(updatedPath.lastIndexOf("/") + 1)
            }

            return updatedPath
        }

        /**
         * Matches the search text literally, not as a regex, and replaces only its first
         * occurrence. An empty search matches at index 0, so the replacement is put in front of
         * the string.
         */
        fun replaceFirst(string: String, search: String, replace: String): String {
            var updatedString = string
            val index = updatedString.indexOf(search)

            if (index > -1) {
                updatedString =
                    updatedString.substring(
                        0,
                        index
                    ) + replace + updatedString.substring(index + search.length)
            }

            return updatedString
        }

        fun getVerticalOffset(textView: TextView, offset: Int): Int {
            // The offset argument is used as a line number: it is turned into that line's first
            // character offset, and the y of the layout line holding that character is returned.
            return getCharPosition(textView, getLineStartOffset(textView, offset)).y
        }

        fun getVerticalOffset(textView: ALFlingableTextView, offset: Int): Int {
            return getVerticalOffset(textView.textView, offset)
        }

        /**
         * Returns an empty list for null or "" input. Kotlin's regex split keeps trailing empty
         * pieces, so "a.b." gives ["a", "b", ""].
         */
        fun split(input: String?, delimiter: String): ArrayList<String> {
            var input: String? = input
            var delimiter: String? = delimiter
            if (input == null || input == "") {
                return ArrayList()
            }

            // Only "." and "|" are escaped. Any other delimiter is compiled as a regular
            // expression as it stands.
            if (delimiter == ".") {
                delimiter = "\\."
            } else if (delimiter == "|") {
                delimiter = "\\|"
            }

            return ArrayList(input.split(delimiter!!.toRegex()))
        }

        /**
         * On any exception the error is logged and an empty array is returned instead of throwing.
         */
        fun stringToBytes(string: String): ByteArray {
            try {
                val charset = Charset.forName("UTF-8")
                return string.toByteArray(charset)
            } catch (e: Exception) {
                Log.e("stringToData", "error converting string: $e")
                e.printStackTrace()
            }

            return ByteArray(0)
        }

        fun join2(array: Iterable<*>?, delimiter: String): String {
            return if (array == null) {
                ""
            } else {
                // TextUtils.join puts the delimiter between the toString() of each element.
                TextUtils.join(delimiter, array)
            }
        }

        fun join(array: Iterable<*>?, delimiter: String): String {
            return join2(array, delimiter)
        }

        fun getOffsetAt(textView: TextView, point: Point): Int {
            val x = point.x.toFloat()
            var y = point.y.toFloat()
            // The point's y has the view's vertical scroll taken away before the offset lookup.
            y -= textView.scrollY

            return textView.getOffsetForPosition(x, y)
        }

        fun getLineStartOffset(textView: TextView, lineNumber: Int): Int {
            val text = textView.text.toString()

            var line = 0
            var offset = 0

            while (offset < text.length - 1) {
                val char = text.substring(offset, offset + 1)

                if (lineNumber == line) {
                    break
                }

                if (char == "\n") {
                    line++
                }

                offset++
            }

            return offset
        }

        fun getLineStartOffset(textView: ALFlingableTextView, lineNumber: Int): Int {
            return getLineStartOffset(textView.textView, lineNumber)
        }

        /**
         * Compares only the first three dot-separated parts, padding missing parts with "0". "1.2"
         * against "1.2.1" becomes 1.2.0 against 1.2.1 and gives false. "2.0" against "1.9.9" gives
         * true at the first part. An empty checkedVersion gives false, but an empty
         * requiredVersion becomes 0.0.0, which any non-empty version meets.
         */
        fun isVersionAtLeast(checkedVersion: String, requiredVersion: String): Boolean {
            if (checkedVersion.isEmpty()) {
                return false
            }

            val splitCheckedVersion = split(checkedVersion, ".")
            val splitRequiredVersion = split(requiredVersion, ".")

            while (splitCheckedVersion.size < 3) {
                splitCheckedVersion.add("0")
            }

            while (splitRequiredVersion.size < 3) {
                splitRequiredVersion.add("0")
            }

            var index = 0
            while (true) {
                // parseLeadingInt reads only leading digits, so "3beta" counts as 3, and a part
                // with no leading number counts as 0.
                if (parseLeadingInt(splitCheckedVersion[index]) < parseLeadingInt(
                        splitRequiredVersion[index]
                    )
                ) {
                    return false
                } else if (parseLeadingInt(splitCheckedVersion[index]) > parseLeadingInt(
                        splitRequiredVersion[index]
                    )
                ) {
                    break
                } else if (index == 2) {
                    break
                }

                index += 1

                if (index > 2) {
                    break
                }
            }

            return true
        }

        /**
         * Returns "" instead of throwing if decoding fails.
         */
        fun bytesToString(data: ByteArray): String {
            try {
                return String(data, Charset.forName("UTF-8"))
            } catch (e: Exception) {
                Log.e("dataToString", "error converting data: $e")
                e.printStackTrace()
            }

            return ""
        }

        fun getFileExtension(filename: String): String {
            var extension = ""

            if (filename.contains(".")) {
                // The extension starts after the last dot, so "a.tar.gz" gives "gz", lowercased.
                extension = filename.substring(filename.lastIndexOf(".") + 1).lowercase(Locale.ROOT)
            }

            return extension
        }

        /**
         * Unlike getFirstPathSegment, a path with no slash gives "" here. "a/b" gives "a", and
         * "/x" gives "".
         */
        fun getFirstPathSegmentOrEmpty(path: String): String {
            var firstSegment = ""

            if (path.contains("/")) {
                firstSegment = path.substring(0, path.indexOf("/"))
            }

            return firstSegment
        }

        fun isNullOrEmpty(value: String?): Boolean {
            return value == null || value == ""
        }

        fun getLineOffsetBelow(textView: TextView, lineOffset: Int): Int {
            // Moves the probe point 40% of the text size below the given y, so a 30px text size
            // adds 12px. The character offset found there is turned into a line index by counting
            // newlines.
            val verticalOffset = (textView.textSize * 0.4).roundToInt()
            val point = Point(0, lineOffset + verticalOffset)
            val characterOffset = getOffsetAt(textView, point)
            return countLinesBefore(textView, characterOffset)
        }

        fun getLineOffsetBelow(textView: ALFlingableTextView, lineOffset: Int): Int {
            return getLineOffsetBelow(textView.textView, lineOffset)
        }

        /**
         * Counts "\n" characters strictly before offset. An offset of 0 gives 0. The count is of
         * newline-separated lines, not of wrapped layout lines.
         */
        fun countLinesBefore(textView: TextView, offset: Int): Int {
            val text = textView.text.toString()

            var line = 0
            var position = offset - 1

            while (position >= 0) {
                val char = text.substring(position, position + 1)

                if (char == "\n") {
                    line++
                }

                position--
            }

            return line
        }

        /**
         * The "_HEADING" variant is looked up only when the default language is "fi". A result
         * above 0 replaces the id, and otherwise the original id is returned.
         */
        fun localizeHeading(context: Context, headingResourceId: Int): Int {
            var localizedHeading = headingResourceId
            val language = Locale.getDefault().language

            if (language == "fi") {
                val localizedHeadingId = ViewUtils.getResourceId(
                    context,
                    ViewUtils.getResourceName(context, headingResourceId) + "_HEADING", "string"
                )

                if (localizedHeadingId > 0) {
                    localizedHeading = localizedHeadingId
                }
            }

            return localizedHeading
        }

        fun toLowerCaseLocale(string: String): String {
            val language = Locale.getDefault().language
            // Under a German default locale the string is returned unchanged. Every other locale
            // lowercases with Locale.ROOT.
            return if (language == "de") {
                string
            } else {
                string.lowercase(Locale.ROOT)
            }
        }

        fun md5String(string: String): String {
            return md5Bytes(stringToBytes(string))
        }

        fun md5Bytes(data: ByteArray): String {
            try {
                // Create MD5 Hash
                val digest = MessageDigest.getInstance("MD5")
                digest.update(data)
                val messageDigest = digest.digest()

                // Create Hex String
                val hexData = BigInteger(1, messageDigest)
                return String.format("%032x", hexData)
            } catch (e: NoSuchAlgorithmException) {
                Log.e("MD5", e.localizedMessage ?: "MD5 not installed")
            }

            return ""
        }

        fun stripExtension(filename: String): String {
            var updatedFilename = filename
            if (updatedFilename.contains(".")) {
                // The cut is at the last dot, so "a.tar.gz" becomes "a.tar".
                updatedFilename = updatedFilename.substring(0, updatedFilename.lastIndexOf("."))
            }

            return updatedFilename
        }

        fun normalizeNewlines(string: String): String {
            // "\r\n" must be replaced before a lone "\r", or each Windows line break would become
            // two newlines.
            return string.replace("\r\n", "\n").replace("\r", "\n")
        }

        fun isTruthy(string: String?): Boolean {
            // Only null, "", "false" and "0" are false. Any other text, such as "FALSE" or " 0",
            // is true.
            return string != null && string != "false" && string != "0" && string != ""
        }


        fun parseLeadingDouble(string: String?): Double {
            var int = 0.0

            try {
                if (string != null && string.isNotEmpty()) {
                    // Replaces the first match with its captured number. Text before the number
                    // stays, so "v1.5" becomes "v1.5" and fails to parse, giving 0.0. "1.2.3" also
                    // gives 0.0, because the digit-and-dot run cannot be read as a double.
                    val numberSignifier = "(-?[\\d\\.]+).*"
                    int = string.replace(numberSignifier.toRegex(), "$1").toDouble()
                }
            } catch (_: Exception) {
            }

            return int
        }

        fun parseLeadingFloat(string: String?): Float {
            var int = 0f

            try {
                if (string != null && string.isNotEmpty()) {
                    val numberSignifier = "(-?[\\d\\.]+).*"
                    // Works like parseLeadingDouble, so "2.5kg" gives 2.5 and anything unparsable
                    // gives 0f.
                    int = string.replace(numberSignifier.toRegex(), "$1").toFloat()
                }
            } catch (_: Exception) {
            }

            return int
        }

        fun parseLeadingInt(string: String?): Int {
            var int = 0

            try {
                if (string != null && string.isNotEmpty()) {
                    // "-3.5" reduces to "-3" and "12px" to "12". Text that does not start with the
                    // number, or that overflows Int, makes toInt throw, and the catch leaves 0.
                    val numberSignifier = "(-?\\d+).*"
                    int = string.replace(numberSignifier.toRegex(), "$1").toInt()
                }
            } catch (_: Exception) {
            }

            return int
        }

        fun parseInt(string: String?): Int {
            return parseLeadingInt(string)
        }

        fun getCharPosition(textView: TextView, position: Int): Point {
            // Gives the top-left corner of the whole line bounds for that offset, so x comes from
            // the line, not from the character.
            val bounds = getTextBounds(textView, position, position)
            return Point(bounds.left, bounds.top)
        }

        fun getTextBounds(textView: TextView, start: Int, end: Int): Rect {
            val rect = Rect()
            // Before the view is laid out there is no layout, and an empty Rect is returned.
            val layout = textView.layout ?: return rect

            var left = textView.width
            // Top starts at a large value and left at the view width, so the first line's bounds
            // replace them in the loop.
            var top = 10000000
            var right = 0
            var bottom = 0

            val lineStart = layout.getLineForOffset(start)
            val lineEnd = layout.getLineForOffset(end)

            // Union of the bounds of every line in the range
            for (line in lineStart..lineEnd) {
                layout.getLineBounds(line, rect)
                left = if (rect.left < left) rect.left else left
                right = if (rect.right > right) rect.right else right
                top = if (rect.top < top) rect.top else top
                bottom = if (rect.bottom > bottom) rect.bottom else bottom
            }

            return Rect(left, top, right, bottom)
        }

        fun getTextBounds(
            textView: ALFlingableTextView,
            start: Int,
            end: Int
        ): Rect {
            return getTextBounds(textView.textView, start, end)
        }

        /**
         * A path without a slash is returned whole, unlike getFirstPathSegmentOrEmpty.
         */
        fun getFirstPathSegment(path: String): String {
            var firstSegment = path
            if (firstSegment.contains("/")) {
                firstSegment = firstSegment.substring(0, firstSegment.indexOf("/"))
            }

            return firstSegment
        }
    }
}
