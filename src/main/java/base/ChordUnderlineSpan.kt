package base

import android.text.style.UnderlineSpan

/**
 * An underline carried over from formatted song text onto a laid-out chord or lyrics line.
 */
class ChordUnderlineSpan : UnderlineSpan()
