package com.lanritor.bandhelper

import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.media.midi.MidiManager
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import base.ChordUnderlineSpan
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.VirtualMidiService
import data.DataStore
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import popup.ActionEditorPopup
import app.util.Helpers
import java.util.regex.Matcher
import java.util.regex.Pattern

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    private var midiManager: MidiManager? = null
    private var virtualMidiService: VirtualMidiService? = null
    private var dataStore: DataStore? = null
    private var actionEditorPopup: ActionEditorPopup? = null
    private var preferences: SharedPreferences? = null

    private var defaultTextColor = 0
    private var currentLabel = ""
    private var colorBlue = -12604939
    private var stringList = ArrayList<String>()

    fun formatChords(formattedText: Spannable, forPrint: Boolean, forExternalDisplay: Boolean): Spannable {
        var formattedText = formattedText
        val bracketedMode: Int

        var text = formattedText.toString()

        if (text.isEmpty()) return formattedText

        val paint = TextPaint().apply { typeface = lyricsTypeface2 }
        // A one-character slice taken after the formatted text, so it carries any span open at the
        // end of the input; it is reused as the base for scaled spaces.
        val space = SpannableStringBuilder(formattedText).append(" ").subSequence(formattedText.length, formattedText.length + 1)
        val widthSpace = paint.measureText(" ")

        // Result is not read afterwards; the measured width is discarded.
        val m = SpannableStringBuilder(formattedText).append("m").subSequence(formattedText.length, formattedText.length + 1)
        paint.measureText("m")

        var chordsColor = if (forPrint) Color.BLACK else defaultTextColor

        // IDs "10", "11", blank and "0" keep the default or print color; any other ID is looked up
        // as a hex color in the textColors table.
        val chordsColorID = getSetting("chordsColor")
        if (chordsColorID != "10" && chordsColorID != "11"
                && chordsColorID != "" && chordsColorID != "0") {
            chordsColor = Color.parseColor("#" + database.getRecordField(BandDataStore.TableName.textColors, chordsColorID, "hex"))
        }

        val bracketedChords = Helpers.parseLeadingInt(getSetting("bracketedChords"))

        // Mode 1 moves bracketed chords to a line above the lyrics, mode 3 removes them
        if (forExternalDisplay) {
            // External displays never use mode 0 or below; a setting of 0 or an unparsable value
            // becomes 1.
            bracketedMode = maxOf(Helpers.parseLeadingInt(getSetting("externalDisplayBracketedChords")), 1)
        }
        else if ((!forPrint || Helpers.isTruthy(getSetting("shareBracketedChords")))
                && !Helpers.isTruthy(getSetting("bracketedChordsHidden"))) {
            bracketedMode = bracketedChords
        }
        else {
            // Printing without shareBracketedChords, or with bracketedChordsHidden set, always
            // strips the chords.
            bracketedMode = 3
        }

        var usesGermanNotation = "G"

        if (Helpers.isTruthy(getSetting("germanChordNames"))) {
            usesGermanNotation = "H"
        }

        val bracketMatcher: Matcher

        val bracketedChordLine = Pattern.compile("\\[.*?\\]")
        bracketMatcher = bracketedChordLine.matcher(text)

        if (bracketMatcher.find(0)) {
            // Coloring is skipped when chords are removed (mode 3) or when chord coloring is off
            // (blank or "0" ID).
            if (bracketedMode != 3 && chordsColorID != "" && chordsColorID != "0") {
                bracketMatcher.reset()
                while (bracketMatcher.find()) {
                    val start = bracketMatcher.start()
                    val end = bracketMatcher.end()

                    val forgroundSpans = formattedText.getSpans(start, end, ForegroundColorSpan::class.java)
                    if (forgroundSpans.isNotEmpty()) {
                        val span = forgroundSpans[0]
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)
                        val textColor = span.foregroundColor

                        // The existing color span is split around the chord so the chord gets
                        // chordsColor while the text on either side keeps its original color.
                        formattedText.removeSpan(span)

                        if (spanStart < start) {
                            formattedText.setSpan(ForegroundColorSpan(textColor), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        if (spanEnd > end) {
                            formattedText.setSpan(ForegroundColorSpan(textColor), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    formattedText.setSpan(ForegroundColorSpan(chordsColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            if (bracketedMode == 1 || bracketedMode == 3) {
                // The line regex below only matches lines ending in "\n", so a final line without
                // one would be dropped.
                if (text.substring(text.length - 1) != "\n") {
                    text += "\n"
                    formattedText = SpannableStringBuilder(formattedText).append("\n")
                }

                val useOldChordPositioning = Helpers.isTruthy(getSetting("useOldChordPositioning"))

                val lineMatcher: Matcher

                var countSpaces: Int
                var startTrim: Int
                var stopTrim: Int
                var done: Boolean
                var trimFlag: Int

                val outputLines = StringBuilder()
                var outputLinesFormatted = SpannableStringBuilder()
                var lyricsLine: StringBuilder
                var chordsLine: StringBuilder
                var lyricsLineFormatted: SpannableStringBuilder
                var chordsLineFormatted: SpannableStringBuilder

                val seg = Pattern.compile(".*\\n")

                lineMatcher = seg.matcher(text)

                while (lineMatcher.find()) {
                    val lineStart = lineMatcher.start()
                    // lineEnd excludes the newline, so segment and segmentFormatted hold one line
                    // without its terminator.
                    val lineEnd = lineMatcher.end() - 1

                    val segment = text.substring(lineStart, lineEnd)

                    val segmentFormatted = SpannableStringBuilder(SpannableStringBuilder(formattedText).subSequence(lineStart, lineEnd))

                    lyricsLine = StringBuilder(segment)
                    chordsLine = StringBuilder()

                    lyricsLineFormatted = SpannableStringBuilder(segmentFormatted)
                    chordsLineFormatted = SpannableStringBuilder()

                    // add lyrics forground spans
                    val dSpans = formattedText.getSpans(lineStart, lineStart, ForegroundColorSpan::class.java)
                    for (span in dSpans) {
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)
                        val textColor = span.foregroundColor

                        if (spanStart < lineStart) {
                            lyricsLineFormatted.setSpan(ForegroundColorSpan(textColor), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    // add lyrics styling spans
                    val cSpans = formattedText.getSpans(lineStart, lineStart, StyleSpan::class.java)
                    for (span in cSpans) {
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)

                        if (spanStart < lineStart) {
                            if ((span as StyleSpan).style == Typeface.BOLD) {
                                lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            else if (span.style == Typeface.BOLD_ITALIC) {
                                lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD_ITALIC), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            else if (span.style == Typeface.ITALIC) {
                                lyricsLineFormatted.setSpan(StyleSpan(Typeface.ITALIC), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }

                    // add lyrics underline spans
                    val eSpans = formattedText.getSpans(lineStart, lineStart, UnderlineSpan::class.java)
                    for (span in eSpans) {
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)

                        if (spanStart < lineStart) {
                            lyricsLineFormatted.setSpan(ChordUnderlineSpan(), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    val chordMatcher = bracketedChordLine.matcher(segment)

                    if (chordMatcher.find(0)) {
                        val chordInfo: MutableList<String> = mutableListOf()
                        val chordInfoFormatted: MutableList<Spannable> = mutableListOf()
                        val chordLocateRaw: MutableList<Int> = mutableListOf()
                        var shiftLeft = 0
                        var prePend = 0

                        chordMatcher.reset()

                        while (chordMatcher.find()) {
                            val chordStart = chordMatcher.start()
                            val chordEnd = chordMatcher.end()
                            val chordLength = chordEnd - chordStart

                            val oadjStart = chordMatcher.start() + 1
                            val oadjEnd = chordMatcher.end() - 1

                            val oadjLength = oadjEnd - oadjStart

                            // Offsets in the original segment are shifted left by the brackets
                            // already removed and right by padding already inserted. Example: with
                            // "[C]" (3 chars) removed earlier, a chord at 10 maps to 7.
                            val adjStart = chordStart - shiftLeft + prePend
                            val adjEnd = chordEnd - shiftLeft + prePend

                            if (useOldChordPositioning) {
                                // older alignment that pads the chords line and the lyrics line with plain spaces
                                val chordsLineLength = chordsLine.length
                                var adj = adjStart - chordsLineLength
                                // Any chord after the start of the line gets at least one space of
                                // separation from the previous chord.
                                if (adj < 1 && chordStart > 0) adj = 1

                                if (adj > 0) {
                                    countSpaces = 0

                                    do {
                                        countSpaces++

                                        chordsLine.append(" ")
                                        chordsLineFormatted = chordsLineFormatted.append(" ")
                                    } while(countSpaces < adj)
                                }

                                chordsLine.append(segment.substring(oadjStart, oadjEnd))
                                chordsLineFormatted = chordsLineFormatted.append(segmentFormatted.subSequence(oadjStart, oadjEnd))

                                lyricsLine = lyricsLine.replace(adjStart, adjEnd, "")
                                lyricsLineFormatted = lyricsLineFormatted.replace(adjStart, adjEnd, "")

                                // If the chords line already extends past this chord's lyric
                                // position, the lyrics are padded with that many spaces so the
                                // next syllable still falls under its chord.
                                countSpaces = maxOf(chordsLineLength + adj - adjStart, 0)

                                if (countSpaces > 0) {
                                    var spacesInserted = 0

                                    do {
                                        spacesInserted++

                                        lyricsLine.insert(adjStart, " ")
                                        lyricsLineFormatted.insert(adjStart, " ")
                                    } while(spacesInserted < countSpaces)
                                }

                                shiftLeft += adjEnd - adjStart
                                prePend += countSpaces
                            }
                            else {
                                // collect chords and their positions, chords at the same position are joined
                                val chordString = segment.substring(oadjStart, oadjEnd)
                                val chordStringFormatted = segmentFormatted.subSequence(oadjStart, oadjEnd) as Spannable

                                // Two brackets that collapse to the same lyric position (for
                                // example "[C][G]") are joined with a space into one chord entry.
                                if (chordInfo.isNotEmpty() && (chordLocateRaw.last() == adjStart)) {
                                    chordInfo[chordInfo.size -1] += " $chordString"
                                    chordInfoFormatted[chordInfoFormatted.size -1] = SpannableStringBuilder(chordInfoFormatted[chordInfoFormatted.size -1]).append(space).append(chordStringFormatted)
                                }
                                else {
                                    chordLocateRaw.add(adjStart)
                                    chordInfo.add(chordString)
                                    chordInfoFormatted.add(chordStringFormatted)
                                }

                                lyricsLine = lyricsLine.replace(adjStart, adjEnd, "")
                                lyricsLineFormatted = lyricsLineFormatted.replace(adjStart, adjEnd, "")

                                shiftLeft += adjEnd - adjStart

                            }

                            // add moved string styling spans (lyrics)
                            val bSpans = segmentFormatted.getSpans(chordStart, chordEnd, StyleSpan::class.java)
                            for (span in bSpans) {
                                val spanStart = segmentFormatted.getSpanStart(span)
                                val spanEnd = segmentFormatted.getSpanEnd(span)

                                // A style span that starts inside the bracket and runs past it is
                                // carried onto the lyrics after the removed chord, shortened by
                                // the bracket length.
                                if (spanStart >= chordStart && spanEnd > chordEnd) {
                                    if ((span as StyleSpan).style == Typeface.BOLD) {
                                        lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD), adjStart, minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.BOLD_ITALIC) {
                                        lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD_ITALIC), adjStart, minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.ITALIC) {
                                        lyricsLineFormatted.setSpan(StyleSpan(Typeface.ITALIC), adjStart, minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                }

                                // add moved string styling spans (chords)
                                if (spanStart < chordStart && spanEnd > chordEnd) {
                                    if ((span as StyleSpan).style == Typeface.BOLD) {
                                        chordsLineFormatted.setSpan(StyleSpan(Typeface.BOLD), maxOf(chordsLine.length - oadjLength, 0), chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.BOLD_ITALIC) {
                                        chordsLineFormatted.setSpan(StyleSpan(Typeface.BOLD_ITALIC), maxOf(chordsLine.length - oadjLength, 0), chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.ITALIC) {
                                        chordsLineFormatted.setSpan(StyleSpan(Typeface.ITALIC), maxOf(chordsLine.length - oadjLength, 0), chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                }
                            }

                            // add spans for moved string underlining (lyrics)
                            val fSpans = segmentFormatted.getSpans(chordStart, chordEnd, UnderlineSpan::class.java)
                            for (span in fSpans) {
                                val spanStart = segmentFormatted.getSpanStart(span)
                                val spanEnd = segmentFormatted.getSpanEnd(span)

                                if (spanStart >= chordStart && spanEnd > chordEnd) {
                                    lyricsLineFormatted.setSpan(ChordUnderlineSpan(), maxOf(adjStart, 0), minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }

                                // add moved string underlining (chords)
                                if (spanStart >= chordStart && spanEnd > chordEnd) {
                                    // This start can go negative under new positioning, where
                                    // chordsLine is empty during the scan.
                                    chordsLineFormatted.setSpan(ChordUnderlineSpan(), chordsLine.length - oadjLength, chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                            }
                        } // end while match find
                        if (chordInfo.size > 0) {
                            var masterCount = 0

                            for (k in chordInfo.indices) {
                                val chordName = chordInfo[k]
                                var aSpan: Spannable = chordInfoFormatted[k]

                                // masterCount counts the scaled spaces already inserted into the
                                // lyrics, so later chord positions shift by that many characters.
                                val pointLoc = chordLocateRaw[k] + masterCount

                                if (k == 0 && pointLoc > 0) {
                                    val firstSubSegFormatted = lyricsLineFormatted.subSequence(0, pointLoc)

                                    // lead the chords line with a space scaled to the width of the lyrics before the first chord
                                    val aNewSpaceFormatted = SpannableStringBuilder(space)
                                    val aFirstSubSegWidth = paint.measureText(firstSubSegFormatted.toString())
                                    // Example: lyrics 60px wide before the first chord and a 10px
                                    // space give ScaleX 6, so one space fills the 60px.
                                    aNewSpaceFormatted.setSpan(ScaleXSpan(aFirstSubSegWidth / widthSpace), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                    chordsLine.append(" ")
                                    chordsLineFormatted = chordsLineFormatted.append(aNewSpaceFormatted)
                                }

                                // scale the space after each chord but the last so the next chord lines up with its lyrics
                                if (k < (chordInfo.size - 1)) {
                                    val next = k + 1
                                    val location2 = chordLocateRaw[next] + masterCount
                                    val subSegFormatted = lyricsLineFormatted.subSequence(pointLoc, location2)
                                    val subSegWidth = paint.measureText(subSegFormatted.toString())
                                    val chordWidth = paint.measureText(aSpan.toString())
                                    var spaceWidth = subSegWidth - chordWidth

                                    // When the chord is wider than its lyrics, one space is
                                    // inserted at the next chord's position and scaled so the gap
                                    // becomes exactly one normal space. Example: space 10, gap −4
                                    // gives scale 1.4 for 14px.
                                    if (spaceWidth < widthSpace) {
                                        // lyrics too short for the chord, widen them with a scaled space
                                        val newStartLyrics = location2 + 1

                                        lyricsLineFormatted = SpannableStringBuilder(lyricsLineFormatted).insert(location2, " ")
                                        lyricsLineFormatted.setSpan(ScaleXSpan((widthSpace - spaceWidth) / widthSpace), location2, newStartLyrics, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        spaceWidth = widthSpace
                                        masterCount++
                                    }

                                    aSpan = SpannableStringBuilder(aSpan).append(" ")
                                    // Example: 80px of lyrics under a 30px chord leaves 50px, a
                                    // scale of 5 on a 10px space.
                                    aSpan.setSpan(ScaleXSpan(spaceWidth / widthSpace), aSpan.length - 1, aSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                }

                                chordsLine.append(" $chordName")
                                chordsLineFormatted = chordsLineFormatted.append(aSpan)

                            }
                        } // end if found chords

                        // Only mode 1 prints the chords line; mode 3 drops it but still removes
                        // the brackets from the lyrics.
                        if (chordsLine.toString() != "" && bracketedMode == 1) {
                            outputLines.append(chordsLine)
                            outputLines.append("\n")
                            outputLinesFormatted = outputLinesFormatted.append(chordsLineFormatted).append("\n")
                        }

                        // skip lyrics lines that are blank once the chords are removed
                        stopTrim = lyricsLine.length - 1

                        startTrim = 0
                        done = false
                        trimFlag = 0

                        // Non-breaking spaces count as blanks, so a line holding only those and
                        // chords is dropped.
                        val tempLine = lyricsLine.toString().replace("\u00A0", " ")

                        while (startTrim <= stopTrim && !done) {
                            // Scans forward from the start until a non-blank character is found,
                            // then backward from the end; characters at or below ' ', including
                            // control characters, count as blank.
                            val spaceFlagStart = (tempLine[if (trimFlag == 0) startTrim else stopTrim] <= ' ')

                            if (trimFlag == 0) {
                                if (!spaceFlagStart) trimFlag = 1
                                else startTrim++
                            }
                            else if (!spaceFlagStart) done = true
                            else stopTrim--
                        }

                        // On an empty line stopTrim is −1 and startTrim 0, giving an empty slice,
                        // so the line is dropped.
                        if (tempLine.subSequence(startTrim, stopTrim + 1).toString() != "") {
                            outputLines.append(lyricsLine)
                            outputLines.append("\n")
                            outputLinesFormatted = outputLinesFormatted.append(lyricsLineFormatted).append("\n")
                        }
                    } // end if chords detected
                    else {
                        // Lines without chords are copied unchanged, so blank lines with no chords
                        // survive.
                        outputLines.append(lyricsLine)
                        outputLines.append("\n")
                        outputLinesFormatted = outputLinesFormatted.append(lyricsLineFormatted).append("\n")
                    }
                }

                text = outputLines.toString()
                formattedText = outputLinesFormatted
            } // end if (bracketedMode == 1 || bracketedMode == 3) {
        } // end if bracketed chords detected
        else { // no bracketed chords detected
            if (chordsColorID != "" && chordsColorID != "0") {

                val amMinor: Pattern
                val amMinorMain: Pattern
                val emMinor: Pattern
                val emMinorMain: Pattern

                var locationLeft: Int
                var locationRight: Int

                var mainSub: String
                var mainSubEndTest: Int
                var mainSubEndTestString: String
                var flagAmChord: Boolean
                var flagEmChord: Boolean

                // The trailing space lets a chord at the very end of the text satisfy the final
                // [^\w'] of the chord pattern.
                val textTemp = "$text "

                // The letter range runs A–G, or A–H with German names; the match always consumes
                // one non-word, non-apostrophe character after the chord, which is why
                // locationRight below steps back one.
                val mainChord = Pattern.compile("\\b[A-$usesGermanNotation][b#\u266D\u266F]*\\d*(m|min|maj|Maj|\u25B3|dim|\u00B0|\u00F8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(\\/[A-$usesGermanNotation][b#\u266D\u266F]*)*[^\\w']")

                amMinor = Pattern.compile("^Am?[^#\\w]")
                amMinorMain = Pattern.compile("^\\W*[A-" + usesGermanNotation + "][b#\u266D\u266F]*\\d*(m|min|maj|Maj|\u25B3|dim|\u00B0|\u00F8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(\\/[A-" + usesGermanNotation + "][b#\u266D\u266F]*)*[^\\w']")
                emMinor = Pattern.compile("^Em?[^#\\w]")
                emMinorMain = Pattern.compile("^\\W*[A-" + usesGermanNotation + "][b#\u266D\u266F]*\\d*(m|min|maj|Maj|\u25B3|dim|\u00B0|\u00F8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(\\/[A-" + usesGermanNotation + "][b#\u266D\u266F]*)*[^\\w']")

                val chordMatcher = mainChord.matcher(textTemp)

                while (chordMatcher.find()) {
                    locationLeft = chordMatcher.start()
                    // Excludes the terminating character the pattern consumed, so the color span
                    // covers only the chord text.
                    locationRight = chordMatcher.end() - 1
                    mainSub = textTemp.substring(chordMatcher.start(), textTemp.length)

                    // an "A" or "Am" only counts when it starts a line
                    flagAmChord = amMinor.matcher(mainSub).find(0)
                    if (flagAmChord && locationLeft != 0) {
                        mainSubEndTest = locationLeft - 1

                        // locationLeft is at least 1 here, so the one-character substring before
                        // the chord is in range; any other preceding character clears the flag and
                        // the chord is colored.
                        flagAmChord = textTemp.substring(mainSubEndTest, locationLeft) == "\n"
                    }
                    // check the rest of the line after "A" or "Am"
                    if (flagAmChord) {
                        var start = 0
                        val end = 2
                        mainSubEndTest = start + end

                        // textTemp always ends in an added space and amMinor needs a character
                        // after "A", so locationLeft + 2 stays within the string.
                        if (textTemp.substring(locationLeft + 1, locationLeft + 2) != "m") {
                            start++
                        }

                        // With "Am" start stays 0 and the tail begins two characters after the
                        // chord; with a bare "A" start becomes 1 and the tail begins one character
                        // after it, so the character that follows the chord letters is always
                        // included.
                        mainSubEndTestString = textTemp.substring(mainSubEndTest + locationLeft - start)
                        start = mainSubEndTestString.indexOf("\n")

                        if (start > -1) mainSubEndTestString = mainSubEndTestString.substring(0, start) // do not search beyond next line so end here

                        // String.replace here is a literal replacement, not a regex, so the
                        // "^\\W+(.*)" text only changes a string that contains it verbatim; the
                        // appended "." makes the length test below false when nothing followed the
                        // chord on its line.
                        mainSubEndTestString = mainSubEndTestString.replace("^\\W+(.*)", "$1") + "."

                        // a word when more text follows that is not another chord
                        flagAmChord = mainSubEndTestString.length > 1 && !amMinorMain.matcher(mainSubEndTestString).find(0)
                    }

                    // an "E" or "Em" only counts when it starts a line
                    flagEmChord = emMinor.matcher(mainSub).find(0)
                    if (flagEmChord && locationLeft != 0) {
                        mainSubEndTest = locationLeft - 1

                        flagEmChord = textTemp.substring(mainSubEndTest, locationLeft) == "\n"
                    }
                    // check the rest of the line after "E" or "Em"
                    if (flagEmChord) {
                        var start = 0
                        val end = 2
                        mainSubEndTest = start + end

                        // Same offset rule as for "Am": "Em" skips two characters, a bare "E"
                        // skips one.
                        if (textTemp.substring(locationLeft + 1, locationLeft + 2) != "m") {
                            start++
                        }

                        mainSubEndTestString = textTemp.substring(mainSubEndTest + locationLeft - start)

                        start = mainSubEndTestString.indexOf("\n")

                        if (start > -1) mainSubEndTestString = mainSubEndTestString.substring(0, start) // do not search beyond next line so end here

                        // As above, this is a literal replace; the added "." keeps the length
                        // above 1 whenever any text follows "E" or "Em" on the line.
                        mainSubEndTestString = mainSubEndTestString.replace("^\\W+(.*)", "$1") + "."

                        // a word when more text follows that is not another chord
                        flagEmChord = mainSubEndTestString.length > 1 && !emMinorMain.matcher(mainSubEndTestString).find(0)
                    }

                    // color the chord unless it looks like a word starting a line of text
                    if (!flagAmChord && !flagEmChord) {
                        // Offsets come from textTemp, which only has one extra trailing character,
                        // so they are valid in formattedText because locationRight never exceeds
                        // the original length.
                        formattedText.setSpan(ForegroundColorSpan(chordsColor), locationLeft, locationRight,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

            } // end if enable chord color

        } // end no bracketed chords detected


        return formattedText
    }
}
