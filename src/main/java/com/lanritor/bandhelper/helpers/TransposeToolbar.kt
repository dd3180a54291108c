/*
 * Provides a pair of flat and sharp buttons that shift the chord names found in the attached text
 * views by one semitone per tap, spelling results with flats going down and sharps going up. A tap
 * calls transpose, which dims the target view, copies its text and hands the copy to transposeText
 * through App.instance.runInBackground. transposeText rewrites chord roots in two passes per
 * semitone: first chords become numbered markers, then markers become new names. It then posts
 * finishTransposing through runOnUiThread, which shows the result, counts the steps and clears the
 * busy flag. The busy flags, transposeCanceling and currentSteps are shared by these stages, and
 * updateToolbar re-scans the text to enable, dim or tint the buttons.
 */
package com.lanritor.bandhelper.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.SongEditor
import app.table.ItemEditFragment
import app.util.utils
import app.util.TextHelper

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R

import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.math.roundToInt

/**
 * Acts as the click listener for both buttons and, where it is registered on a text field, as a
 * TextWatcher that refreshes the button state. The host fragment decides the button artwork, how
 * disabled and active buttons look, whether the buttons are resized, and whether results also go
 * to a DocumentViewer or mark an ItemEditFragment as needing a save.
 */
class TransposeToolbar(context: Context, var fragment: ImportPickerFragment) : RelativeLayout(context), View.OnClickListener, TextWatcher {
    /**
     * Single view holding chords and lyrics together; transpose and updateToolbar use it only
     * while lyricsView is null.
     */
    var textView: TextView? = null
    /**
     * When set, transposition works on this view, and on chordsView if that is also set, instead
     * of textView. On the main screen in presentation 2, reads and writes go through the document
     * viewer.
     */
    var lyricsView: TextView? = null
    var lyricsView2: TextView? = null
    /**
     * Unformatted lyrics text. When non-null it is transposed instead of the lyrics view's
     * displayed text, and finishTransposing replaces it with each result before formatChords
     * builds the version that is shown.
     */
    var lyricsSourceText: SpannableString? = null
    /**
     * Separate chords view, transposed by its own background job next to the lyrics. Its result
     * does not add to currentSteps unless only chords are transposed.
     */
    var chordsView: TextView? = null

    /**
     * Mirror views that receive the same text whenever displayText writes lyricsView or
     * chordsView. Null mirrors are skipped.
     */
    var lyricsViewExternal: TextView? = null
    var lyricsViewExternal2: TextView? = null
    var chordsViewExternal: TextView? = null
    /**
     * Set only by updateToolbar. While it is false, transpose returns at once and the buttons have
     * no click listener.
     */
    var chordsPresent = false

    /**
     * Net semitone offset since the last resetSteps. finishTransposing adds to it once per
     * finished transposition, and its sign decides which button is tinted on the main screen.
     */
    var currentSteps = 0
    /**
     * Spelling of the last transpose request: 1 means flats, 2 means sharps.
     */
    var currentEnharmonicSpelling = 0
    /**
     * Busy flags, one per target view. transpose sets them, and clearTransposingFlag clears the
     * matching one when that view's job finishes or is cancelled.
     */
    var transposingText = false
    var transposingLyrics = false
    var transposingChords = false
    /**
     * Set by requestCancel. The background loop checks it before each semitone and
     * finishTransposing checks it before showing a result. cancelTransposing clears it once no
     * busy flag is left.
     */
    var transposeCanceling = false
    /**
     * Pattern that updateToolbar uses to decide whether the text holds anything chord-like.
     */
    var chordsPresentExpression: Pattern

    /**
     * Row or column holding the two buttons. On the main screen, setLayoutParams switches its
     * orientation and which button comes first.
     */
    var innerView: LinearLayout
    var flatButton: Button
    var sharpButton: Button
    /**
     * Drawable resources picked in init from the host fragment and the color theme; they become
     * the buttons' backgrounds.
     */
    var flatButtonImageResource: Int
    var sharpButtonImageResource: Int

    init {
        // Form the expression to search for chords in text
        val regexChord: String =
            "\\b([A-H]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)[\\dm\\W]*"
        // Matches a word boundary followed by A to H or a solfège syllable. The trailing class may
        // match nothing, so any word starting with a capital A to H, such as Great, is enough to
        // enable the buttons.
        chordsPresentExpression = Pattern.compile(regexChord)

        // Inflate the content
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the inflated views become children of this toolbar and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.transpose_toolbar, this, true)

        // These casts throw at construction if the layout lacks these ids or uses other view
        // types.
        innerView = findViewById<View>(R.id.transpose_toolbar_inner) as LinearLayout
        flatButton = findViewById<View>(R.id.icon_transposing_flat) as Button
        sharpButton = findViewById<View>(R.id.icon_transposing_sharp) as Button

        if (fragment is MainScreen) {
            flatButtonImageResource = R.drawable.img_transposing_flat
            sharpButtonImageResource = R.drawable.img_transposing_sharp
        } else {
            // parseLeadingInt reads the colorTheme setting as a number and compares it with the
            // ordinal of the dark theme. Any other value, including an unparsable one, selects the
            // second white variant.
            val colorTheme: Int = TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme"))
            if (colorTheme == ColorTheme.dark.ordinal) {
                flatButtonImageResource = R.drawable.img_transposing_flat_playwhite
                sharpButtonImageResource = R.drawable.img_transposing_sharp_playwhite
            } else {
                flatButtonImageResource = R.drawable.img_transposing_flat_playwhite2
                sharpButtonImageResource = R.drawable.img_transposing_sharp_playwhite2
            }
        }

        // On the main screen with API level 28 or higher, each button gets its own BitmapDrawable
        // decoded from the chosen resource. Every other case sets the resource id directly as the
        // background.
        if (fragment is MainScreen && Build.VERSION.SDK_INT >= 28) {
            val imageAsBitmap: Bitmap =
                BitmapFactory.decodeResource(context.resources, flatButtonImageResource)
            val backgroundImage: Drawable = BitmapDrawable(context.resources, imageAsBitmap)
            flatButton.background = backgroundImage
            val imageAsBitmap2: Bitmap =
                BitmapFactory.decodeResource(context.resources, sharpButtonImageResource)
            val backgroundImage2: Drawable = BitmapDrawable(context.resources, imageAsBitmap2)
            sharpButton.background = backgroundImage2
        } else {
            flatButton.setBackgroundResource(flatButtonImageResource)
            sharpButton.setBackgroundResource(sharpButtonImageResource)
        }

        // Set the button status
        updateToolbar()

