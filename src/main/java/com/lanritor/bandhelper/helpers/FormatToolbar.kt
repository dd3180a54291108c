/*
 * Wraps an EditText with a toolbar that toggles bold, italic, underline and color spans on the
 * selection, clears formatting across whole lines, inserts named marker symbols and converts chord
 * brackets. When there is no selection, a button press arms a pending format instead, and
 * applyPendingFormat applies it to each character typed from the remembered offset. Every span
 * change goes through applyFormat, which edits the live Spannable and hands it back to setText;
 * setText restores the selection and refreshes the buttons. Undo and redo keep full text copies on
 * two stacks, fed by saveTextSnapshot and saveUndoState from the TextWatcher callbacks. Marker and
 * ChordPro dialogs report back through a headless MarkerDialogResult fragment keyed by request
 * code.
 */
package com.lanritor.bandhelper.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.base.UnderlineStyleSpan
import app.table.ItemEditFragment
import app.text.TextRange
import app.util.utils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.ChordFormat.FormatKind
import java.util.Date
import kotlin.math.roundToInt

/**
 * The toolbar edits textView's own Editable in place, and fragment supplies the activity, the
 * fragment manager for dialogs and the color popup menu; allowMarkers and allowChordpro only
 * decide whether those two buttons can be enabled.
 */
