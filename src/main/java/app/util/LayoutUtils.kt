package app.util

/** The view helpers as one value: `utils.x` in Kotlin, `utils.x` in Java. */
@JvmField
val utils = ViewUtils

/** ViewUtils under the name the layout code calls it by. */
typealias LayoutUtils = ViewUtils