        // The updateToolbar call just above runs before any text view is attached, so it finds no
        // text and leaves both buttons disabled. On the main screen the inner row also loses its
        // padding.
        if (fragment is MainScreen) {
            innerView.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * The flag is raised only while a job is running. If nothing is running, the request is
     * dropped, so it cannot block a later transposition.
     */
    fun requestCancel() {
        if (transposingText || transposingLyrics || transposingChords) {
            transposeCanceling = true
        }
    }

    /**
     * isVisible has no effect here; the method only re-evaluates whether chords exist and
     * refreshes the buttons.
     */
    fun refreshState(isVisible: Boolean) {
        updateToolbar()
    }

    /**
     * Returns the text that transposition and chord detection should work on. Only the lyrics view
     * on a main screen whose viewer has several markers and presentation 2 is redirected to the
     * viewer's full stored text.
     */
    fun getSpannableText(view: TextView): Spannable {
        val mainScreen: MainScreen? = fragment as? MainScreen
        // viewer is null whenever the host is not a MainScreen or has no documentViewer, and then
        // the view's own text is used.
        val viewer: DocumentViewer? = if (mainScreen != null) mainScreen.documentViewer else null

        // For the HD Presentation: return the complete sourceText, not only displayed part
        // check also for songs without section labels
        if (viewer != null && view == lyricsView && viewer.markers.size > 1 && viewer.presentation == 2) {
            return App.instance.formatText(
                viewer.textFormatting,
                viewer.textText ?: ""
            )
        } else {
            // This cast needs the view to hold Spannable text; a view holding a plain String would
            // throw ClassCastException here.
            return view.getText() as Spannable
        }
    }

    /**
     * Clears the semitone offset and spelling, then refreshes so the main-screen tint shows no
     * direction. No text is changed.
     */
    fun resetSteps() {
        currentSteps = 0
        currentEnharmonicSpelling = 0
        updateToolbar()
    }

    /**
     * Both arguments are ignored; only the button state is refreshed.
     */
    fun onSpellingChanged(stepsUpDown: Int, newSpellingFlat: Int) {
        updateToolbar()
    }

    /**
     * Writes a transposed result to its view, or to the matching document-viewer views, and to the
     * mirror views. It then tells an item editor that there are unsaved changes.
     */
    fun displayText(view: TextView, text: Spannable) {

        val mainScreen: MainScreen? = fragment as? MainScreen
        val viewer: DocumentViewer? = if (mainScreen != null) mainScreen.documentViewer else null

        // This is the same condition getSpannableText uses to read the viewer's full text, so the
        // full transposed text is written back to both viewer panes. The plain text and extracted
        // span formats are also stored, so a later read rebuilds the new text.
        if (viewer != null && view == lyricsView && viewer.markers.size > 1 && viewer.presentation == 2) {
            viewer.textView?.setText(text)
            viewer.textView2?.setText(text)
            viewer.textText = text.toString()
            viewer.textFormatting = App.instance.extractSpanFormats(text)
            viewer.setFormatting(viewer.textFormatting)
            // The second pane is synced to the first, and marker colors are applied for the
            // current page and the next one, the pair shown side by side.
            viewer.syncScrollViews(viewer.textView)
            viewer.applyMarkerColor(viewer.textView, viewer.pageIndex)
            viewer.applyMarkerColor(
                viewer.textView2,
                viewer.pageIndex + 1
            )
        } else if (viewer != null && view == lyricsView && viewer.presentation == 2) {
            viewer.textView?.setText(text)
            viewer.textView2?.setText(text)
            viewer.syncScrollViews(viewer.textView)
        } else {
            view.setText(text)
        }
        // for HD presentation update also external view
        if (view == lyricsView) {
            lyricsViewExternal?.setText(text)
            lyricsViewExternal2?.setText(text)
        }
        if (view == chordsView) {
            chordsViewExternal?.setText(text)
        }

        // In an item editor a transposition counts as an edit, so saving is enabled and the
        // buttons are refreshed.
        val itemEditFragment: ItemEditFragment? = fragment as? ItemEditFragment
        if (itemEditFragment != null) {
            itemEditFragment.setSaveNeeded(true)
            itemEditFragment.updateButtons()
        }
    }

    /**
     * Transpose chords and/or lyrics of the specified view
     *
     * @param stepsUpDown
     * Number of semitones to transpose: negative for down, positive for up
     * @param newSpellingFlat
     * 1 for flat spelling, 2 for sharp spelling
     * @param withLyrics
     * Specifies, if lyrics should also be transposed, or only chords.
     * @param withChords
     * Specifies, if chords should also be transposed, or only lyrics.
     */
    fun transpose(
        stepsUpDown: Int,
        newSpellingFlat: Int,
        withLyrics: Boolean = true,
        withChords: Boolean = true
    ) {
        // Refuses to run when updateToolbar found no chord-like text; with the click listeners
        // removed this guard covers direct calls.
        if (chordsPresent == false) {
            return
        }
        // Zero steps would change nothing, so no job is started.
        if (stepsUpDown == 0) {
            return
        }
        // A cancel still in progress must finish first, so the same request is posted again every
        // 100 ms until transposeCanceling has been cleared.
        if (transposeCanceling) {
            App.instance.timerHandler.postDelayed(
                {
                    transpose(
                        stepsUpDown,
                        newSpellingFlat,
                        withLyrics,
                        withChords
                    )
                },
                100
            )
            return
        }

        // Stored before any job starts. It is not read back in the code shown here.
        currentEnharmonicSpelling = newSpellingFlat

        // Do not transpose through SetText property of TextViews
        // Instead, parse the complete text and replace chord symbols
        // by new ones
        val mTransposeChordsOnly: Boolean = !withLyrics && withChords
        // Local copies fix which views the background jobs and later comparisons refer to, even if
        // the fields are reassigned meanwhile.
        val theLyricsView: TextView? = lyricsView
        val theChordsView: TextView? = chordsView
        val theTextView: TextView? = textView

        if (theLyricsView != null) {
            if (theChordsView != null) {
                if (withChords) {
                    transposingChords = true
                    val text: Spannable = getSpannableText(theChordsView)
                    // The job gets a new SpannableStringBuilder, so the background edits never
                    // touch the text the view is showing.
                    App.instance.runInBackground(Runnable {
                        transposeText(
                            stepsUpDown,
                            newSpellingFlat,
                            theChordsView,
                            SpannableStringBuilder(text),
                            mTransposeChordsOnly
                        )
                    })
                }
            }
            if (withLyrics) {
                transposingLyrics = true
                theLyricsView.setAlpha(0.6f)
                // The unformatted lyricsSourceText is preferred when present, so the formatting
                // that finishTransposing adds for display is not what gets transposed.
                val text: Spannable? = if (lyricsSourceText != null) lyricsSourceText else getSpannableText(
                    theLyricsView
                )
                App.instance.runInBackground(Runnable {
                    transposeText(
                        stepsUpDown,
                        newSpellingFlat,
                        theLyricsView,
                        SpannableStringBuilder(text),
                        mTransposeChordsOnly
                    )
                })
            }
        } else if (theTextView != null) {
            // Combined text view only: one job, whose result always counts toward currentSteps.
            transposingText = true
            theTextView.setAlpha(0.6f)
            val text: Spannable = getSpannableText(theTextView)
            App.instance.runInBackground(Runnable {
                transposeText(
                    stepsUpDown,
                    newSpellingFlat,
                    theTextView,
                    SpannableStringBuilder(text),
                    mTransposeChordsOnly
                )
            })
        }
    }

    override fun onClick(clickedView: View) {
        when (clickedView.getId()) {
            // Flat means one semitone down with flat spelling (-1, 1); sharp means one semitone up
            // with sharp spelling (1, 2). Other ids are ignored.
            R.id.icon_transposing_flat -> transpose(-1, 1)
            R.id.icon_transposing_sharp -> transpose(1, 2)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Re-scans for chords after each edit, so the buttons enable or disable as chord names are
     * typed or removed.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateToolbar()
    }

    override fun afterTextChanged(s: Editable) {
    }

    fun finishTransposing(
        stepsUpDown: Int,
        view: TextView,
        text: SpannableStringBuilder,
        mTransposeChordsOnly: Boolean
    ) {
        // Shadows the parameter so the lyrics result can be swapped for its formatted version.
        var text: SpannableStringBuilder = text

        // For the lyrics view backed by lyricsSourceText, the raw result becomes the new source,
        // and the formatChords output is what gets displayed.
        if (view == lyricsView) {
            if (lyricsSourceText != null) {
                lyricsSourceText = SpannableString.valueOf(text)
                text = App.instance.formatChords(text, false, false) as SpannableStringBuilder
            }
        }

        // Check, if cancel action is being processed
        if (transposeCanceling) {
            // A cancel that arrives while the result is in transit discards the result, so the
            // view keeps its old text.
            cancelTransposing(view)
            return
        }

        displayText(view, text)

        (fragment as? SongEditor)?.updateChangedIndicators()

        // With both lyrics and chords jobs running, only the non-chord job adds the step, so one
        // tap counts once. For example, with chords and lyrics, tapping sharp leaves currentSteps
        // at 0 after the chords job and moves it to 1 after the lyrics job.
        if (view != chordsView || mTransposeChordsOnly == true) {
            currentSteps += stepsUpDown
            updateToolbar()
        }

        // Opacity follows the same rule: the lyrics result restores the chords view too, and a
        // chords-only run restores the chords view itself.
        if (view != chordsView || mTransposeChordsOnly == true) {
            if (view == lyricsView) {
                chordsView?.setAlpha(1.0f)
            }
            view.setAlpha(1.0f)
        }

        // Cleared last, after the text is shown, so requestCancel during this callback still sees
        // the job as running.
        clearTransposingFlag(view)
    }

    /**
     * Replaces chords in the full specified text.
     * Procedure: First, remove all chords from the text by
     * replacing each chord with a comment in the form
     * <!-- chord # -->
     * Secondly, substitute each comment with the new chord.
     *
     * @param stepsUpDown Number of steps (semitones) to transpose up (>0)
     * or down (<0)
     * @param newSpellingFlat 1 if notes should be "flat", i.e. Db,
     * 2 if notes should be "sharp", i.e. C#
     * @param view The view whose text is transposed
     * @param sourceText The text to be substituted
     */
    fun transposeText(
        stepsUpDown: Int,
        newSpellingFlat: Int,
        view: TextView,
        sourceText: SpannableStringBuilder,
        mTransposeChordsOnly: Boolean
    ) {
        // The builder is reassigned only when a line feed is appended; every other change edits it
        // in place.
        var sourceText: SpannableStringBuilder = sourceText
        // Plain copy used for the notation test and the line-feed bookkeeping; the chord rewriting
        // works on sourceText.
        var resultText: String = sourceText.toString()

        // Empty text skips all rewriting, but finishTransposing is still posted, so the busy flag
        // gets cleared.
        if (resultText.length > 0) {
            val sourceChords: ArrayList<String>
            var targetChords: ArrayList<String>
            val searchChords: ArrayList<String>
            var i: Int
            // doReMi is true for every bracketed notation, including bracketed English. It drops
            // the word-boundary prefix from the chord pattern and disables the A/E word check.
            var doReMi: Boolean

            // Build search and replace strings, according to current spelling setting 
            if (Regex("(?s).*\\[(Do|Re|Mi|Fa|Sol|La|Si)(b|\\W).*").matches(resultText)) {
                // Solfège names, mixed case
                doReMi = true
                // Each table has one entry per search pattern at the same index. sourceChords[i]
                // is the name one semitone below pattern i and is used for down steps; the list is
                // spelled with sharps when newSpellingFlat is 2, otherwise flats. For example,
                // index 0 (La#) maps down to La, and index 20 (La) maps to Sol♯ or La♭.
                if (newSpellingFlat == 2) {
                    sourceChords =
                        arrayListOf("La", "Do", "Re", "Fa", "Sol", "La", "Do", "Re", "Fa", "Sol", "Sol", "La", "Do", "Re", "Fa", "Sol", "La", "Do", "Re", "Fa", "Sol♯", "La♯", "Si", "Do♯", "Re♯", "Mi", "Fa♯")
                    // The second copy matches the slash-bass half of searchChords, so both halves
                    // map alike.
                    sourceChords.addAll(
                        arrayListOf(
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol",
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol",
                            "Sol",
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol",
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol♯",
                            "La♯",
                            "Si",
                            "Do♯",
                            "Re♯",
                            "Mi",
                            "Fa♯"
                        )
                    )
                } else {
                    sourceChords =
                        arrayListOf("La", "Do", "Re", "Fa", "Sol", "La", "Do", "Re", "Fa", "Sol", "Sol", "La", "Do", "Re", "Fa", "Sol", "La", "Do", "Re", "Fa", "La♭", "Si♭", "Si", "Re♭", "Mi♭", "Mi", "Sol♭")
                    sourceChords.addAll(
                        arrayListOf(
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol",
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol",
                            "Sol",
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "Sol",
                            "La",
                            "Do",
                            "Re",
                            "Fa",
                            "La♭",
                            "Si♭",
                            "Si",
                            "Re♭",
                            "Mi♭",
                            "Mi",
                            "Sol♭"
                        )
                    )
                }

                // Group 1 of each pattern is the text kept in front of the root, here the opening
                // bracket. Sharps and flats come before the natural names because the bare La
                // pattern would otherwise match the La of [La#] and leave the # behind.
                searchChords =
                    arrayListOf("(\\[)La#", "(\\[)Do#", "(\\[)Re#", "(\\[)Fa#", "(\\[)Sol#", "(\\[)La♯", "(\\[)Do♯", "(\\[)Re♯", "(\\[)Fa♯", "(\\[)Sol♯", "(\\[)Lab", "(\\[)Sib", "(\\[)Reb", "(\\[)Mib", "(\\[)Solb", "(\\[)La♭", "(\\[)Si♭", "(\\[)Re♭", "(\\[)Mi♭", "(\\[)Sol♭", "(\\[)La", "(\\[)Si", "(\\[)Do", "(\\[)Re", "(\\[)Mi", "(\\[)Fa", "(\\[)Sol")
                // The second half targets a bass note after a slash inside a bracket. Group 1 runs
                // lazily from the bracket to the first slash, so in [Do/Sol] the Sol is rewritten
                // while everything before it is kept.
                searchChords.addAll(
                    arrayListOf(
                        "(\\[.*?/)La#",
                        "(\\[.*?/)Do#",
                        "(\\[.*?/)Re#",
                        "(\\[.*?/)Fa#",
                        "(\\[.*?/)Sol#",
                        "(\\[.*?/)La♯",
                        "(\\[.*?/)Do♯",
                        "(\\[.*?/)Re♯",
                        "(\\[.*?/)Fa♯",
                        "(\\[.*?/)Sol♯",
                        "(\\[.*?/)Lab",
                        "(\\[.*?/)Sib",
                        "(\\[.*?/)Reb",
                        "(\\[.*?/)Mib",
                        "(\\[.*?/)Solb",
                        "(\\[.*?/)La♭",
                        "(\\[.*?/)Si♭",
                        "(\\[.*?/)Re♭",
                        "(\\[.*?/)Mi♭",
                        "(\\[.*?/)Sol♭",
                        "(\\[.*?/)La",
                        "(\\[.*?/)Si",
                        "(\\[.*?/)Do",
                        "(\\[.*?/)Re",
                        "(\\[.*?/)Mi",
                        "(\\[.*?/)Fa",
                        "(\\[.*?/)Sol"
                    )
                )

                // Up-step targets, indexed like searchChords: flats when newSpellingFlat is 1,
                // otherwise sharps. For example, index 20 (La) becomes Si♭ or La♯, and index 26
                // (Sol) becomes La♭ or Sol♯.
                if (newSpellingFlat == 1) {
                    targetChords = arrayListOf(
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La",
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La",
                        "La",
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La",
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "Si♭",
                        "Do",
                        "Re♭",
                        "Mi♭",
                        "Fa",
                        "Sol♭",
                        "La♭"
                    )
                    targetChords.addAll(
                        arrayListOf(
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La",
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La",
                            "La",
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La",
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "Si♭",
                            "Do",
                            "Re♭",
                            "Mi♭",
                            "Fa",
                            "Sol♭",
                            "La♭"
                        )
                    )
                } else {
                    targetChords = arrayListOf(
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La",
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La",
                        "La",
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La",
                        "Si",
                        "Re",
                        "Mi",
                        "Sol",
                        "La♯",
                        "Do",
                        "Do♯",
                        "Re♯",
                        "Fa",
                        "Fa♯",
                        "Sol♯"
                    )
                    targetChords.addAll(
                        arrayListOf(
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La",
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La",
                            "La",
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La",
                            "Si",
                            "Re",
                            "Mi",
                            "Sol",
                            "La♯",
                            "Do",
                            "Do♯",
                            "Re♯",
                            "Fa",
                            "Fa♯",
                            "Sol♯"
                        )
                    )
                }
            } else if (Regex("(?s).*\\[(DO|RE|MI|FA|SOL|LA|SI)(b|\\W).*").matches(resultText)) {
                // Solfège names, upper case
                doReMi = true
                // Upper-case solfège uses the same layout and indexes as the mixed-case tables;
                // only the letter case differs.
                if (newSpellingFlat == 2) {
                    sourceChords =
                        arrayListOf("LA", "DO", "RE", "FA", "SOL", "LA", "DO", "RE", "FA", "SOL", "SOL", "LA", "DO", "RE", "FA", "SOL", "LA", "DO", "RE", "FA", "SOL♯", "LA♯", "SI", "DO♯", "RE♯", "MI", "FA♯")
                    sourceChords.addAll(
                        arrayListOf(
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL",
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL",
                            "SOL",
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL",
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL♯",
                            "LA♯",
                            "SI",
                            "DO♯",
                            "RE♯",
                            "MI",
                            "FA♯"
                        )
                    )
                } else {
                    sourceChords =
                        arrayListOf("LA", "DO", "RE", "FA", "SOL", "LA", "DO", "RE", "FA", "SOL", "SOL", "LA", "DO", "RE", "FA", "SOL", "LA", "DO", "RE", "FA", "LA♭", "SI♭", "SI", "RE♭", "MI♭", "MI", "SOL♭")
                    sourceChords.addAll(
                        arrayListOf(
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL",
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL",
                            "SOL",
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "SOL",
                            "LA",
                            "DO",
                            "RE",
                            "FA",
                            "LA♭",
                            "SI♭",
                            "SI",
                            "RE♭",
                            "MI♭",
                            "MI",
                            "SOL♭"
                        )
                    )
                }

                searchChords =
                    arrayListOf("(\\[)LA#", "(\\[)DO#", "(\\[)RE#", "(\\[)FA#", "(\\[)SOL#", "(\\[)LA♯", "(\\[)DO♯", "(\\[)RE♯", "(\\[)FA♯", "(\\[)SOL♯", "(\\[)LAb", "(\\[)SIb", "(\\[)REb", "(\\[)MIb", "(\\[)SOLb", "(\\[)LA♭", "(\\[)SI♭", "(\\[)RE♭", "(\\[)MI♭", "(\\[)SOL♭", "(\\[)LA", "(\\[)SI", "(\\[)DO", "(\\[)RE", "(\\[)MI", "(\\[)FA", "(\\[)SOL")
                searchChords.addAll(
                    arrayListOf(
                        "(\\[.*?/)LA#",
                        "(\\[.*?/)DO#",
                        "(\\[.*?/)RE#",
                        "(\\[.*?/)FA#",
                        "(\\[.*?/)SOL#",
                        "(\\[.*?/)LA♯",
                        "(\\[.*?/)DO♯",
                        "(\\[.*?/)RE♯",
                        "(\\[.*?/)FA♯",
                        "(\\[.*?/)SOL♯",
                        "(\\[.*?/)LAb",
                        "(\\[.*?/)SIb",
                        "(\\[.*?/)REb",
                        "(\\[.*?/)MIb",
                        "(\\[.*?/)SOLb",
                        "(\\[.*?/)LA♭",
                        "(\\[.*?/)SI♭",
                        "(\\[.*?/)RE♭",
                        "(\\[.*?/)MI♭",
                        "(\\[.*?/)SOL♭",
                        "(\\[.*?/)LA",
                        "(\\[.*?/)SI",
                        "(\\[.*?/)DO",
                        "(\\[.*?/)RE",
                        "(\\[.*?/)MI",
                        "(\\[.*?/)FA",
                        "(\\[.*?/)SOL"
                    )
                )

                if (newSpellingFlat == 1) {
                    targetChords = arrayListOf(
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA",
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA",
                        "LA",
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA",
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "SI♭",
                        "DO",
                        "RE♭",
                        "MI♭",
                        "FA",
                        "SOL♭",
                        "LA♭"
                    )
                    targetChords.addAll(
                        arrayListOf(
                            "SI",
                            "RE",
                            "MI",
                            "SOL",
                            "LA",
                            "SI",
                            "RE",
                            "MI",
                            "SOL",
                            "LA",
                            "LA",
                            "SI",
                            "RE",
                            "MI",
                            "SOL",
                            "LA",
                            "SI",
                            "RE",
                            "MI",
                            "SOL",
                            "SI♭",
                            "DO",
                            "RE♭",
                            "MI♭",
                            "FA",
                            "SOL♭",
                            "LA♭"
                        )
                    )
                } else {
                    targetChords = arrayListOf(
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA",
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA",
                        "LA",
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA",
                        "SI",
                        "RE",
                        "MI",
                        "SOL",
                        "LA♯",
                        "DO",
                        "DO♯",
                        "RE♯",
                        "FA",
                        "FA♯",
                        "SOL♯"
                    )
                    targetChords.addAll(
                        arrayListOf(
                            "SI", "RE", "MI", "SOL", "LA", "SI", "RE", "MI", "SOL", "LA", "LA", "SI", "RE", "MI", "SOL", "LA", "SI", "RE", "MI", "SOL", "LA♯", "DO",
                            "DO♯", "RE♯", "FA", "FA♯", "SOL♯"
                        )
                    )
                }
            } else if (!resultText.contains("[")) {
                // English notes
                doReMi = false

                // Plain-text English notes use 27 entries per table and no slash-bass half,
                // because without brackets a bass note after a slash is found by the same patterns
                // through the word boundary.
                if (newSpellingFlat == 2) {
                    sourceChords = arrayListOf(
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G♯",
                        "A♯",
                        "B",
                        "C♯",
                        "D♯",
                        "E",
                        "F♯"
                    )
                } else {
                    sourceChords = arrayListOf(
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "A♭",
                        "B♭",
                        "B",
                        "D♭",
                        "E♭",
                        "E",
                        "G♭"
                    )
                }

                // The empty group 1 keeps the group numbers the same as in the bracketed patterns,
                // so the matching code always reads the kept prefix from group 1 and the chord
                // suffix from group 2.
                searchChords = arrayListOf(
                    "()A#",
                    "()C#",
                    "()D#",
                    "()F#",
                    "()G#",
                    "()A♯",
                    "()C♯",
                    "()D♯",
                    "()F♯",
                    "()G♯",
                    "()Ab",
                    "()Bb",
                    "()Db",
                    "()Eb",
                    "()Gb",
                    "()A♭",
                    "()B♭",
                    "()D♭",
                    "()E♭",
                    "()G♭",
                    "()A",
                    "()B",
                    "()C",
                    "()D",
                    "()E",
                    "()F",
                    "()G"
                )

                // Up-step targets for plain English: for example A becomes B♭ with flats or A♯
                // with sharps, B becomes C, and E becomes F.
                if (newSpellingFlat == 1) {
                    targetChords = arrayListOf(
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "B♭",
                        "C",
                        "D♭",
                        "E♭",
                        "F",
                        "G♭",
                        "A♭"
                    )
                } else {
                    targetChords = arrayListOf(
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A♯",
                        "C",
                        "C♯",
                        "D♯",
                        "F",
                        "F♯",
                        "G♯"
                    )
                }
            } else {
                // Bracketed English
                doReMi = true
                // Text that contains a bracket but no bracketed solfège chord is treated as
                // bracketed English. Like the solfège cases it sets doReMi, so the patterns need
                // the bracket and no A/E word check runs.
                if (newSpellingFlat == 2) {
                    sourceChords = arrayListOf(
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G♯",
                        "A♯",
                        "B",
                        "C♯",
                        "D♯",
                        "E",
                        "F♯"
                    )
                    sourceChords.addAll(
                        arrayListOf(
                            "A",
                            "C",
                            "D",
                            "F",
                            "G",
                            "A",
                            "C",
                            "D",
                            "F",
                            "G",
                            "G",
                            "A",
                            "C",
                            "D",
                            "F",
                            "G",
                            "A",
                            "C",
                            "D",
                            "F",
                            "G♯",
                            "A♯",
                            "B",
                            "C♯",
                            "D♯",
                            "E",
                            "F♯"
                        )
                    )
                } else {
                    sourceChords = arrayListOf(
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "G",
                        "A",
                        "C",
                        "D",
                        "F",
                        "A♭",
                        "B♭",
                        "B",
                        "D♭",
                        "E♭",
                        "E",
                        "G♭"
                    )
                    sourceChords.addAll(
                        arrayListOf(
                            "A",
                            "C",
                            "D",
                            "F",
                            "G",
                            "A",
                            "C",
                            "D",
                            "F",
                            "G",
                            "G",
                            "A",
                            "C",
                            "D",
                            "F",
                            "G",
                            "A",
                            "C",
                            "D",
                            "F",
                            "A♭",
                            "B♭",
                            "B",
                            "D♭",
                            "E♭",
                            "E",
                            "G♭"
                        )
                    )
                }

                searchChords = arrayListOf(
                    "(\\[)A#",
                    "(\\[)C#",
                    "(\\[)D#",
                    "(\\[)F#",
                    "(\\[)G#",
                    "(\\[)A♯",
                    "(\\[)C♯",
                    "(\\[)D♯",
                    "(\\[)F♯",
                    "(\\[)G♯",
                    "(\\[)Ab",
                    "(\\[)Bb",
                    "(\\[)Db",
                    "(\\[)Eb",
                    "(\\[)Gb",
                    "(\\[)A♭",
                    "(\\[)B♭",
                    "(\\[)D♭",
                    "(\\[)E♭",
                    "(\\[)G♭",
                    "(\\[)A",
                    "(\\[)B",
                    "(\\[)C",
                    "(\\[)D",
                    "(\\[)E",
                    "(\\[)F",
                    "(\\[)G"
                )
                searchChords.addAll(
                    arrayListOf(
                        "(\\[.*?/)A#",
                        "(\\[.*?/)C#",
                        "(\\[.*?/)D#",
                        "(\\[.*?/)F#",
                        "(\\[.*?/)G#",
                        "(\\[.*?/)A♯",
                        "(\\[.*?/)C♯",
                        "(\\[.*?/)D♯",
                        "(\\[.*?/)F♯",
                        "(\\[.*?/)G♯",
                        "(\\[.*?/)Ab",
                        "(\\[.*?/)Bb",
                        "(\\[.*?/)Db",
                        "(\\[.*?/)Eb",
                        "(\\[.*?/)Gb",
                        "(\\[.*?/)A♭",
                        "(\\[.*?/)B♭",
                        "(\\[.*?/)D♭",
                        "(\\[.*?/)E♭",
                        "(\\[.*?/)G♭",
                        "(\\[.*?/)A",
                        "(\\[.*?/)B",
                        "(\\[.*?/)C",
                        "(\\[.*?/)D",
                        "(\\[.*?/)E",
                        "(\\[.*?/)F",
                        "(\\[.*?/)G"
                    )
                )

                if (newSpellingFlat == 1) {
                    targetChords = arrayListOf(
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "B♭",
                        "C",
                        "D♭",
                        "E♭",
                        "F",
                        "G♭",
                        "A♭"
                    )
                    targetChords.addAll(
                        arrayListOf(
                            "B",
                            "D",
                            "E",
                            "G",
                            "A",
                            "B",
                            "D",
                            "E",
                            "G",
                            "A",
                            "A",
                            "B",
                            "D",
                            "E",
                            "G",
                            "A",
                            "B",
                            "D",
                            "E",
                            "G",
                            "Bb",
                            "C",
                            "D♭",
                            "E♭",
                            "F",
                            "G♭",
                            "A♭"
                        )
                    )
                } else {
                    targetChords = arrayListOf(
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A",
                        "B",
                        "D",
                        "E",
                        "G",
                        "A♯",
                        "C",
                        "C♯",
                        "D♯",
                        "F",
                        "F♯",
                        "G♯"
                    )
                    targetChords.addAll(
                        arrayListOf(
                            "B",
                            "D",
                            "E",
                            "G",
                            "A",
                            "B",
                            "D",
                            "E",
                            "G",
                            "A",
                            "A",
                            "B",
                            "D",
                            "E",
                            "G",
                            "A",
                            "B",
                            "D",
                            "E",
                            "G",
                            "A♯",
                            "C",
                            "C♯",
                            "D♯",
                            "F",
                            "F♯",
                            "G♯"
                        )
                    )
                }
            }

            // Transposing down replaces the chords with the source spellings
            if (stepsUpDown <= 0) {
                // A down step uses the lower-neighbour table. For example, in plain English with
                // flat spelling, search index 22 (C) maps to B and index 11 (Bb) maps to A.
                targetChords = sourceChords
            }

            // Outside the song editor, write flats and sharps as b and #
            if (fragment !is SongEditor) {
                // Outside the song editor, names are written with ASCII b and #. On a down step
                // targetChords is the same list as sourceChords, so that table is rewritten too;
                // the next semitone still matches because the search patterns include the b and #
                // forms.
                i = 0
                while (i < targetChords.size) {
                    targetChords[i] = targetChords[i].replace("\u266d", "b")
                    targetChords[i] = targetChords[i].replace("\u266f", "#")
                    i++
                }
            }

            // Make sure the text ends with a line-feed character
            var lineFeedAdded = false
            // Each chord pattern needs one trailing character that is not a word character or
            // apostrophe, so a chord at the very end of the text needs this appended line feed to
            // match. The line feed is removed again after the rewriting.
            if (resultText.substring(resultText.length - 1) != "\n") {
                resultText += "\n"
                sourceText = sourceText.append("\n")
                lineFeedAdded = true
            }

            // Determine, how many steps are to be processed
            val stepsToProcess: Int = Math.abs(stepsUpDown)
            // Each semitone is one full pass; for example, stepsUpDown of -3 runs three passes
            // with the lower-neighbour table.
            if (stepsToProcess > 0) {
                var regexNewchord: String
                var chordFiltered: String

                var currentStep = 0
                // The pre-increment makes the loop run exactly stepsToProcess times.
                while (++currentStep <= stepsToProcess) {
                    // Do not start another transposing step, if "cancel transposing" is requested. 
                    if (transposeCanceling) {
                        // Cancelling between semitones returns without posting anything, so the
                        // shown text stays as it was. Only a copy has been edited.
                        cancelTransposing(view)
                        return
                    }

                    /* REMOVE CHORDS
                     * Move through all chords in the current sub-list, compile the regex expression,
                     * and check with regular expressions.
                     */
                    val regexPatternAm: Pattern = Pattern.compile("^Am?[^#\\w]") // Matches A or Am
                    // Decides whether a line's remainder starts with a chord: optional non-word
                    // characters, a letter A to H, accidentals, digits, quality words, add, slash
                    // or parenthesis groups, and a final character that is not a word character or
                    // apostrophe. The E expression below has the same text.
                    val chordExpressionA: String =
                        "^\\W*[A-H][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*[^\\w']"
                    val A_RegExPat: Pattern = Pattern.compile(chordExpressionA)
                    val regexPatternEm: Pattern = Pattern.compile("^Em?[^#\\w]") // Matches E or Em
                    val chordExpressionE: String =
                        "^\\W*[A-H][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*[^\\w']"
                    val E_RegExPat: Pattern = Pattern.compile(chordExpressionE)

                    // Move through all current chords and remove them from the text
                    i = 0

                    // First pass: every occurrence of pattern i becomes the marker <!-- chord i
                    // -->. Because new names are written only in the second pass, a note moved in
                    // this step cannot be moved again; otherwise C# could become D and then D
                    // could become E♭ within one semitone.
                    while (i < searchChords.size) {
                        chordFiltered = searchChords.get(i)
                        // German instead of B: Bb ==> B, B ==> H
                        if (TextHelper
                                .isTruthy(App.instance.getSetting("germanChordNames"))
                        ) {
                            // With German chord names, a written B means B-flat and H means B
                            // natural. So the Bb and B♭ patterns look for B and the B pattern
                            // looks for H. Bb is searched first at index 11, so a German B takes
                            // the B-flat mapping.
                            if (chordFiltered.contains("Bb")) {
                                chordFiltered = chordFiltered.replace("Bb", "B")
                            } else {
                                if (chordFiltered.contains("B♭")) {
                                    chordFiltered = chordFiltered.replace("B♭", "B")
                                } else {
                                    if (chordFiltered.contains("B")) {
                                        chordFiltered = chordFiltered.replace("B", "H")
                                    }
                                }
                            }
                        }
                        // The pattern is the optional word boundary, the search entry (kept prefix
                        // in group 1, then the root), the chord suffix in group 2, and one closing
                        // character that is not a word character or apostrophe. For example,
                        // plain-text Don't never yields D, because the next character o is a word
                        // character.
                        val searchChordRegex: String = String.format(
                            "%s%s(\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*)[^\\w']",
                            if (doReMi) "" else "\\b",
                            chordFiltered
                        )
                        val pattern: Pattern = Pattern.compile(searchChordRegex)
                        var textLength: Int = sourceText.length
                        // The matcher runs on a subsequence, so its offsets are relative to
                        // startIndex and are shifted back into the whole text below.
                        var matcher: Matcher = pattern.matcher(sourceText.subSequence(0, textLength))

                        // Search for all chords of current chord in the lyrics text
                        var startIndex: Int = 0
                        while (matcher.find()) {
                            // Example: in [Am7] with pattern (\[)A, the match spans offsets 0 to
                            // 5. matchStart is 0, and matchEnd is 4 because the closing bracket is
                            // left out.
                            val matchStart: Int = startIndex + matcher.start()
                            val matchEnd: Int = startIndex + matcher.end() - 1
                            // startIndex keeps the end offset from before any substitution. A
                            // marker is longer than the note it replaces, so the next search
                            // resumes a little earlier in the shifted text, and markers contain no
                            // capital letter or bracket for a pattern to match.
                            startIndex = matchEnd
                            // The prefix kept in front of the root: empty for plain text, the
                            // bracket, or the bracket up to the slash.
                            val chordCapture: String = matcher.group(1)
                            // Despite its name, group 2 is the chord suffix, such as m7, which is
                            // kept after the root.
                            val delimiter: String = matcher.group(2)
                            val startIndexToReplace: Int = matchStart + chordCapture.length
                            // Only the root between prefix and suffix is replaced. Continuing
                            // [Am7]: the range is 1 to 2, so the A alone becomes the marker,
                            // giving [<!-- chord 20 -->m7].
                            val endIndexToReplace: Int = matchEnd - delimiter.length

                            /* An A or E at the start of a line may be a word rather than a chord:
                             * skip it if the rest of the line does not start with a chord.
                             */
                            var skipBecause: Boolean = false
                            // The opening of the markers inserted earlier in this pass; a chord
                            // already turned into a marker on the same line still has to read as a
                            // chord.
                            val endOfLineIndicator: String = "<!-- "
                            if (!doReMi) {
                                // A plain-text A or Am at the start of the text or of a line may
                                // be a word rather than a chord. The rest of that line decides.
                                if ((chordFiltered == "()A")
                                    && regexPatternAm.matcher(
                                        sourceText.subSequence(
                                            matchStart,
                                            sourceText.length
                                        )
                                    ).find(0)
                                    && (matchStart == 0
                                            || (sourceText.subSequence(
                                        matchStart - 1,
                                        matchStart
                                    )
                                        .toString() == "\n"))
                                ) {
                                    // chord length is either 1 or 2 (A or Am)
                                    var remainder: String =
                                        sourceText.subSequence(
                                            1 + matchStart + (if ((sourceText.subSequence(
                                                    1 + matchStart,
                                                    2 + matchStart
                                                )
                                                    .toString()
                                                        == "m")
                                             ) 1 else 0),
                                            sourceText.length
                                        ).toString()
                                    // Only the rest of the current line is judged.
                                    val crLength: Int = remainder.indexOf("\n")
                                    if (crLength > -1) {
                                        remainder = remainder.substring(0, crLength)
                                    }

                                    // Each marker opening becomes G followed by a space, a
                                    // printable chord letter. For example, A <!-- chord 23 -->
                                    // still reads as A followed by a chord.
                                    remainder = remainder.replace(
                                        endOfLineIndicator,
                                        "G " //replace with a printable character
                                    )
                                    val re: Regex =
                                        Regex("^\\W+(.*)")
                                    // Leading non-word characters are stripped and a dot is
                                    // appended. The dot supplies the closing character that the
                                    // chord expression needs, and a line with nothing after the A
                                    // stays at length 1.
                                    remainder = re.replace(
                                        remainder,
                                        "$1"
                                    ) + "."

                                    // Skip only if the line continues with something that is not a
                                    // chord. A man walks leaves man walks. and is skipped, while A
                                    // D G or a lone A is transposed.
                                    skipBecause =
                                        remainder.length > 1
                                                && !A_RegExPat.matcher(remainder)
                                            .find(0)
                                }
                                // Same word check for a plain-text E or Em at the start of the
                                // text or of a line.
                                if ((chordFiltered == "()E")
                                    && regexPatternEm.matcher(
                                        sourceText.subSequence(
                                            matchStart,
                                            sourceText.length
                                        )
                                    ).find(0)
                                    && (matchStart == 0
                                            || (sourceText.subSequence(
                                        matchStart - 1,
                                        matchStart
                                    ).toString() == "\n"))
                                ) {
                                    // chord length is either 1 or 2 (E or Em)
                                    var remainder: String = sourceText.subSequence(
                                        1 + matchStart + (if ((sourceText.subSequence(
                                                1 + matchStart,
                                                2 + matchStart
                                            )
                                                .toString()
                                                    == "m")
                                         ) 1 else 0),
                                        sourceText.length
                                    )
                                        .toString()
                                    val crLength: Int = remainder.indexOf("\n")
                                    if (crLength > -1) {
                                        remainder = remainder.substring(0, crLength)
                                    }

                                    // Same marker substitution as for A, written with the literal
                                    // marker opening.
                                    remainder = remainder.replace("<!-- ", "G ")
                                    val re: Regex =
                                        Regex("^\\W+(.*)")
                                    remainder = re.replace(remainder, "$1") + "."

                                    // For example, Every night is not touched by this check,
                                    // because regexPatternEm needs a non-word character after E or
                                    // Em. A line starting with E then words, such as E is late, is
                                    // skipped.
                                    skipBecause =
                                        remainder.length > 1 && !E_RegExPat.matcher(
                                            remainder
                                        ).find(0)
                                }
                            }

                            // A skipped A or E stays in the text unchanged; the search still moves
                            // past it.
                            if (!skipBecause) {
                                sourceText.replace(
                                    startIndexToReplace,
                                    endIndexToReplace,
                                    "<!-- chord " + i + " -->"
                                )
                                // The text grew by the marker's extra length, so the bound for the
                                // next subsequence is refreshed.
                                textLength = sourceText.length
                            }
                            // Restart
                            matcher = pattern.matcher(sourceText.subSequence(startIndex, textLength))
                        }
                        i++
                    }

                    /* REPLACE CHORDS
                     */
                    i = 0

                    // Second pass: each marker i is replaced with targetChords[i], spelled the
                    // German way if that setting is on.
                    while (i < targetChords.size) {
                        chordFiltered = targetChords.get(i)
                        if (TextHelper
                                .isTruthy(App.instance.getSetting("germanChordNames"))
                        ) {
                            if (chordFiltered.contains("Bb")) {
                                chordFiltered = chordFiltered.replace("Bb", "B")
                            } else if (chordFiltered.contains("B♭")) {
                                chordFiltered = chordFiltered.replace("B♭", "B")
                            } else if (chordFiltered.contains("B")) {
                                chordFiltered = chordFiltered.replace("B", "H")
                            }
                        }
                        // The closing --> after the number keeps marker 2 from matching inside
                        // marker 20.
                        regexNewchord = "<!-- chord " + i + " -->"
                        val pattern: Pattern = Pattern.compile(regexNewchord)
                        var textToBeSearched: CharSequence = sourceText
                        var matcher: Matcher = pattern.matcher(textToBeSearched)
                        // After each replacement the builder's length changes, so a new matcher is
                        // made on the updated text before searching again.
                        while (matcher.find()) {
                            sourceText.replace(
                                matcher.start(),
                                matcher.end(),
                                chordFiltered
                            )
                            // Restart
                            textToBeSearched = sourceText
                            matcher = pattern.matcher(textToBeSearched)
                        }
                        i++
                    }
                }
            }
            // Removes the line feed appended earlier. That character was only ever used as a match
            // delimiter and never replaced, so it is still the last character.
            if (lineFeedAdded && resultText.length > 0 && sourceText.length > 0) {
                // Remove the trailing line-feed character that we added at start
                resultText = resultText.substring(0, resultText.length - 1)
                sourceText.replace((sourceText.length - 1), sourceText.length, "")
            }
        } // if (sourceText.length > 0)
        val finalText: SpannableStringBuilder = sourceText
        // The result is handed back for display on the UI thread of the fragment's activity,
        // together with the step count and the chords-only flag that finishTransposing needs for
        // its counting.
        App.instance.runOnUiThread(fragment.getActivity(), Runnable {
            finishTransposing(
                stepsUpDown,
                view,
                finalText,
                mTransposeChordsOnly
            )
        })
    }

    /**
     * Chooses the flag by comparing the view with the three fields. A view matching none of them
     * clears nothing, and if two fields hold the same view the first match wins.
     */
    fun clearTransposingFlag(view: TextView) {
        if (view == lyricsView) {
            transposingLyrics = false
        } else if (view == chordsView) {
            transposingChords = false
        } else if (view == textView) {
            transposingText = false
        }
    }

    /**
     * Runs when a cancel is noticed in the rewrite loop or in finishTransposing. The view keeps
     * its old text and only its opacity is restored.
     */
    fun cancelTransposing(view: TextView) {
        clearTransposingFlag(view)

        // restore opacity
        view.setAlpha(1.0f)

        // Stop, if the cancel was final
        if (transposingText == false && transposingLyrics == false && transposingChords == false) {
            // The cancel ends only when the last job stops. For example, with lyrics and chords
            // running, cancelling the chords job leaves transposeCanceling set until the lyrics
            // job also stops.
            transposeCanceling = false
        }
    }

    /**
     * Recomputes chordsPresent from the current text and updates the buttons' look and click
     * listeners to match.
     */
    fun updateToolbar() {
        val theLyricsView: TextView? = lyricsView
        val theChordsView: TextView? = chordsView
        val theTextView: TextView? = textView

        var chordsLyricsText: String
        // Lyrics and chords text are joined for the check. The combined view is used otherwise,
        // and with no view the text is empty, which always disables the buttons.
        if (theLyricsView != null) {
            chordsLyricsText = getSpannableText(theLyricsView).toString()
            if (theChordsView != null) {
                chordsLyricsText += getSpannableText(theChordsView).toString()
            }
        } else if (theTextView != null) {
            chordsLyricsText = getSpannableText(theTextView).toString()
        } else {
            chordsLyricsText = ""
        }
        if (chordsLyricsText.length > 0) {
            // Determine, if chord letters are present. Otherwise, disable buttons
            val matcher: Matcher = chordsPresentExpression.matcher(chordsLyricsText)
            // One chord-like token anywhere is enough.
            chordsPresent = matcher.find()
        } else {
            chordsPresent = false
        }
        if (chordsPresent == false) {
            if (fragment is MainScreen) {
                // On the main screen, disabled buttons are painted over with the
                // App.instance.paginationIndex color filter in SRC_ATOP mode; elsewhere they are
                // drawn at 30 percent opacity.
                flatButton.getBackground().setColorFilter(
                    App.instance.paginationIndex,
                    PorterDuff.Mode.SRC_ATOP
                )
                sharpButton.getBackground().setColorFilter(
                    App.instance.paginationIndex,
                    PorterDuff.Mode.SRC_ATOP
                )
            } else {
                // the most simple solution to "dim" the buttons:
                flatButton.setAlpha(0.30f)
                sharpButton.setAlpha(0.30f)
            }

            // Removing the listeners makes taps do nothing, in addition to the chordsPresent guard
            // in transpose.
            flatButton.setOnClickListener(null)
            sharpButton.setOnClickListener(null)
        } else {
            if (fragment is MainScreen) {
                // The button in the direction of the current offset gets the presetCount tint and
                // the other gets songsPerSet. For example, after one sharp tap currentSteps is 1,
                // so the sharp button gets presetCount; at 0 both get songsPerSet.
                if (currentSteps < 0) {
                    utils.tintButton(context, flatButton, App.instance.presetCount)
                    utils
                        .tintButton(context, sharpButton, App.instance.songsPerSet)
                } else if (currentSteps > 0) {
                    utils.tintButton(context, flatButton, App.instance.songsPerSet)
                    utils.tintButton(context, sharpButton, App.instance.presetCount)
                } else {
                    utils.tintButton(context, flatButton, App.instance.songsPerSet)
                    utils
                        .tintButton(context, sharpButton, App.instance.songsPerSet)
                }
            } else {
                // the most simple solution to "enable" the buttons:
                flatButton.setAlpha(1f)
                sharpButton.setAlpha(1f)
            }

            // The toolbar itself handles both taps; onClick tells them apart by view id.
            flatButton.setOnClickListener(this)
            sharpButton.setOnClickListener(this)
        }
    }

    /**
     * Resizes the buttons each time layout params are set, but only on the main screen. The sizes
     * come from the toolbar's current width and height, not from params, so before the first
     * layout pass both are 0 and the vertical branch runs with a side of 0.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)

        if (fragment !is MainScreen) {
            // Without adjusting the button sizes
            return
        }
        val w: Float = getWidth().toFloat()
        val h: Float = getHeight().toFloat()
        val flatLayoutParams: LinearLayout.LayoutParams =
            flatButton.getLayoutParams() as LinearLayout.LayoutParams
        val sharpLayoutParams: LinearLayout.LayoutParams =
            sharpButton.getLayoutParams() as LinearLayout.LayoutParams
        // The sharp button never keeps a left margin; the gap between the buttons is set as a
        // right margin in a row or a bottom margin in a column.
        sharpLayoutParams.leftMargin = 0

        // Wider than tall: the buttons sit in a row with flat first. Both are squares as tall as
        // the toolbar.
        if (w > h) {
            innerView.setOrientation(LinearLayout.HORIZONTAL)
            utils.removeFromParent(flatButton)
            innerView.addView(flatButton, 0)
            // For example, with h at 90 both buttons are 90 by 90, and the gap after flat is 0.33
            // × 90 = 29.7, rounded to 30.
            flatLayoutParams.rightMargin = (0.33f * h).roundToInt()
            flatLayoutParams.bottomMargin = 0
            sharpLayoutParams.rightMargin = 0
            sharpLayoutParams.bottomMargin = 0
            flatLayoutParams.width = h.roundToInt()
            flatLayoutParams.height = h.roundToInt()
            sharpLayoutParams.width = h.roundToInt()
            sharpLayoutParams.height = h.roundToInt()
        } else {  // Vertical
            // Taller than wide: the buttons stack with sharp on top.
            innerView.setOrientation(LinearLayout.VERTICAL)
            utils.removeFromParent(sharpButton)
            innerView.addView(sharpButton, 0)
            // The buttons shrink where the toolbar is shorter than two buttons and their gap.
            val side = minOf(w, h / 2.33f).toInt()
            flatLayoutParams.rightMargin = 0
            flatLayoutParams.bottomMargin = 0
            sharpLayoutParams.rightMargin = 0
            // For example, with w at 100 and h at 180, side is min(100, 77.25) = 77, and the gap
            // under sharp is 0.33 × 77 = 25.41, rounded to 25. Together that is 179, which fits in
            // 180.
            sharpLayoutParams.bottomMargin = (0.33f * side).roundToInt()
            flatLayoutParams.width = side
            flatLayoutParams.height = side
            sharpLayoutParams.width = side
            sharpLayoutParams.height = side
        }

        // The changed params objects are set again so the new sizes and margins take effect in the
        // next layout.
        flatButton.setLayoutParams(flatLayoutParams)
        sharpButton.setLayoutParams(sharpLayoutParams)
    }
}