class FormatToolbar(
    context: Context,
    var fragment: ImportPickerFragment,
    var textView: EditText,
    allowMarkers: Boolean,
    allowChordpro: Boolean
) : RelativeLayout(context), View.OnClickListener, TextWatcher {

    /**
     * Each button is looked up from the inflated layout in init; updateButtons sets its alpha and
     * attaches or clears this as its click listener on every refresh, so a disabled button ignores
     * taps.
     */
    var boldButton: ImageButton
    var italicButton: ImageButton
    var underlineButton: ImageButton
    var colorButton: ImageButton
    var clearButton: ImageButton
    var markerButton: ImageButton
    var chordproButton: ImageButton
    var undoButton: ImageButton
    var redoButton: ImageButton
    /**
     * The normal images depend on the color theme read in init, while updateButtons swaps to the
     * matching Selected image when the format covers the selection or is pending.
     */
    var boldButtonImageResource: Int = 0
    var boldButtonSelectedImageResource: Int = 0
    var italicButtonImageResource: Int = 0
    var italicButtonSelectedImageResource: Int = 0
    var underlineButtonImageResource: Int = 0
    var underlineButtonSelectedImageResource: Int = 0
    var colorButtonImageResource: Int = 0
    var colorButtonSelectedImageResource: Int = 0
    var clearButtonImageResource: Int = 0
    var markerButtonImageResource: Int = 0
    var markerButtonSelectedImageResource: Int = 0
    var chordproButtonImageResource: Int = 0
    var undoButtonImageResource: Int = 0
    var redoButtonImageResource: Int = 0

    var markers: ArrayList<String>
    /**
     * Holds the last Spannable passed to setText.
     */
    var formattedText: Spannable? = null
    var formatting: ArrayList<HashMap<String, Any>>
    var allowMarkers: Boolean
    var allowChordpro: Boolean
    /**
     * Both stacks hold whole-text copies with the newest at the end; undo moves the current text
     * onto redoStates, and saveUndoState pushes previousText onto undoStates.
     */
    var undoStates: ArrayList<Spannable>
    var redoStates: ArrayList<Spannable>
    /**
     * Copy of the text after the last tracked change, which saveUndoState pushes as the state undo
     * returns to; it stays null until updateEditing first turns editing on, and afterTextChanged
     * does no undo tracking while it is null.
     */
    var previousText: Spannable? = null
    var lastUpdated: Long
    /**
     * colorNames and colorIds are parallel lists, so a popup menu index selects the id at the same
     * position.
     */
    var colorNames: ArrayList<String>
    var colorIds: ArrayList<String>

    //Pending, about to format
    var formatNextEnteredText = false
    /**
     * Offset where the next typed character is expected; applyPendingFormat formats from here up
     * to the cursor and then advances it by one, and onCursorMoved drops the pending format when
     * the selection starts anywhere else.
     */
    var formatNextEnteredTextFromLocation = 0
    var formatNextEnteredTextToggleBold = false
    var formatNextEnteredTextToggleItalic = false
    var formatNextEnteredTextToggleUnderline = false
    var formatNextEnteredTextToggleColor = false
    /**
     * Color int that applyPendingFormat applies; only colorSelected sets it and resetPendingFormat
     * clears it.
     */
    var formatNextEnteredTextValue: Any? = null

    //States
    var textRecentlyChanged = false
    /**
     * Together with textRecentlyChanged this groups consecutive typing into one undo step:
     * afterTextChanged clears this flag, and a second cursor move without an edit in between
     * clears textRecentlyChanged so the next edit starts a new step.
     */
    var selectionRecentlyChanged = false
    /**
     * undoing stops setText from restoring the old selection and stops saveUndoState from pushing,
     * redoing keeps the redo stack from being cleared, editing enables the buttons, and updating
     * marks a change made by setText itself.
     */
    private var undoing = false
    private var redoing = false
    private var editing = false
    private var updating = false

    fun setUndoing(undoing: Boolean) {
        this.undoing = undoing
    }

    fun setRedoing(redoing: Boolean) {
        this.redoing = redoing
    }

    fun setEditing(editing: Boolean) {
        this.editing = editing
    }

    /**
     * While updating is true, onTextChanged skips the pending format and onCursorMoved keeps it,
     * as happens during setText's own change.
     */
    fun setUpdating(updating: Boolean) {
        this.updating = updating
    }

    /**
     * Turns a confirmed single tap on the text view into a call to onMarkerTapped with a point
     * local to that view.
     */
    inner class MarkerTapListener(view: View) : GestureDetector.SimpleOnGestureListener() {
        private val mView: View = view

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {

            //Get point of tap
            val pointX = event.rawX
            val pointY = event.rawY

            //Subtract x and y from location of view on the screen
            val location = utils.getViewScreenRect(mView)
            // Raw coordinates are screen based, so the view's screen rect is subtracted; a tap at
            // raw (300, 500) on a view whose rect starts at (100, 200) gives (200, 300).
            val pointXLocal = pointX - location.left
            val pointYLocal = pointY - location.top
            val localPoint = Point(pointXLocal.roundToInt(), pointYLocal.roundToInt())

            onMarkerTapped(localPoint)
            // Returning true marks the tap as handled by the detector; the touch listener set in
            // init still returns false, so the EditText keeps its normal touch handling.
            return true
        }

    }

    /**
     * Headless fragment added by the toolbar as the target of each InputDialogFragment; it keeps
     * the toolbar and the marker index so the dialog outcome can be routed back to them.
     */
    @SuppressLint("ValidFragment")
    class MarkerDialogResult(val parent: FormatToolbar, val markerIndex: Int) : ImportPickerFragment() {

        /**
         * Each request code matches the one the toolbar passed to setTargetFragment for that
         * dialog, and resultCode 1 is the confirming choice in every case, with 2 meaning delete
         * for the marker edit dialog.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {

            //Check dialog result
            if (requestCode == utils.toUnsignedShort(R.id.markerAdd)) {

                if (resultCode == 1) {
                    // The typed name comes back in the inputText extra; a missing extra or null
                    // data leaves the text unchanged.
                    val markerName = resultData?.getStringExtra("inputText")
                    if (markerName != null) {
                        parent.insertMarker(markerName)
                    }
                }

            } else if (requestCode == utils.toUnsignedShort(R.id.markerRename)) {

                if (resultCode == 1) {
                    val markerName = resultData?.getStringExtra("inputText")
                    if (markerName != null) {
                        parent.setMarkerName(markerIndex, markerName)
                    }
                }

            } else if (requestCode == utils.toUnsignedShort(R.id.markerEdit)) {

                //Rename or delete
                if (resultCode == 1) {
                    // Rename opens a second dialog from renameMarker, and its result comes back to
                    // a new MarkerDialogResult under the markerRename code.
                    parent.renameMarker(markerIndex)
                } else if (resultCode == 2) {
                    parent.deleteMarkerAt(markerIndex)
                }

            } else if (requestCode == utils.toUnsignedShort(R.id.confirmRemoveSquareBrackets)) {

                //Confirm
                if (resultCode == 1) {
                    parent.removeSquareBrackets()
                }

            } else if (requestCode == utils.toUnsignedShort(R.id.confirmConvertToChordpro)) {

                //Confirm
                if (resultCode == 1) {
                    parent.convertToChordpro()
                }

            }
        }
    }

    /**
     * Setup order matters: the layout must be inflated before findViewById, and the color lists
     * must be filled before showColorPicker can build its menu.
     */
    init {

        //Remember options
        this.fragment = fragment
        this.textView = textView

        //Initialize
        formatting = ArrayList()
        markers = ArrayList()
        this.allowMarkers = allowMarkers
        this.allowChordpro = allowChordpro
        undoStates = ArrayList()
        redoStates = ArrayList()
        lastUpdated = Date().time

        //Inflate layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing true attaches the inflated layout directly to this RelativeLayout, so the
        // buttons are children of the toolbar.
        inflater.inflate(R.layout.format_toolbar, this, true)

        //Get references
        boldButton = this.findViewById(R.id.icon_formatting_bold)
        italicButton = this.findViewById(R.id.icon_formatting_italic)
        underlineButton = this.findViewById(R.id.icon_formatting_underline)
        colorButton = this.findViewById(R.id.icon_formatting_color)
        clearButton = this.findViewById(R.id.icon_formatting_clear)
        markerButton = this.findViewById(R.id.icon_formatting_marker)
        chordproButton = this.findViewById(R.id.icon_formatting_chordpro)
        undoButton = this.findViewById(R.id.icon_formatting_undo)
        redoButton = this.findViewById(R.id.icon_formatting_redo)

        //Get current color theme and pick the matching drawable resources
        val theme = App.instance.getSetting("colorTheme")
        // The colorTheme setting is compared as a leading integer against ColorTheme ordinals,
        // here and again when filtering colorIds.
        val colorTheme = TextHelper.parseLeadingInt(theme)
        // Only the normal images differ between themes; the Selected images assigned after this
        // block are the same for both.
        if (colorTheme == ColorTheme.dark.ordinal) {
            boldButtonImageResource = 2131099875
            italicButtonImageResource = 2131099889
            underlineButtonImageResource = 2131099907
            colorButtonImageResource = 2131099886
            clearButtonImageResource = 2131099884
            markerButtonImageResource = 2131099895
            chordproButtonImageResource = 2131099881
            undoButtonImageResource = 2131099910
            redoButtonImageResource = 2131099901
        } else {
            boldButtonImageResource = 2131099874
            italicButtonImageResource = 2131099888
            underlineButtonImageResource = 2131099906
            colorButtonImageResource = 2131099885
            clearButtonImageResource = 2131099883
            markerButtonImageResource = 2131099894
            chordproButtonImageResource = 2131099880
            undoButtonImageResource = 2131099909
            redoButtonImageResource = 2131099900
        }
        boldButtonSelectedImageResource = 2131099876
        italicButtonSelectedImageResource = 2131099890
        underlineButtonSelectedImageResource = 2131099908
        colorButtonSelectedImageResource = 2131099887
        markerButtonSelectedImageResource = 2131099896

        //List of colors
        colorNames = ArrayList()
        // Ids come back in sortOrder order, which sets the order of the color menu.
        colorIds = App.instance.database.listIds(BandDataStore.TableName.textColors, "sortOrder", false, false)
        //Remove white or black depending on the current color theme
        if (TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal) {
            colorIds.remove("11")
        } else {
            colorIds.remove("10")
        }
        // One database lookup per remaining id builds colorNames in the same order as colorIds.
        for (colorId in colorIds) {
            val colorName = App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "name")
            colorNames.add(colorName)
        }

        //If marker editing is enabled then respond to taps
        if (allowMarkers) {
            // The detector is created only when markers are allowed, so taps never reach
            // onMarkerTapped otherwise.
            val detector = GestureDetector(fragment.requireActivity(), MarkerTapListener(textView))
            textView.setOnTouchListener { v, event ->
                detector.onTouchEvent(event)
                // The lambda returns false so the touch is not consumed and the EditText still
                // moves the cursor and selects text.
                false
            }
        }
    }

    /**
     * Returns the selection as a start and length whatever the drag direction; a selection from 8
     * back to 3 becomes TextRange(3, 5), and a cursor at 4 becomes TextRange(4, 0).
     */
    fun getRange(): TextRange {
        var selStart = textView.selectionStart
        var selEnd = textView.selectionEnd
        if (selStart > selEnd) {
            selStart = textView.selectionEnd
            selEnd = textView.selectionStart
        }
        // Each call builds a new TextRange, which matters because applyFormat, isFormatted and
        // extendRange change the start and length of the range they are given.
        return TextRange(selStart, selEnd - selStart)
    }

    /**
     * Returns the EditText's live Editable, so span changes made on it show at once and the undo
     * code must copy it before storing it.
     */
    fun getText(): Spannable {
        return this.textView.text
    }

    /**
     * Toggles one format over range on the live text: when isFormatted reports that the whole
     * range already has the format, the matching span is removed and any part of it outside the
     * range is put back; otherwise a new span is added. Empty ranges and starts past the last
     * character do nothing, and the end is clamped to the text length. FormatKind.none strips
     * every style, underline and color span in the range, and FormatKind.marker attaches value as
     * the span object.
     */
    fun applyFormat(type: FormatKind, value: Any?, range: TextRange) {
        if (range.length <= 0) {
            return
        }

        //Check if format is already applied
        val text = getText()
        // isFormatted changes the range only when its length is 0, which has already returned
        // here, so the range stays as passed.
        val isFormatted = isFormatted(type, value, text, range)
        if (range.length < 0) {
            range.length = 0
        }
        if (range.start > text.length - 1) {
            return
        }
        // A range running past the end is clamped; for text of length 10, TextRange(8, 5) becomes
        // TextRange(8, 2).
        if (range.start + range.length > text.length) {
            range.length = text.length - range.start
        }

        //Set or remove span
        val formatStart = range.start
        var formatEnd = range.start + range.length
        if (type == FormatKind.bold) {
            //Toggle
            if (isFormatted) {
                // Only the first span with a bold style is split; for bold over 2..10, removing
                // bold over 4..6 leaves bold spans on 2..4 and 6..10.
                val existingSpans = text.getSpans(formatStart, formatEnd, StyleSpan::class.java)
                for (existingSpan in existingSpans) {
                    if (existingSpan.style == Typeface.BOLD || existingSpan.style == Typeface.BOLD_ITALIC) {
                        val spanStart = text.getSpanStart(existingSpan)
                        val spanEnd = text.getSpanEnd(existingSpan)
                        //Existing
                        text.removeSpan(existingSpan)
                        //Add new span if old was bold and italic
                        if (existingSpan.style == Typeface.BOLD_ITALIC) {
                            // A bold-italic span loses only its bold part, so the selected range
                            // keeps italic.
                            text.setSpan(StyleSpan(Typeface.ITALIC), formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        }
                        //Start
                        if (spanStart < formatStart) {
                            // The pieces outside the range keep the old style, so a bold-italic
                            // span split this way stays bold-italic on both sides.
                            text.setSpan(StyleSpan(existingSpan.style), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        }
                        //End
                        if (spanEnd > formatEnd) {
                            text.setSpan(StyleSpan(existingSpan.style), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        }
                        break
                    }
                }
            } else {
                //Check if bold range
                val isBoldRange = isFormatted(FormatKind.italic, null, text, TextRange(formatStart, formatEnd - formatStart))
                val newStyle: Int
                if (isBoldRange) {
                    newStyle = Typeface.BOLD_ITALIC
                } else {
                    newStyle = Typeface.BOLD
                }
                // SPAN_EXCLUSIVE_INCLUSIVE lets the span grow when text is inserted at its end, so
                // typing right after a formatted run continues the style.
                text.setSpan(StyleSpan(newStyle), formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        } else if (type == FormatKind.italic) {
            //Toggle
            if (isFormatted) {
                val existingSpans = text.getSpans(formatStart, formatEnd, StyleSpan::class.java)
                for (existingSpan in existingSpans) {
                    if (existingSpan.style == Typeface.ITALIC || existingSpan.style == Typeface.BOLD_ITALIC) {
                        val spanStart = text.getSpanStart(existingSpan)
                        val spanEnd = text.getSpanEnd(existingSpan)
                        //Existing
                        text.removeSpan(existingSpan)
                        //Add new span if old was bold and italic
                        if (existingSpan.style == Typeface.BOLD_ITALIC) {
                            // Mirror of the bold case: only the italic part of a bold-italic span
                            // is removed and bold stays on the range.
                            text.setSpan(StyleSpan(Typeface.BOLD), formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        }
                        //Start
                        if (spanStart < formatStart) {
                            text.setSpan(StyleSpan(existingSpan.style), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        }
                        //End
                        if (spanEnd > formatEnd) {
                            text.setSpan(StyleSpan(existingSpan.style), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        }
                        break
                    }
                }
            } else {
                //Check if bold span
                val isBoldSpan = App.instance.hasBoldSpan(text, formatStart, formatEnd)
                val newStyle: Int
                if (isBoldSpan) {
                    newStyle = Typeface.BOLD_ITALIC
                } else {
                    newStyle = Typeface.ITALIC
                }
                text.setSpan(StyleSpan(newStyle), formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        } else if (type == FormatKind.underline) {
            //Toggle
            if (isFormatted) {
                // Only the first UnderlineSpan found over the range is removed and split, and it
                // is put back as UnderlineStyleSpan pieces outside the range.
                val existingSpan = text.getSpans(formatStart, formatEnd, UnderlineSpan::class.java)[0]
                val spanStart = text.getSpanStart(existingSpan)
                val spanEnd = text.getSpanEnd(existingSpan)
                //Existing
                text.removeSpan(existingSpan)
                //Start
                if (spanStart < formatStart) {
                    text.setSpan(UnderlineStyleSpan(), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
                //End
                if (spanEnd > formatEnd) {
                    text.setSpan(UnderlineStyleSpan(), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }

            } else {
                text.setSpan(UnderlineStyleSpan(), formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        } else if (type == FormatKind.color) {
            //Toggle
            val colorValue = value as Int
            if (isFormatted) {
                // When several color spans overlap, the last one with the requested color is
                // preferred, otherwise the first one found; only that span is split.
                val existingSpan = text.getSpans(formatStart, formatEnd, ForegroundColorSpan::class.java).let { spans -> spans.lastOrNull { it.foregroundColor == colorValue } ?: spans[0] }
                val spanStart = text.getSpanStart(existingSpan)
                val spanEnd = text.getSpanEnd(existingSpan)
                //Existing
                text.removeSpan(existingSpan)
                //Start
                if (spanStart < formatStart) {
                    text.setSpan(ForegroundColorSpan(existingSpan.foregroundColor), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
                //End
                if (spanEnd > formatEnd) {
                    text.setSpan(ForegroundColorSpan(existingSpan.foregroundColor), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
            } else {
                text.setSpan(ForegroundColorSpan(colorValue), formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        } else if (type == FormatKind.none) {
            //Remove span
            val styleSpans = text.getSpans(formatStart, formatEnd, StyleSpan::class.java)
            for (existingSpan in styleSpans) {
                if (existingSpan.style == Typeface.BOLD || existingSpan.style == Typeface.ITALIC || existingSpan.style == Typeface.BOLD_ITALIC) {
                    val spanStart = text.getSpanStart(existingSpan)
                    val spanEnd = text.getSpanEnd(existingSpan)
                    text.removeSpan(existingSpan)
                    //Start
                    if (spanStart < formatStart) {
                        text.setSpan(StyleSpan(existingSpan.style), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    }
                    //End
                    if (spanEnd > formatEnd) {
                        text.setSpan(StyleSpan(existingSpan.style), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    }
                }
            }
            // Any UnderlineSpan is removed here, but the restored outer parts are always
            // UnderlineStyleSpan.
            val underlineSpans = text.getSpans(formatStart, formatEnd, UnderlineSpan::class.java)
            for (existingSpan in underlineSpans) {
                val spanStart = text.getSpanStart(existingSpan)
                val spanEnd = text.getSpanEnd(existingSpan)
                text.removeSpan(existingSpan)
                //Start
                if (spanStart < formatStart) {
                    text.setSpan(UnderlineStyleSpan(), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
                //End
                if (spanEnd > formatEnd) {
                    text.setSpan(UnderlineStyleSpan(), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
            }
            val colorSpans = text.getSpans(formatStart, formatEnd, ForegroundColorSpan::class.java)
            for (existingSpan in colorSpans) {
                val colorValue = existingSpan.foregroundColor
                val spanStart = text.getSpanStart(existingSpan)
                val spanEnd = text.getSpanEnd(existingSpan)
                text.removeSpan(existingSpan)
                //Start
                if (spanStart < formatStart) {
                    text.setSpan(ForegroundColorSpan(colorValue), spanStart, formatStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
                //End
                if (spanEnd > formatEnd) {
                    text.setSpan(ForegroundColorSpan(colorValue), formatEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                }
            }
        } else if (type == FormatKind.marker) {
            //The marker name is stored as a span on the marker symbol
            text.setSpan(value, formatStart, formatEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }

        // The edited Editable is set back through setText so the selection is restored, the
        // buttons are refreshed and an ItemEditFragment host is marked as needing a save.
        setText(text)
    }

    /**
     * Returns true only when every non-newline character in the range carries the format, and
     * false when no such character is checked. A zero-length range is first moved onto one
     * neighbouring character, and that shift is written into the range object passed in. For
     * color, a character with no color span counts as App.instance.selectedIndex, and otherwise
     * its last color span must equal value.
     */
    fun isFormatted(type: FormatKind, value: Any?, text: Spannable, range: TextRange): Boolean {

        //If there are no characters yet, only the color format or the default color counts as enabled
        if (text.length == 0) {
            // For empty text, any color query is true and other kinds are true only when value
            // equals App.instance.selectedIndex.
            return type == FormatKind.color || value != null && value as Int == App.instance.selectedIndex
        }

        // Cursor at 0 checks the first character; after a normal character it checks that
        // character; after a return it checks the next character when one follows it.
        if (range.length == 0) {
            //Without a selection, check the character next to the insertion point
            if (range.start == 0) {
                //Beginning, use the character after
                range.length = 1
            } else if (text[range.start - 1] != '\n') {
                //Use the character to the left
                range.start = range.start - 1
                range.length = 1
            } else if (range.start + 1 < text.length) {
                //Not at the end of the text so use the next character
                range.length = 1
            } else {
                //Moving left past returns until another character is found
                var i = range.start - 1
                // Example: in "ab\n" with the cursor at 3, the character before is a return and
                // nothing follows, so the search steps back to index 1 and checks "b".
                while (i >= 0) {
                    if (text[i] != '\n') {
                        range.start = i
                        range.length = 1
                        break
                    }
                    // Reaching index 0 means every earlier character was a return.
                    if (i == 0) {
                        //Only returns found, so there is no formatting
                        return false
                    }
                    --i
                }
            }
        }

        //Stays set if no character was checked or a character doesn't match
        var notRunningMatchingFormat = true
        // The loop stops at the first non-matching character, and the text-length check keeps it
        // from indexing past the end.
        var index = range.start
        while (index < range.start + range.length) {
            if (text.length < index + 1) {
                break
            }

            // Returns and line separators are skipped, so a range over "\n\n" checks nothing and
            // returns false.
            if (text[index] != '\n' && text[index] != '\u2028') {
                //See which spans are at this index
                var formatFound = when (type) {
                    FormatKind.bold -> {
                        text.getSpans(index, index + 1, StyleSpan::class.java).any { it.style == Typeface.BOLD || it.style == Typeface.BOLD_ITALIC }
                    }
                    FormatKind.italic -> {
                        text.getSpans(index, index + 1, StyleSpan::class.java).any { it.style == Typeface.ITALIC || it.style == Typeface.BOLD_ITALIC }
                    }
                    FormatKind.underline -> {
                        //Multiple spans are possible
                        text.getSpans(index, index + 1, UnderlineSpan::class.java).any { it is UnderlineStyleSpan }
                    }
                    FormatKind.color -> {
                        val spans = text.getSpans(index, index + 1, ForegroundColorSpan::class.java)
                        if (spans.isNotEmpty()) {
                            // The last color span returned for the character decides its color
                            // when more than one overlaps.
                            spans[spans.size-1].foregroundColor == (value as Int)
                        } else {
                            // With no color span the character counts as the default color, so it
                            // matches only when value is App.instance.selectedIndex.
                            value as Int == App.instance.selectedIndex
                        }
                    }
                    else -> {
                        false
                    }
                }
                //Keep track so far
                if (!formatFound) {
                    notRunningMatchingFormat = true
                    break
                } else {
                    notRunningMatchingFormat = false
                }
            }
            index++
        }

        // The flag is cleared by a match and set again by any mismatch, so the negation is true
        // only for at least one matching character and no mismatch.
        return !notRunningMatchingFormat
    }

    /**
     * Puts text into the EditText with updating held true, so onTextChanged skips the pending
     * format and onCursorMoved keeps it while this change runs.
     */
    fun setText(text: Spannable) {

        //Remember selection
        val range = getRange()

        //Set
        updating = true
        // The selection is read beforehand because setting the text can move the cursor.
        textView.setText(text)
        formattedText = text
        if (!undoing) {
            // The old selection is clamped to the new length, since undo or a conversion can
            // shorten the text; during undo it is not restored at all.
            textView.setSelection(minOf(range.start, textView.text.length), minOf(range.start + range.length, textView.text.length))
        }

        //Update buttons
        updateButtons()

        //The text change listener checks this flag
        updating = false

        // Any change made through the toolbar marks an ItemEditFragment host as needing a save and
        // refreshes its buttons.
        if (fragment is ItemEditFragment) {
            (fragment as ItemEditFragment).setSaveNeeded(true)
            (fragment as ItemEditFragment).updateButtons()
        }
    }

    /**
     * Expected to run on every selection change with the new bounds; it keeps the pending format
     * only when the cursor is still at the remembered offset or the move comes from setText.
     */
    fun onCursorMoved(selStart: Int, selEnd: Int) {

        //Reset pending format if the selection changes but the text isn't changing
        if (selStart != formatNextEnteredTextFromLocation && !updating) {
            // Example: with bold armed at offset 5, typing moves the cursor to 6 after
            // applyPendingFormat has advanced the offset to 6, so the format survives; tapping
            // elsewhere clears it.
            resetPendingFormat()
        }

        //Update buttons based on formatting of current selection
        updateButtons()

        //Track states
        if (selectionRecentlyChanged) {
            // Two cursor moves with no edit between them end the current typing group, so the next
            // edit is stored as a separate undo step.
            textRecentlyChanged = false
        }
        selectionRecentlyChanged = true
    }

    /**
     * Turns the format buttons on or off and, the first time editing starts, records the baseline
     * text that undo can return to.
     */
    fun updateEditing(isEditing: Boolean) {

        //Editing
        editing = isEditing

        //Update buttons
        updateButtons()

        //Take an initial snapshot for undo
        if (editing && previousText == null) {
            // Without this snapshot previousText would be null and afterTextChanged would not
            // track undo at all.
            saveTextSnapshot()
            // Setting this flag keeps the first edit from being merged into a previous typing
            // group.
            selectionRecentlyChanged = true
        }
    }

    /**
     * Recomputes every button's image, alpha and click listener from editing, the selection, the
     * pending toggles, allowMarkers, allowChordpro and the undo and redo stacks.
     */
    fun updateButtons() {

        val text = getText()
        // The same range object is passed to each isFormatted call below, so when the selection is
        // empty the first call's shift of the range onto a neighbouring character is what the
        // later calls receive.
        val range = getRange()

        //Default images
        var boldImageResource = boldButtonImageResource
        var italicImageResource = italicButtonImageResource
        var underlineImageResource = underlineButtonImageResource
        var colorImageResource = colorButtonImageResource
        val clearImageResource = clearButtonImageResource
        val markerImageResource = markerButtonImageResource
        val chordproImageResource = chordproButtonImageResource
        val undoImageResource = undoButtonImageResource
        val redoImageResource = redoButtonImageResource

        //Update visual state of buttons
        if (!editing) {
            //Format buttons not available
            boldButton.alpha = 0.3f
            italicButton.alpha = 0.3f
            underlineButton.alpha = 0.3f
            colorButton.alpha = 0.3f
            clearButton.alpha = 0.3f
            boldButton.setOnClickListener(null)
            italicButton.setOnClickListener(null)
            underlineButton.setOnClickListener(null)
            colorButton.setOnClickListener(null)
            clearButton.setOnClickListener(null)
        } else {
            //Format buttons available
            boldButton.alpha = 1.0f
            italicButton.alpha = 1.0f
            underlineButton.alpha = 1.0f
            colorButton.alpha = 1.0f
            clearButton.alpha = 1.0f
            boldButton.setOnClickListener(this)
            italicButton.setOnClickListener(this)
            underlineButton.setOnClickListener(this)
            colorButton.setOnClickListener(this)
            clearButton.setOnClickListener(this)
            // A button shows as selected when its format covers the range or it is armed for the
            // next typed text.
            if (isFormatted(FormatKind.bold, null, text, range) || formatNextEnteredTextToggleBold) {
                boldImageResource = boldButtonSelectedImageResource
            }
            if (isFormatted(FormatKind.italic, null, text, range) || formatNextEnteredTextToggleItalic) {
                italicImageResource = italicButtonSelectedImageResource
            }
            if (isFormatted(FormatKind.underline, null, text, range) || formatNextEnteredTextToggleUnderline) {
                underlineImageResource = underlineButtonSelectedImageResource
            }
            //Show color as selected when it differs from the default color
            if ((!isFormatted(FormatKind.color, App.instance.selectedIndex, text, range) || formatNextEnteredTextToggleColor) && range.length > 0) {
                // Reached when the range is not entirely the default color or a color is armed,
                // but only for a non-empty range, because the length test applies to the whole
                // condition.
                colorImageResource = colorButtonSelectedImageResource
            }
        }
        boldButton.setBackgroundResource(boldImageResource)
        italicButton.setBackgroundResource(italicImageResource)
        underlineButton.setBackgroundResource(underlineImageResource)
        colorButton.setBackgroundResource(colorImageResource)
        clearButton.setBackgroundResource(clearImageResource)
        markerButton.setBackgroundResource(markerImageResource)
        chordproButton.setBackgroundResource(chordproImageResource)
        undoButton.setBackgroundResource(undoImageResource)
        redoButton.setBackgroundResource(redoImageResource)

        //Marker button
        if (editing && allowMarkers) {
            markerButton.alpha = 1f
            markerButton.setOnClickListener(this)
        } else {
            markerButton.alpha = 0.3f
            markerButton.setOnClickListener(null)
        }

        //ChordPro button
        if (!allowChordpro || text.toString() == "" || text.toString() == "\u2014") {
            // ChordPro is disabled when not allowed, when the text is empty, or when the text is
            // exactly the single character compared against.
            chordproButton.alpha = 0.3f
            chordproButton.setOnClickListener(null)
        } else {
            chordproButton.alpha = 1.0f
            chordproButton.setOnClickListener(this)
        }

        //Undo button
        if (undoStates.size == 0 || !editing) {
            // The stack checks keep undo and redo from being tapped with nothing to restore, which
            // their last() calls depend on.
            undoButton.alpha = 0.3f
            undoButton.setOnClickListener(null)
        } else {
            undoButton.alpha = 1.0f
            undoButton.setOnClickListener(this)
        }

        //Redo button
        if (redoStates.size == 0 || !editing) {
            redoButton.alpha = 0.3f
            redoButton.setOnClickListener(null)
        } else {
            redoButton.alpha = 1.0f
            redoButton.setOnClickListener(this)
        }
    }

    /**
     * Clicks arrive only from buttons that updateButtons has enabled, because disabled buttons
     * have their listener cleared.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.icon_formatting_bold -> {
                toggleBold()
            }
            R.id.icon_formatting_italic -> {
                toggleItalic()
            }
            R.id.icon_formatting_underline -> {
                toggleUnderline()
            }
            R.id.icon_formatting_color -> {
                showColorPicker()
            }
            R.id.icon_formatting_clear -> {
                clearFormatting()
            }
            R.id.icon_formatting_marker -> {
                addMarker()
            }
            R.id.icon_formatting_chordpro -> {
                confirmChordproToggle()
            }
            R.id.icon_formatting_undo -> {
                undo()
            }
            R.id.icon_formatting_redo -> {
                redo()
            }
        }
    }

    /**
     * Without a selection the press arms bold for typed text at the cursor and flips
     * formatNextEnteredText; with a selection it toggles bold over it through applyFormat.
     */
    fun toggleBold() {
        val range = getRange()
        if (range.length == 0) {
            //Text not selected so toggle bold state for the next typed characters
            formatNextEnteredText = !formatNextEnteredText
            // Pressing again at the same place flips the toggle back off.
            formatNextEnteredTextToggleBold = !formatNextEnteredTextToggleBold
            formatNextEnteredTextFromLocation = range.start
            updateButtons()
        } else {
            //Text is selected so add bold style
            applyFormat(FormatKind.bold, null, range)
        }
    }

    fun toggleItalic() {
        val range = getRange()
        if (range.length == 0) {
            //Text not selected so toggle italic state for the next typed characters
            formatNextEnteredText = !formatNextEnteredText
            formatNextEnteredTextToggleItalic = !formatNextEnteredTextToggleItalic
            formatNextEnteredTextFromLocation = range.start
            updateButtons()
        } else {
            //Text is selected so add italic style
            applyFormat(FormatKind.italic, null, range)
        }
    }

    fun toggleUnderline() {
        val range = getRange()
        if (range.length == 0) {
            //Text not selected so toggle underline state for the next typed characters
            formatNextEnteredText = !formatNextEnteredText
            formatNextEnteredTextToggleUnderline = !formatNextEnteredTextToggleUnderline
            formatNextEnteredTextFromLocation = range.start
            updateButtons()
        } else {
            //Text is selected so add underline style
            applyFormat(FormatKind.underline, null, range)
        }
    }

    /**
     * Opens the color menu with the current color preselected, then restores the selection the
     * menu's focus change would otherwise lose.
     */
    fun showColorPicker() {

        var selectedColorIndex = -1
        val text = getText()
        // The preselected index stays -1 when the range is entirely the default color.
        val isColorFormatted = isFormatted(FormatKind.color, App.instance.selectedIndex, text, getRange())
        if (!isColorFormatted) {
            //Find color of selected text
            val range = getRange()
            // Like isFormatted, the last color span over the range is taken as its color.
            val existingSpans = text.getSpans(range.start, range.start + range.length, ForegroundColorSpan::class.java)
            var existingColor = -1
            if (existingSpans.isNotEmpty()) {
                existingColor = existingSpans.get(existingSpans.size-1).foregroundColor

            }
            // Every stored color is compared by parsed hex value, and indexOf gives -1 for an id
            // that was dropped from colorIds in init.
            for (id in App.instance.database.getTableData(BandDataStore.TableName.textColors).keys) {
                val colorHex = "#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, id, "hex")
                if (Color.parseColor(colorHex) == existingColor) {
                    selectedColorIndex = colorIds.indexOf(id)
                    break
                }
            }
        }

        //Save selection range because the popup menu will cause the text view to lose focus
        val range = getRange()

        //Show popup menu
        fragment.showSimplePopupMenu("colors", this.context.getString(R.string.COLORS), colorNames, selectedColorIndex, ::colorSelected, this, this.parent as View)

        //Select previous range after a delay
        val r = Runnable {
            // The range captured before the menu opened is reapplied; it is not clamped, so it
            // relies on the text not shrinking during the delay.
            textView.setSelection(range.start, (range.start + range.length))
        }
        // The 500 millisecond delay lets the reselect run after the menu has taken focus.
        App.instance.timerHandler.postDelayed(r, 500)
    }

    /**
     * Receives the menu index, which maps into colorIds because colorNames was built in the same
     * order; the stored hex gets a leading # so Color.parseColor accepts it.
     */
    fun colorSelected(selectedIndex: Int) {
        val colorId = this.colorIds[selectedIndex]
        val colorValue = "#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "hex")
        val colorValueInt = Color.parseColor(colorValue)

        //Selected color
        val range = getRange()
        if (range.length == 0) {
            //Text not selected so toggle color state for the next typed characters
            formatNextEnteredText = !formatNextEnteredText
            // The chosen color is kept in formatNextEnteredTextValue for applyPendingFormat.
            formatNextEnteredTextToggleColor = !formatNextEnteredTextToggleColor
            formatNextEnteredTextFromLocation = range.start
            formatNextEnteredTextValue = colorValueInt
            updateButtons()
        } else {
            //Text is selected so add color style
            applyFormat(FormatKind.color, colorValueInt, range)
        }
    }

    /**
     * Formatting is always cleared over whole lines, even for a cursor with no selection.
     */
    fun clearFormatting() {
        val range = getRange()
        var extendedRange = extendRange(range, getText())
        //Remove all formatting
        applyFormat(FormatKind.none, null, extendedRange)
    }

    /**
     * Widens range to the full lines it touches and returns the same object after changing it.
     * Example: in "ab\ncd\nef" with the cursor at 4, the backward search finds the return at 2,
     * the forward search finds the return at 5, and the range becomes TextRange(3, 2), which
     * covers "cd".
     */
    fun extendRange(range: TextRange, spannable: Spannable): TextRange {
        //Adjust selection to extend to include complete paragraphs
        var start = (range.start - 1).coerceAtLeast(0)
        var foundStart = false
        while (start >= 0) {
            // A start past the end of the text is logged and skipped, and the search moves back to
            // a valid index.
            if (spannable.toString().length - 1 < start) {
                Log.d("extendRange", "index out of bounds with " + spannable.toString().length + " characters")
            } else if (spannable.toString()[start] == '\n') {
                foundStart = true
                break
            }
            --start
        }
        if (foundStart) {
            start++
        } else {
            start = 0
        }
        //End at the next return, or at the end of the text
        var end = spannable.length
        // The forward search starts at the last selected character, or at the start for an empty
        // range, and the end stays at the text length when no return follows.
        var index = ((range.start + range.length) - 1).coerceAtLeast(range.start)
        while (index < spannable.length) {
            if (spannable.toString()[index] == '\n') {
                end = index
                break
            }
            ++index
        }
        range.start = start
        range.length = end - start
        return range
    }

    /**
     * Needs a non-empty undoStates, because last() throws on an empty list; updateButtons only
     * enables the button when there is a state.
     */
    fun undo() {
        //Add the current state as a redo step
        undoing = true
        val undoText = undoStates.last()
        // The stored redo state is taken from subSequence over the whole text rather than the live
        // Editable that setText replaces.
        val currentText = getText().subSequence(0, getText().length) as Spannable
        redoStates.add(currentText)
        undoStates.removeLast()
        // With undoing true, setText leaves the selection where it is and saveUndoState does not
        // push the change this causes.
        setText(undoText)
        selectionRecentlyChanged = true
        undoing = false
    }

    /**
     * Needs a non-empty redoStates; previousText is pushed onto the undo stack first, then the
     * redone text becomes the new snapshot.
     */
    fun redo() {
        redoing = true
        val redoText = redoStates.last()
        redoStates.removeLast()
        // redoing is true here, so saveUndoState keeps the remaining redo states.
        saveUndoState()
        setText(redoText)
        // The snapshot is taken after setText, so previousText matches the redone text for the
        // next undo step.
        saveTextSnapshot()
        selectionRecentlyChanged = true
        redoing = false
    }

    /**
     * Pushes the text as it was before the current change; any new edit outside a redo clears the
     * redo stack, so old redo states cannot be applied on top of different text.
     */
    fun saveUndoState() {
        if (!undoing) {
            if (previousText != null) {
                undoStates.add(previousText!!)
            }
            //Don't clear the redo states while a redo state is being applied
            if (!redoing) {
                redoStates.clear()
            }
        }
    }

    /**
     * Stores the result of subSequence over the full length as previousText, the state the next
     * saveUndoState will push.
     */
    fun saveTextSnapshot() {
        //Keep track of last changes
        previousText = getText().subSequence(0, getText().length) as Spannable
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //Required by TextWatcher
    }

    /**
     * Changes made by setText are skipped here, which keeps applyPendingFormat's own setText from
     * running this again.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!updating) {
            applyPendingFormat()
        }
    }

    /**
     * The first edit in a typing group pushes the previous snapshot as an undo step; later edits
     * in the same group only refresh the snapshot, so a run of typed characters undoes as one
     * step.
     */
    override fun afterTextChanged(s: Editable) {
        if (previousText !== null) {
            //Remember current text for undo if the text wasn't changed just before
            if (!textRecentlyChanged) {
                // During a redo, redo itself pushes the undo state and takes the snapshot, so both
                // are skipped here.
                if (!redoing) {
                    saveUndoState()
                }
                saveTextSnapshot()
            } else {
                if (!redoing) {
                    saveTextSnapshot()
                }
            }
            textRecentlyChanged = true
        }
        // Clearing this lets the cursor move caused by the edit keep the typing group open in
        // onCursorMoved.
        selectionRecentlyChanged = false
    }

    /**
     * Formats the characters from the remembered offset up to the cursor with each armed toggle,
     * skipping any the text already has; example: bold armed at 5 and one character typed leaves
     * the cursor at 6, so 5..6 turns bold and the offset moves to 6.
     */
    fun applyPendingFormat() {
        if (formatNextEnteredText) {
            // The cursor is taken as the end of the newly typed text.
            val formatEnd = textView.selectionStart
            val textRange = TextRange()
            textRange.start = formatNextEnteredTextFromLocation
            textRange.length = formatEnd - formatNextEnteredTextFromLocation
            // Each check gets its own copy of the range because isFormatted may change the range
            // it receives, while textRange itself is changed by applyFormat's clamping.
            if (formatNextEnteredTextToggleBold && !isFormatted(FormatKind.bold, null, getText(), TextRange(textRange.start, textRange.length))) {
                applyFormat(FormatKind.bold, null, textRange)
            }
            if (formatNextEnteredTextToggleItalic && !isFormatted(FormatKind.italic, null, getText(), TextRange(textRange.start, textRange.length))) {
                applyFormat(FormatKind.italic, null, textRange)
            }
            if (formatNextEnteredTextToggleUnderline && !isFormatted(FormatKind.underline, null, getText(), TextRange(textRange.start, textRange.length))) {
                applyFormat(FormatKind.underline, null, textRange)
            }
            if (formatNextEnteredTextToggleColor && !isFormatted(FormatKind.color, formatNextEnteredTextValue, getText(), TextRange(textRange.start, textRange.length))) {
                applyFormat(FormatKind.color, formatNextEnteredTextValue, textRange)
            }
            // The offset moves by exactly one per text change, so a change that inserts more than
            // one character leaves it behind the cursor, and onCursorMoved then clears the pending
            // format.
            formatNextEnteredTextFromLocation += 1
        }
    }

    /**
     * Clears every armed toggle and the pending color but leaves formatNextEnteredTextFromLocation
     * unchanged.
     */
    fun resetPendingFormat() {
        formatNextEnteredText = false
        formatNextEnteredTextToggleBold = false
        formatNextEnteredTextToggleItalic = false
        formatNextEnteredTextToggleUnderline = false
        formatNextEnteredTextToggleColor = false
        formatNextEnteredTextValue = null
    }

    /**
     * Asks for a marker name; the answer reaches insertMarker through MarkerDialogResult under the
     * markerAdd request code.
     */
    fun addMarker() {
        //Get marker name
        val inputDialogFragment = InputDialogFragment()

        //Set dialog parameters
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", context.getString(R.string.ENTER_MARKER_NAME))
        args.putString("button1Text", context.getString(R.string.BUTTON_SAVE))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        args.putBoolean("prompt", true)
        args.putBoolean("promptNumeric", false)
        inputDialogFragment.setArguments(args)

        //Show dialog
        val dialogResultFragment = MarkerDialogResult(this, 0)
        // The result fragment is added before the dialog is shown; when the host fragment has no
        // fragment manager, nothing is shown and no marker is added.
        val fragmentManager = fragment.fragmentManager
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(dialogResultFragment, "markerAdd").commit()
            inputDialogFragment.setTargetFragment(dialogResultFragment, utils.toUnsignedShort(R.id.markerAdd))
            inputDialogFragment.show(fragmentManager, "markerAdd")
        }
    }

    /**
     * Puts the marker symbol at the start of the line holding the selection start and attaches
     * name to it as a span. Example: in "ab\ncd" with the cursor at 4, the search stops at 3,
     * after the return, so the symbol goes in at 3.
     */
    fun insertMarker(name: String) {

        //Find beginning of full line of text for the selected range
        var text = getText()
        var range = getRange()
        val spannable = SpannableStringBuilder(text)
        var rangeStart = range.start
        // Walks left until the character before rangeStart is a return, or stops at the start of
        // the text.
        while (rangeStart > 0) {
            if (rangeStart > 0) {
                if (text.toString().substring(rangeStart - 1, rangeStart) == "\n") {
                    break
                }
            }
            rangeStart -= 1
        }

        //Insert marker symbol
        spannable.insert(rangeStart, "\u25ba")
        // The builder is a copy of the text, so the symbol only appears once setText installs it;
        // the name span is added afterwards on the new text.
        setText(spannable)

        //Move selection after the marker symbol
        textView.setSelection(rangeStart + 1, rangeStart + 1)

        //Add span to the marker
        val newRange = TextRange(rangeStart, 1)
        // The marker span covers only the one inserted symbol.
        applyFormat(FormatKind.marker, name, newRange)
    }

    /**
     * Any square bracket in the text means chords are already inline, so the dialog offers to
     * remove them; otherwise it offers to convert to ChordPro.
     */
    fun confirmChordproToggle() {
        //Get current state
        val isFormatted = getText().toString().contains("[") || getText().toString().contains("]")

        if (!isFormatted) {
            //Show confirm dialog
            val inputDialogFragment = InputDialogFragment()

            //Set dialog parameters
            val params = Bundle()
            params.putString("title", "")
            params.putString("message", context.getString(R.string.CONFIRM_CONVERT_TO_CHORDPRO))
            params.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE))
            params.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
            inputDialogFragment.setArguments(params)

            //Show dialog
            val dialogResultFragment = MarkerDialogResult(this, 0)
            val fragmentManager = fragment.fragmentManager
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().add(dialogResultFragment, "confirmConvertToChordpro").commit()
                inputDialogFragment.setTargetFragment(dialogResultFragment, utils.toUnsignedShort(R.id.confirmConvertToChordpro))
                inputDialogFragment.show(fragmentManager, "confirmConvertToChordpro")
            }
        } else {
            //Show confirm dialog
            val inputDialogFragment = InputDialogFragment()

            //Set dialog parameters
            val params = Bundle()
            params.putString("title", "")
            params.putString("message", context.getString(R.string.CONFIRM_REMOVE_SQUARE_BRACKETS))
            params.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE))
            params.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
            inputDialogFragment.setArguments(params)

            //Show dialog
            val dialogResultFragment = MarkerDialogResult(this, 0)
            val fragmentManager = fragment.fragmentManager
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().add(dialogResultFragment, "confirmRemoveSquareBrackets").commit()
                inputDialogFragment.setTargetFragment(dialogResultFragment, utils.toUnsignedShort(R.id.confirmRemoveSquareBrackets))
                inputDialogFragment.show(fragmentManager, "confirmRemoveSquareBrackets")
            }
        }
    }

    /**
     * The snapshot before the change makes previousText the unconverted text, the state
     * saveUndoState pushes for undo.
     */
    fun removeSquareBrackets() {
        //Remember current state for undo
        saveTextSnapshot()

        //Apply to current text
        setText(App.instance.convertChordBrackets(getText()))
    }

    /**
     * Same undo preparation as removeSquareBrackets, with App.instance.inlineChords doing the
     * conversion.
     */
    fun convertToChordpro() {
        //Remember current state for undo
        saveTextSnapshot()

        //Apply to current text
        setText(App.instance.inlineChords(getText()))
    }

    /**
     * Deletes the one character at index, which is expected to be the marker symbol found by
     * onMarkerTapped.
     */
    fun deleteMarkerAt(index: Int) {

        //Delete marker
        val spannable = SpannableStringBuilder(getText())
        spannable.delete(index, index + 1)
        setText(spannable)
    }

    fun setMarkerName(index: Int, name: String) {

        //Remove existing marker name
        val existingSpans = getText().getSpans(index, index + 1, String::class.java)
        // Only the first name span at the index is removed before the new one is added.
        if (existingSpans.isNotEmpty()) {
            val existingMarkerName = existingSpans[0]
            val spannable = getText()
            spannable.removeSpan(existingMarkerName)
            setText(spannable)
        }

        //Add marker name
        val newSpanRange = TextRange(index, 1)
        // The new name span is added through applyFormat over the one marker character.
        applyFormat(FormatKind.marker, name, newSpanRange)
    }

    /**
     * Does nothing when no name span is found at the index; otherwise the current name is passed
     * as promptText to prefill the input.
     */
    fun renameMarker(markerIndex: Int) {
        //Find marker at that index
        val existingSpans1 = getText().getSpans(markerIndex, markerIndex + 1, String::class.java)
        if (existingSpans1.isEmpty()) {
            return
        }
        val existingSpan = existingSpans1[0]

        //Get new value
        val inputDialogFragment = InputDialogFragment()

        //Set dialog parameters
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", context.getString(R.string.ENTER_MARKER_NAME))
        args.putString("button1Text", context.getString(R.string.BUTTON_SAVE))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        args.putBoolean("prompt", true)
        args.putString("promptText", existingSpan)
        inputDialogFragment.setArguments(args)

        //Show dialog
        val dialogResultFragment = MarkerDialogResult(this, markerIndex)
        val fragmentManager = fragment.fragmentManager
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(dialogResultFragment, "markerRename").commit()
            inputDialogFragment.setTargetFragment(dialogResultFragment, utils.toUnsignedShort(R.id.markerRename))
            inputDialogFragment.show(fragmentManager, "markerRename")
        }
    }

    /**
     * Opens the rename or delete dialog for a tapped marker; taps beyond the text, on any other
     * character or on a marker without a name span are ignored.
     */
    fun onMarkerTapped(point: Point) {

        // TextHelper.getOffsetAt maps the view-local point from MarkerTapListener to a character
        // offset.
        val index = TextHelper.getOffsetAt(textView, point)

        //Check before trying to get substring from a selected index that may be out of bounds at that location
        if (textView.text.length < index + 1) {
            return
        }

        //Get character at the marker index location
        val indexOfTextString = getText().toString().substring(index, index + 1)
        // Only the marker symbol that insertMarker places counts as a marker.
        if (indexOfTextString != "\u25ba") {
            //Tapped location is not a marker
            return
        }

        //Check if a marker name is applied at that index
        val existingSpans = getText().getSpans(index, index + 1, String::class.java)
        if (existingSpans.isEmpty()) {
            return
        }

        //Get existing name
        val existingSpan = existingSpans[0]

        //Edit or delete
        val inputDialogFragment = InputDialogFragment()

        //Set dialog parameters
        val args = Bundle()
        args.putString("title", "")
        // The dialog's message is the marker's current name.
        args.putString("message", existingSpan)
        args.putString("button1Text", context.getString(R.string.BUTTON_RENAME))
        args.putString("button2Text", context.getString(R.string.BUTTON_DELETE))
        args.putString("button3Text", context.getString(R.string.BUTTON_CANCEL))
        inputDialogFragment.setArguments(args)

        //Show dialog
        val dialogResultFragment = MarkerDialogResult(this, index)
        // The tapped index goes into MarkerDialogResult so renameMarker and deleteMarkerAt act on
        // this marker.
        val fragmentManager = fragment.fragmentManager
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(dialogResultFragment, "markerEdit").commit()
            inputDialogFragment.setTargetFragment(dialogResultFragment, utils.toUnsignedShort(R.id.markerEdit))
            inputDialogFragment.show(fragmentManager, "markerEdit")
        }
    }
}
