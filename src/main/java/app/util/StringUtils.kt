/*
 * Each companion function passes its arguments straight to one TextHelper function and returns the
 * result unchanged, so handling of null or empty input is TextHelper's. Without @JvmStatic, Java
 * reaches them through StringUtils.Companion.
 */
package app.util

import android.content.Context

/**
 * The text helpers under the names the event editor calls them by; each hands on to TextHelper.
 */
class StringUtils {
    companion object {
        fun stringToArray(string: String?, delimiter: String): ArrayList<String> {
            return TextHelper.split(string, delimiter)
        }

        fun arrayToString(array: Iterable<*>?, delimiter: String): String {
            return TextHelper.join2(array, delimiter)
        }

        fun toInt(string: String?): Int {
            return TextHelper.parseLeadingInt(string)
        }

        fun isTrue(string: String?): Boolean {
            return TextHelper.isTruthy(string)
        }

        fun lowercase(string: String): String {
            return TextHelper.toLowerCaseLocale(string)
        }

        fun getTermResource(context: Context, resourceId: Int): Int {
            return TextHelper.localizeHeading(context, resourceId)
        }
    }
}
