package app.util

/** TextHelper under the name the settings code calls it by. */
typealias PrefUtils = TextHelper
