package app.text

/**
 * A stretch of text given by its start offset and its length.
 */
class TextRange(var start: Int = 0, var length: Int = 0)
