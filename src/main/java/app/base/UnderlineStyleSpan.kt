package app.base

import android.text.style.UnderlineSpan

/**
 * An underline set as text formatting, told apart from the underlines the keyboard puts on text
 * being composed.
 */
class UnderlineStyleSpan : UnderlineSpan()
