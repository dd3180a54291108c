package app.util

/** ViewUtils under the name the buttons and toolbars call it by. */
typealias DisplayUtils = ViewUtils
