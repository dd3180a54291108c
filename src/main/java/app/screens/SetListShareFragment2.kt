/*
 * Shows the options for sharing a set list and renders the set list to PDF bytes. loadData lays
 * out appearance switches, print size, orientation, one switch per song field and a draggable
 * field order, all seeded from app settings; resetEditor writes them back. buildFieldRows turns
 * songRows into one map per set break, pause or song. createContent draws the maps in fieldRows
 * page by page and reserves blank pages for attached documents, then fills those with PDF pages or
 * JPEG images, annotations and footers, and can prepend a table of contents. toPdfBytes finishes
 * either PDF backend into bytes.
 */
package app.screens

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.Log

import app.table.SectionData
import app.util.CanvasItem
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import app.util.utils
import app.base.SetListComparator
import app.pdf.PdfContentWriter

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.CanvasTool
import com.lanritor.bandhelper.helpers.ChordFormat
import com.lanritor.bandhelper.superclasses.ListItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.radaee.pdf.Document
import com.radaee.pdf.Global
import com.radaee.pdf.Matrix
import com.radaee.pdf.Page
import com.radaee.pdf.PageContent
import com.radaee.pdf.ResFont
import com.radaee.pdf.ResImage
import com.radaee.util.PDFMemStream

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Hides lyrics, chords and notes from the field switches; createContent draws those three as text
 * blocks rather than field lines.
 */
class SetListShareFragment2: SetListShareFragment() {

    /**
     * hiddenFields is set before super.onCreate so it is already in place during the base class's
     * setup.
     */
    public override fun onCreate(savedInstanceState: Bundle?){

        hiddenFields = arrayListOf("lyrics", "chords", "notes")

        super.onCreate(savedInstanceState)

    }

    /**
     * Ten listener classes follow that differ only in name; each forwards a switch change to
     * updateAfterLayout on the fragment it was built with. Number 1 goes on shareProjectName and 2
     * to 10 on the other appearance switches in the order loadData adds them. The text scale,
     * print size, orientation and field switches get no listener.
     */
    internal class ValueChangeListener1(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener2(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener3(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener4(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener5(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener6(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener7(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener8(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener9(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    internal class ValueChangeListener10(override val instance: SetListShareFragment2) : SwitchField.SwitchFieldValueChangeListener {
        override fun valueChanged(listItem: ListItem, cellView: SwitchField) {
            instance.updateAfterLayout()
        }
    }

    /**
     * Adds sections in a fixed order: an optional preview, appearance, field switches, then field
     * order. The settings read at the top become the initial cell values.
     */
    override fun loadData() {

        val shareSongsTextScale = App.instance.getSetting("shareSongsTextScale")
        val shareAutoFit = App.instance.getSetting("shareAutoFit")
        val shareFieldLabels = App.instance.getSetting("shareFieldLabels")
        val textColors = App.instance.getSetting("textColors")
        val shareBracketedChords = App.instance.getSetting("shareBracketedChords")
        val shareSongsBreaks = App.instance.getSetting("shareSongsBreaks")
        val shareSongsPauses = App.instance.getSetting("shareSongsPauses")
        val shareDateUpdated = App.instance.getSetting("shareDateUpdated")
        val sharePageNumbers = App.instance.getSetting("sharePageNumbers")
        val shareTableOfContents = App.instance.getSetting("shareTableOfContents")
        val shareProjectName = App.instance.getSetting("shareProjectName")
        val printSize = App.instance.getSetting("printSize")
        val printOrientation = App.instance.getSetting("printOrientation")

        // Only the narrow layout gets the preview as a section here; the wide layout adds no
        // preview section.
        if (!App.instance.mainView.isWideLayout) {

            val previewSection = SectionData("preview")
            previewSection.customView = preview
            addSection(previewSection)

        }

        var section = SectionData("sharingDisplay")
        section.setTitle(context.getString(R.string.APPEARANCE))
        addSection(section)

        var listItem:ListItem

        // Runs 20–200 % in steps of 5. createContent divides by 100, so 100 keeps the base
        // 24-point set titles and 12-point table text, and 150 makes them 36 and 18.
        listItem = ListItem("shareTextScale")
        listItem.setItemType(ListItem.ItemType.numberPicker)
        listItem.setTitle(context.getString(R.string.TEXT_SCALE_PRINT))
        listItem.setMinValue(20.toDouble())
        listItem.setMaxValue(200.toDouble())
        listItem.setStep(5.toDouble())
        listItem.setUnit("%")
        listItem.setValue(shareSongsTextScale)
        listItem.isEnabled = true
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("shareAutoFit")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.AUTO_FIT_TO_PAGE))
        listItem.setValue(shareAutoFit)
        listItem.setChangeListener(ValueChangeListener2(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("shareFieldLabels")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.LABELS))
        listItem.setValue(shareFieldLabels)
        listItem.setChangeListener(ValueChangeListener3(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("textColors")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.COLORS))
        listItem.setValue(textColors)
        listItem.setChangeListener(ValueChangeListener4(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("shareBracketedChords")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.BRACKETED_CHORDS))
        listItem.setValue(shareBracketedChords)
        listItem.setChangeListener(ValueChangeListener5(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("shareSongsBreaks")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.BREAKS))
        listItem.setValue(shareSongsBreaks)
        listItem.setChangeListener(ValueChangeListener6(this))
        addCell(lastSectionIndex(), listItem)

        // The pauses switch exists only for ordinary set lists; resetEditor saves it under the
        // same test, so a smart list never changes shareSongsPauses.
        if (!smartList) {

            listItem = ListItem("shareSongsPauses")
            listItem.setItemType(ListItem.ItemType.switchInput)
            listItem.setTitle(context.getString(R.string.PAUSES))
            listItem.setValue(shareSongsPauses)
            listItem.setChangeListener(ValueChangeListener7(this))
            addCell(lastSectionIndex(), listItem)

        }

        listItem = ListItem("shareDateUpdated")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.DATE_UPDATED))
        listItem.setValue(shareDateUpdated)
        listItem.setChangeListener(ValueChangeListener8(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("sharePageNumbers")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.PAGE_NUMBERS))
        listItem.setValue(sharePageNumbers)
        listItem.setChangeListener(ValueChangeListener9(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("shareTableOfContents")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.TABLE_OF_CONTENTS))
        listItem.setValue(shareTableOfContents)
        listItem.setChangeListener(ValueChangeListener10(this))
        addCell(lastSectionIndex(), listItem)

        listItem = ListItem("shareProjectName")
        listItem.setItemType(ListItem.ItemType.switchInput)
        listItem.setTitle(context.getString(R.string.USE_PROJECT_NAME))
        listItem.setValue(shareProjectName)
        listItem.setChangeListener(ValueChangeListener1(this))
        addCell(lastSectionIndex(), listItem)

        // Offered only while the documentSize setting is "1", and resetEditor saves it under the
        // same condition.
        if (App.instance.getSetting("documentSize") == "1") {

            listItem = ListItem("printSize")
            listItem.setItemType(ListItem.ItemType.segmentedButton)
            listItem.setTitle(context.getString(R.string.PRINT_SIZE))
            listItem.setOptions(if (App.instance.getSetting("documentSize") == "2") App.instance.printSizeEuropeLabels else App.instance.printSizeUSLabels)
            listItem.setValue(printSize)
            listItem.setDefaultValue("1")
            addCell(lastSectionIndex(), listItem)

        }

        // Orientation "2" makes createContent swap page width and height.
        listItem = ListItem("printOrientation")
        listItem.setItemType(ListItem.ItemType.segmentedButton)
        listItem.setTitle(context.getString(R.string.PRINT_ORIENTATION))
        listItem.setOptions(App.instance.printOrientationLabels)
        listItem.setValue(printOrientation)
        listItem.setDefaultValue("1")
        addCell(lastSectionIndex(), listItem)

        section = SectionData("contentFields")
        section.setTitle(context.getString(R.string.SONG_FIELDS))
        addSection(section)

        // Copying the field definitions into the temp table lets listIds return their ids ordered
        // by the sortOrder column.
        App.instance.database.putTempTable(fieldDefs)

        // Hidden fields and ids without a definition get no switch. Each switch id is
        // "contentFields" plus the field id, which buildFieldRows reads back with isSwitchChecked
        // for custom fields; a switch starts on when contentFields already holds that field.
        for (rid in App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)) {

            if (!hiddenFields.contains(rid)) {

                val intersect = fieldDefs[rid] ?: continue

                listItem = ListItem("contentFields$rid")
                listItem.setItemType(ListItem.ItemType.switchInput)
                listItem.setTitle(intersect["name"] as String)
                listItem.setValue(if (contentFields.contains(rid))  "1" else "0")
                addCell(lastSectionIndex(), listItem)

            }
        }

        // One draggable row per entry of contentFields in its stored order; resetEditor joins
        // contentFields to save that order.
        section = SectionData("contentFieldsOrder")
        section.setTitle(context.getString(R.string.SET_LIST_FIELDS_ORDER))
        addSection(section)

        // Fields without a definition are collected and removed afterwards
        val nilFieldsRemove: java.util.ArrayList<String> = java.util.ArrayList()

        for (rid in contentFields) {

            val fieldDef = fieldDefs[rid]

            if (fieldDef != null) {

                // checked is true only for ids listed in hiddenFields.
                val checked = hiddenFields.contains(rid)

                listItem = ListItem("contentFieldsOrder$rid")
                listItem.setItemType(ListItem.ItemType.plain)
                listItem.setTitle(fieldDef["name"] as String)
                listItem.isDraggable = true
                listItem.isChecked = checked
                addCell(lastSectionIndex(), listItem)

                continue

            }

            // Ids with no definition are gathered and removed after the loop, because standard
            // Java lists reject changes while a for loop is iterating them.
            nilFieldsRemove.add(rid)
        }

        // Remove any nil fields found
        for (rid in nilFieldsRemove) {

            contentFields.remove(rid)

        }

    }

    /**
     * Only returns true when saveNeeded is false. Otherwise every control is written to its
     * setting, the field order is saved, saveAndSync(true, true) runs, and the base class result
     * is returned.
     */
    override fun resetEditor(): Boolean {

        // If no changes need to be saved, return
        if (!saveNeeded) {
            return true
        }

        App.instance.putSetting(
            "shareSetListTextScale",
            getIntValue("shareTextScale").toString()
        )
        App.instance.putSetting(
            "shareAutoFit",
            getSwitchString("shareAutoFit")
        )
        App.instance.putSetting(
            "shareFieldLabels",
            getSwitchString("shareFieldLabels")
        )
        App.instance.putSetting(
            "textColors",
            getSwitchString("textColors")
        )
        App.instance.putSetting(
            "shareBracketedChords",
            getSwitchString("shareBracketedChords")
        )
        App.instance.putSetting(
            "shareSongsBreaks",
            getSwitchString("shareSongsBreaks")
        )
        if (!smartList) {

            App.instance.putSetting(
                "shareSongsPauses",
                getSwitchString("shareSongsPauses")
            )

        }
        App.instance.putSetting(
            "shareDateUpdated",
            getSwitchString("shareDateUpdated")
        )
        App.instance.putSetting(
            "sharePageNumbers",
            getSwitchString("sharePageNumbers")
        )
        App.instance.putSetting(
            "shareTableOfContents",
            getSwitchString("shareTableOfContents")
        )
        App.instance.putSetting(
            "shareProjectName",
            getSwitchString("shareProjectName")
        )
        if (App.instance.getSetting("documentSize") == "1") {
            App.instance.putSetting(
                "printSize",
                getRadioValue("printSize")
            )
        }
        App.instance.putSetting(
            "printOrientation",
            getRadioValue("printOrientation")
        )

        // Saved as a comma-joined list; completePicking reads the same setting and splits it on
        // commas, so the order survives a reload.
        App.instance.putSetting("shareSongsFields", TextHelper.join(contentFields, ","))

        App.instance.saveAndSync(true, true)

        return super.resetEditor()

    }

    /**
     * Renders each row of fieldRows onto one or more pages, noting each set, pause and song page
     * for the table of contents and reserving a blank page per attached document. The reserved
     * pages are then filled from the documents, and the TOC is rendered as a separate document and
     * imported at the front. If dirty is found set at a check point, rendering stops and
     * contentBytes is returned.
     */
    override fun createContent(): ByteArray {

        val items = fieldRows

        val shareAutoFit = isSwitchChecked("shareAutoFit")
        val sharePageNumbers = isSwitchChecked("sharePageNumbers")
        val shareTableOfContents = isSwitchChecked("shareTableOfContents")

        val shareProjectName = isSwitchChecked("shareProjectName")
        val fieldLabels = isSwitchChecked("shareFieldLabels")
        val showColors = isSwitchChecked("textColors")
        // The bracketed-chords switch is persisted and committed before any text below is
        // formatted.
        App.instance.putSetting(
            "shareBracketedChords",
            if (isSwitchChecked("shareBracketedChords")) "1" else "0"
        )
        App.instance.commitEdits()
        // A copy, so the removals below leave contentFields and its saved order untouched.
        val fields = ArrayList(contentFields)

        // If a custom field is no longer included in the project preferences, don't show it
        val projectFields = App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, selectedProjects)
        val fieldsRemove = ArrayList<String>()

        // A custom field stays only if the selected projects still define it: "custom_capo" is
        // dropped when projectFields has no "capo".
        for (field in fields) {

            if (!field.startsWith("custom_"))     continue

            if (!projectFields.contains(field.replace("custom_", ""))) {

                fieldsRemove.add(field)

            }

        }

        fields.removeAll(fieldsRemove)

        // Remove doNotShare fields
        fields.remove("notes")
        // These three are taken out of the two-column field list because they are drawn as
        // separate text blocks from item["notes"], item["chords"] and item["lyrics"].
        fields.remove("chords")
        fields.remove("lyrics")

        // Keyed by zero-based page index, each entry holds the filename, annotations and update
        // date of a document to merge in; the keys are later used directly as page indexes in the
        // output PDF.
        val documentPages = HashMap<Int, HashMap<String, Any>>()
        // Maps a one-based page number to the title listed for it in the table of contents.
        val tocPages = HashMap<Int, String>()

        val shareSongsScale = getDoubleValue("shareTextScale") / 100

        val shareSongsTextSize = 24.toDouble()
        val shareSongsTextSizeScaled = shareSongsTextSize * shareSongsScale
        val lyricsTextSize = 20.toDouble()
        val lyricsTextSizeScaled = lyricsTextSize * shareSongsScale
        val labelSizeScaled = 10.toDouble() * shareSongsScale
        val fieldTextSizeScaled = 16.toDouble() * shareSongsScale
        val tableTextSize = 12.toDouble()
        val tableTextSizeScaled = tableTextSize * shareSongsScale
        val rowSpace = 4 * shareSongsScale
        val lineSpace = 2 * shareSongsScale
        val lineHeight = fieldTextSizeScaled * 1.2
        val inset = 36.0 // 0.5"

        // textPaint2 centres set titles and textPausePaint pause titles; txtPaint draws song
        // titles and the TOC header; txtPaint2 right-aligns the TOC event and count; fieldsPaint2
        // draws fields and notes. lyricsPaint and lyricsPaint2 only serve as templates for chords
        // and lyrics, copied per song.
        val textPaint2 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint2.color = Color.BLACK
        textPaint2.textSize = shareSongsTextSizeScaled.toFloat()
        textPaint2.typeface = Typeface.DEFAULT_BOLD
        textPaint2.textAlign = Paint.Align.CENTER
        val textPausePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPausePaint.color = Color.BLACK
        textPausePaint.textSize = lyricsTextSizeScaled.toFloat()
        textPausePaint.typeface = Typeface.DEFAULT_BOLD
        textPausePaint.textAlign = Paint.Align.CENTER
        val txtPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        txtPaint.color = Color.BLACK
        txtPaint.textSize = lyricsTextSizeScaled.toFloat()
        txtPaint.typeface = Typeface.DEFAULT_BOLD
        val txtPaint2 = Paint(Paint.ANTI_ALIAS_FLAG)
        txtPaint2.color = Color.BLACK
        txtPaint2.textSize = labelSizeScaled.toFloat()
        txtPaint2.typeface = Typeface.DEFAULT_BOLD
        txtPaint2.textAlign = Paint.Align.RIGHT
        val fieldsPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        fieldsPaint.color = Color.BLACK
        fieldsPaint.textSize = tableTextSizeScaled.toFloat()
        fieldsPaint.typeface = Typeface.DEFAULT
        val fieldsPaint2 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        fieldsPaint2.color = Color.BLACK
        fieldsPaint2.textSize = tableTextSizeScaled.toFloat()
        fieldsPaint2.typeface = Typeface.DEFAULT
        val lyricsPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        lyricsPaint.color = Color.BLACK
        lyricsPaint.textSize = tableTextSizeScaled.toFloat()
        lyricsPaint.typeface = App.instance.getLyricsTypeface()
        val lyricsPaint2 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        lyricsPaint2.color = Color.BLACK
        lyricsPaint2.textSize = tableTextSizeScaled.toFloat()
        lyricsPaint2.typeface = App.instance.getLyricsTypeface2()
        // textPaint draws the footers, its alignment switched per call; tocPaint draws TOC
        // entries; paint draws the 2-pixel TOC header rule and shadowPaint the 1-pixel separators.
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.BLACK
        textPaint.textSize = labelSizeScaled.toFloat()
        textPaint.typeface = Typeface.DEFAULT
        val tocPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        tocPaint.color = Color.BLACK
        tocPaint.textSize = fieldTextSizeScaled.toFloat()
        tocPaint.typeface = Typeface.DEFAULT
        val paint = Paint()
        paint.color = Color.BLACK
        paint.strokeWidth = 2F
        val shadowPaint = Paint()
        shadowPaint.color = Color.BLACK
        shadowPaint.strokeWidth = 1F

        // Page size in points
        val documentSize = App.instance.getSetting("documentSize")
        // Sizes are in points: documentSize "2" gives 595.44 × 841.68, rounded to 595 × 842; any
        // other value gives width 612 and height 1008 when printSize is "2", else 792.
        var pdfWidth = (if (documentSize == "2" ) 595.44006f else {

            if (getRadioValue("printSize") == "2") 612f else 612f

        }).roundToInt()
        var pdfHeight = (if (App.instance.getSetting("documentSize") == "2" ) 841.68f else {

            if (getRadioValue("printSize") == "2") 1008f else 792f

        }).roundToInt()

        // Adjust height and width for new orientation
        if (getRadioValue("printOrientation") == "2") {

            // Swapping turns, for example, 612 × 792 into 792 × 612.
            val temp = pdfHeight
            pdfHeight = pdfWidth
            pdfWidth = temp

        }

        val contentRect = utils.makeRect(0, 0, pdfWidth, pdfHeight)

        val leftPadding = inset.roundToInt()
        val rightPadding = inset.roundToInt()
        val topPadding = inset.roundToInt()
        val bottomPadding = inset.roundToInt()

        // Starts at the 36-point inset; its last two arguments are the page size less both insets,
        // 540 and 720 on a 612 × 792 page, and cFrame's width and height bound everything drawn
        // below.
        val cFrame = utils.makeRect(
            leftPadding,
            topPadding,
            (contentRect.width().toDouble() - leftPadding - rightPadding).roundToInt(),
            (contentRect.height().toDouble() - topPadding - bottomPadding).roundToInt()
        )

        val lineboxHeight = lineHeight

        // Exactly one backend is created: PdfContentWriter below API 19, where PdfDocument is not
        // available, otherwise PdfDocument. Every drawing step below checks which one is set.
        val writer = if (Build.VERSION.SDK_INT < 19) PdfContentWriter(pdfWidth, pdfHeight) else null
        val pdfDocument = if (Build.VERSION.SDK_INT < 19) null else PdfDocument()
        var pageNumber = 0
        var canvas: Canvas? = null
        var cPage: PdfDocument.Page? = null

        // Process each item
        for (item in items!!) {

            // Set up 1 page per item; long lyrics add more
            var pagePart = 0
            var yStartScroll = 0
            var pageParts = 1

            // Each pass draws one page for this item; pageParts starts at 1 and grows when lyrics
            // overflow, and yStartScroll holds how far into the lyrics earlier parts reached.
            while (pagePart < pageParts) {

                if (writer != null) {

                    if ((item["number"] as Int) > 0) {

                        writer.newPage()

                    }

                } else if (pdfDocument != null) {

                    // The previous page is finished before the next starts, and each new page's
                    // index is the count of pages already added, so pages run 0, 1, 2 in order.
                    // The last page stays open until toPdfBytes finishes it.
                    if (cPage != null) {

                        pdfDocument.finishPage(cPage)

                    }

                    val pageInfo = PdfDocument.PageInfo.Builder(
                        pdfWidth,
                        pdfHeight,
                        pdfDocument.pages.size
                    ).create()
                    cPage = pdfDocument.startPage(pageInfo)
                    canvas = cPage.canvas

                }

                // One-based, and it also counts pages that imported PDFs will take (see the
                // document branch below).
                pageNumber++

                val type = item["type"] as String?
                val updatedText = item["dateUpdated"] as String? ?: ""

                // A footer band of 1.2 label heights is reserved when either footer item is drawn,
                // 12 points at scale 1; both footers are placed from its top, one label height
                // down on the canvas.
                val keepHeight = if (sharePageNumbers || updatedText.isNotEmpty()) labelSizeScaled * 1.2 else 0.toDouble()

                if (updatedText.isNotEmpty()) {

                    val x = contentRect.width() - inset
                    val yTop = inset + cFrame.height() - keepHeight

                    if (writer != null) {

                        writer.setFont("Type1", "Helvetica")
                        // The writer gets pdfHeight - yTop, measuring from the page bottom as PDF
                        // content coordinates do; the canvas measures from the top and draws at
                        // the baseline.
                        writer.drawText(x.roundToInt(), (pdfHeight - yTop).roundToInt(), labelSizeScaled.roundToInt(), updatedText)
                    } else if (canvas != null) {

                        textPaint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(updatedText, x.toFloat(), (yTop + labelSizeScaled).toFloat(), textPaint)

                    }

                }

                if (sharePageNumbers) {

                    // The page number is centred in the frame and the update date right-aligned at
                    // the right inset, so both share one footer line.
                    val x = inset + cFrame.width() * 0.5f
                    val yTop = inset + cFrame.height() - keepHeight.toFloat()

                    if (writer != null) {

                        writer.setFont("Type1", "Helvetica")
                        writer.drawText(x.roundToInt(), (pdfHeight - yTop).roundToInt(), labelSizeScaled.roundToInt(), pageNumber.toString())
                    } else if (canvas != null) {

                        textPaint.textAlign = Paint.Align.CENTER
                        canvas.drawText(java.lang.String.format(pageNumber.toString()), x.toFloat(), (yTop + labelSizeScaled).toFloat(), textPaint)

                    }

                }

                // Set breaks and pauses each take a whole page, with a title placed at 0.33 of the
                // page height, stripped of diacritics and recorded in tocPages for this page.
                if (type == "set") {

                    var title = item["name"] as String? ?: ""

                    // Remove diacritics
                    title = stripDiacritics(title)

                    tocPages[pageNumber] = title

                    if (writer != null) {

                        writer.setFont("Type1", "Helvetica-Bold")
                        writer.drawText(inset.roundToInt(), (pdfHeight * 0.33f).roundToInt(), shareSongsTextSizeScaled.roundToInt(), title)

                    } else if (canvas != null) {

                        canvas.drawText(title, (inset + cFrame.width() * 0.5).toFloat(), (0.33 * pdfHeight + shareSongsTextSizeScaled).toFloat(), textPaint2)

                    }

                }

                if (type == "pause") {

                    var title = item["name"] as String? ?: ""

                    // Remove diacritics
                    title = stripDiacritics(title)

                    tocPages[pageNumber] = title

                    if (writer != null) {

                        writer.setFont("Type1", "Helvetica-Bold")
                        writer.drawText(inset.roundToInt(), (pdfHeight * 0.33f).roundToInt(), lyricsTextSizeScaled.roundToInt(), title)

                    } else if (canvas != null) {

                        canvas.drawText(title, (inset + cFrame.width() * 0.5).toFloat(), (0.33 * pdfHeight + lyricsTextSizeScaled).toFloat(), textPausePaint)

                    }

                }

                if (type == "song") {

                    val title = item["name"] as String? ?: ""

                    // Continuation pages of a long song have yStartScroll above zero, so only the
                    // song's first page gets a TOC entry.
                    if (yStartScroll == 0) {

                        tocPages[pageNumber] = title

                    }

                    val document = item["document"] as String? ?: ""
                    val docAnnotations = item["documentAnnotations"] as String? ?: ""

                    // Documents are merged in after rendering; only reserve their pages here
                    if (document != "" || docAnnotations != "") {

                        // A song with a document or annotations gets only this blank page while
                        // rendering; its content is added during the merge below.
                        val docData = HashMap<String, Any>()
                        // pageNumber - 1 is the zero-based index of the page just started.
                        documentPages[pageNumber - 1] = docData

                        if (updatedText.isNotEmpty()) {

                            docData["dateUpdated"] = updatedText

                        }

                        if (document != "") {

                            docData["filename"] = document

                            // Add PDF pages
                            val documentPageCount = if (document.endsWith(".pdf")) {

                                val pdf = Document()
                                pdf.Open(document, null)
                                pdf.GetPageCount()

                            } else {

                                1

                            }

                            // A multi-page PDF advances pageNumber past its extra pages: a 3-page
                            // PDF reserved at page 5 is stored under index 4 and leaves pageNumber
                            // at 7, so the next item starts on page 8. A JPEG counts as one page.
                            pageNumber += documentPageCount - 1

                        }

                        if (docAnnotations != "") {

                            docData["annotations"] = docAnnotations

                        }

                        // Ends this item's page loop, since pageParts is still 1; the continue
                        // also passes over the dirty check at the loop's end.
                        pagePart++

                        continue

                    }

                    // Song title
                    // Remove diacritics
                    val songTitle = stripDiacritics(title)

                    if (writer != null) {

                        writer.setFont("Type1", "Helvetica-Bold")
                        writer.drawText(inset.roundToInt(), inset.roundToInt(), lyricsTextSizeScaled.roundToInt(), songTitle)

                    } else if (canvas != null) {

                        canvas.drawText(songTitle, inset.toFloat(), (inset + lyricsTextSizeScaled).toFloat(), txtPaint)

                    }

                    // Fields start one title line and a row gap below the top inset: 36 + 24 + 4 =
                    // 64 points at scale 1.
                    val fieldsTop = inset + lyricsTextSizeScaled * 1.2 + rowSpace
                    var y = fieldsTop

                    if (pagePart == 0) {

                        // Fields are drawn only on a song's first page, in two columns of half the
                        // frame width.
                        val columnWidth = (cFrame.width() * 0.5f)
                        val fieldLineHeight = 1.2f.toDouble() * tableTextSizeScaled
                        var columnBottom = fieldsTop

                        // Fields
                        var xPos = inset

                        for (f in fields.indices) {

                            val field = fields[f]
                            val def = fieldDefs[field]
                            val fieldName = def?.get("name") as String? ?: ""
                            var value = item[field] as String? ?: ""

                            if (fieldLabels) {

                                value = "$fieldName: $value"

                            }

                            if (writer != null) {

                                writer.setFont("Type1", "Helvetica-Bold")
                                writer.drawText(xPos.roundToInt(), y.roundToInt(), tableTextSizeScaled.roundToInt(), value)

                            } else if (canvas != null) {

                                // Check colors
                                if (field == "color" && item.containsKey("colorValue")) {

                                    // The field's colour applies to this one draw only.
                                    val colorValue = item["colorValue"] as Int

                                    fieldsPaint2.color = colorValue

                                }

                                canvas.drawText(value, xPos.toFloat(), (y + tableTextSizeScaled).toFloat(), fieldsPaint2)

                                // Back to black because the same paint draws the remaining fields
                                // and the notes.
                                fieldsPaint2.color = Color.BLACK

                            }

                            y += fieldLineHeight + lineSpace

                            // If first column over half fields, reset Y and adjust indent for second column
                            if (f + 1 >= fields.size / 2f && xPos == inset) {

                                // The column switch happens once, after the field whose one-based
                                // position reaches half the count. With 5 fields it comes after
                                // the third (3 ≥ 2.5), putting fields 4 and 5 on the right; a
                                // single field fills the left column alone. The left column is
                                // never shorter than the right, so columnBottom marks the bottom
                                // of both.
                                xPos = columnWidth + inset

                                columnBottom = y

                                y = fieldsTop

                            }

                        }

                        if (fields.size > 0) {

                            // The rule sits below the left column and y resumes one point plus a
                            // row gap beneath it; with no fields, y stays at fieldsTop.
                            val lineY = columnBottom - lineSpace + rowSpace

                            if (writer != null) {

                                writer.drawLine(inset.roundToInt(), lineY.roundToInt(), cFrame.width(), 1)

                            } else if (canvas != null) {

                                canvas.drawLine(
                                    inset.toFloat(),
                                    lineY.toFloat(),
                                    (cFrame.width() + inset).toFloat(),
                                    (1.0 + lineY).toFloat(),
                                    shadowPaint
                                )

                            }

                            y = lineY + (1 + rowSpace)

                        }

                    }

                    // Song details
                    var songNotes = item["notes"] as String? ?: ""
                    var songChords = item["chords"] as String? ?: ""
                    val songLyrics = item["lyrics"] as String? ?: ""

                    // Continuation pages repeat neither notes nor chords; only the rest of the
                    // lyrics carries over.
                    if (pagePart > 0) {

                        songNotes = ""
                        songChords = ""

                    }

                    if (songNotes != "" || songChords != "" || songLyrics != "") {

                        if (songNotes != "") {

                            // Notes are stripped to plain text, their formats re-applied as spans
                            // (without colour formats when colours are off), then wrapped to the
                            // frame width. Only the canvas path draws them; the writer path just
                            // moves y past their height.
                            val noteText = App.instance.stripHtml(songNotes)
                            val noteFormats: ArrayList<ChordFormat> = App.instance.parseHtmlSpans(songNotes)
                            if (!showColors) {

                                val doNotInclude = ArrayList<ChordFormat>()

                                for (cFormat in noteFormats) {

                                    if (cFormat.attribute == ChordFormat.FormatKind.color) {

                                        doNotInclude.add(cFormat)

                                    }

                                }

                                noteFormats.removeAll(doNotInclude)

                            }
                            val sS = SpannableStringBuilder(noteText)
                            val spannableSpan = App.instance.applyFormatting(noteFormats, sS, true)
                            val noteSpannable = App.instance.formatChords(spannableSpan, true, false)
                            val noteRect = Rect()
                            val layout = StaticLayout(
                                noteSpannable,
                                fieldsPaint2,
                                cFrame.width(),
                                Layout.Alignment.ALIGN_NORMAL,
                                1.0f,
                                0.0f,
                                false
                            )
                            noteRect.set(
                                inset.roundToInt(),
                                y.roundToInt(),
                                (inset + cFrame.width()).roundToInt(),
                                y.roundToInt() + layout.height
                            )

                            if (canvas != null) {

                                canvas.save()
                                canvas.translate(noteRect.left.toFloat(), noteRect.top.toFloat())
                                layout.draw(canvas)
                                canvas.restore()
                            }

                            y += noteRect.height() + rowSpace

                        }

                        // A thin rule goes between the notes and the chords or lyrics, only when
                        // both sides have content.
                        if (songNotes != "" && (songChords != "" || songLyrics != "")) {

                            if (writer != null) {

                                writer.drawLine(inset.roundToInt(), y.roundToInt(), cFrame.width(), 1)

                            } else if (canvas != null) {

                                canvas.drawLine(inset.toFloat(), y.toFloat(), (cFrame.width() + inset).toFloat(), (1.0 + y).toFloat(), shadowPaint)

                            }

                            y += 1 + rowSpace

                        }

                        var chordText = ""

                        var chordFormats:ArrayList<ChordFormat> = arrayListOf()

                        // Chords and lyrics are parsed once here; the loop below rebuilds their
                        // spannables from these results on each pass.
                        if (songChords != "") {

                            chordText = App.instance.stripHtml(songChords)
                            chordFormats = App.instance.parseHtmlSpans(songChords)
                            if (!showColors) {

                                val doNotInclude = ArrayList<ChordFormat>()

                                for (cFormat in chordFormats) {

                                    if (cFormat.attribute == ChordFormat.FormatKind.color) {

                                        doNotInclude.add(cFormat)

                                    }

                                }

                                chordFormats.removeAll(doNotInclude)

                            }

                        }

                        var lyricText = ""

                        var lyricFormats:ArrayList<ChordFormat> = arrayListOf()

                        if (songLyrics != "") {

                            lyricText = App.instance.stripHtml(songLyrics)
                            lyricFormats = App.instance.parseHtmlSpans(songLyrics)
                            if (!showColors) {

                                val doNotInclude = ArrayList<ChordFormat>()

                                for (cFormat in lyricFormats) {

                                    if (cFormat.attribute == ChordFormat.FormatKind.color) {

                                        doNotInclude.add(cFormat)

                                    }

                                }

                                lyricFormats.removeAll(doNotInclude)

                            }

                        }

                        // Copies, so autofit can shrink this song's text without changing
                        // lyricsPaint and lyricsPaint2 for the songs after it.
                        val studioModePaint = TextPaint(lyricsPaint)

                        val studioModePaint2 = TextPaint(lyricsPaint2)

                        val chordRect = Rect()
                        val lyricRect = Rect()

                        val maxWidth = cFrame.width().toFloat()
                        // What remains of the frame below y, shared by chords and lyrics.
                        val maxHeight = cFrame.height() - y

                        var chordText2:Spannable? = null
                        var doAutofit = true
                        var lyricText2:Spannable? = null

                        // The spannables are rebuilt on every pass. With autofit off, one pass
                        // builds them and stops, and the code below relies on that pass. With
                        // autofit on, both paints shrink by 0.25 points per pass until the text
                        // fits or a size is no longer above 4, so 12-point text gets at most 32
                        // reductions.
                        while (doAutofit) {

                            if (songChords != "") {

                                val sP = SpannableStringBuilder(chordText)
                                val sS = App.instance.applyFormatting(chordFormats, sP, true)

                                chordText2 = App.instance.formatChords(sS, true, false)

                                // With colours off, a black foreground span over the whole text is
                                // set after formatChords, so no colour remains visible.
                                if (!showColors)
                                    chordText2.setSpan(ForegroundColorSpan(Color.BLACK), 0, chordText2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                            }

                            if (songLyrics != "") {

                                val sP = SpannableStringBuilder(lyricText)
                                val sS = App.instance.applyFormatting(lyricFormats, sP, true)
                                lyricText2 = App.instance.formatChords(sS, true, false)

                                if (!showColors)
                                    lyricText2.setSpan(ForegroundColorSpan(Color.BLACK), 0, lyricText2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                            }

                            if (shareAutoFit) {

                                if (songChords != "") {

                                    val layout = StaticLayout(
                                        chordText2,
                                        studioModePaint,
                                        cFrame.width(),
                                        Layout.Alignment.ALIGN_NORMAL,
                                        1.0f,
                                        0.0f,
                                        false
                                    )
                                    // Width is measured with Layout.getDesiredWidth, the widest
                                    // unwrapped line, so one line too wide for the frame forces
                                    // shrinking even though StaticLayout would wrap it; height is
                                    // the wrapped layout height. An absent text keeps an empty
                                    // rect and adds 0 to the sums.
                                    val xPosition = chordRect.left
                                    chordRect.set(
                                        xPosition,
                                        chordRect.top,
                                        Layout.getDesiredWidth(chordText2, studioModePaint).roundToInt() + xPosition,
                                        chordRect.top + layout.height
                                    )

                                }

                                if (songLyrics != "") {

                                    val layout = StaticLayout(
                                        lyricText2,
                                        studioModePaint2,
                                        cFrame.width(),
                                        Layout.Alignment.ALIGN_NORMAL,
                                        1.0f,
                                        0.0f,
                                        false
                                    )
                                    val xPosition = lyricRect.left
                                    lyricRect.set(
                                        xPosition,
                                        lyricRect.top,
                                        Layout.getDesiredWidth(lyricText2, studioModePaint2).roundToInt() + xPosition,
                                        lyricRect.top + layout.height
                                    )

                                }

                                if (chordRect.width() > maxWidth || lyricRect.width() > maxWidth || chordRect.height() + lyricRect.height() > maxHeight) {

                                    // Shrink the text and try again until it fits
                                    if (
                                        studioModePaint.textSize > 4f &&
                                        studioModePaint2.textSize > 4f
                                    ) {

                                        studioModePaint.textSize = studioModePaint.textSize - .25F
                                        studioModePaint2.textSize = studioModePaint2.textSize - .25F

                                    } else {

                                        doAutofit = false

                                    }

                                } else {

                                    doAutofit = false

                                }

                            } else {

                                doAutofit = false

                            }

                        }

                        if (songChords != "") {

                            val layout = StaticLayout(
                                chordText2,
                                studioModePaint,
                                cFrame.width(),
                                Layout.Alignment.ALIGN_NORMAL,
                                1.0f,
                                0.0f,
                                false
                            )
                            // Chords fill the frame width at y, using the paint size autofit
                            // settled on.
                            chordRect.set(
                                inset.roundToInt(),
                                y.roundToInt(),
                                (cFrame.width() + inset).roundToInt(),
                                y.roundToInt() + layout.height
                            )

                            if (canvas != null) {

                                canvas.save()
                                canvas.translate(chordRect.left.toFloat(), chordRect.top.toFloat())
                                layout.draw(canvas)
                                canvas.restore()
                            }

                            y += chordRect.height() + rowSpace

                        }

                        if (songChords != "" && songLyrics != "") {

                            if (writer != null) {

                                writer.setRect(String.format(Locale.US, "%f %f %f rg\n", .5f, .5f, .5f))
                                writer.drawLine(inset.roundToInt(), y.roundToInt(), cFrame.width(), 1)
                                writer.setRect("1 1 1 rg\n")

                            } else if (canvas != null) {

                                shadowPaint.color = Color.rgb(128, 128, 128)
                                canvas.drawLine(inset.toFloat(), y.toFloat(), (cFrame.width() + inset).toFloat(), (1.0 + y).toFloat(), shadowPaint)

                            }

                            y += 1 + rowSpace

                        }

                        if (songLyrics != "") {

                            // Lyrics get whatever height is left, and lyricRect is given that full
                            // height, so after the lyrics y sits at the frame bottom.
                            val availableHeight = cFrame.height() - y

                            var layout = StaticLayout(
                                lyricText2,
                                studioModePaint2,
                                cFrame.width(),
                                Layout.Alignment.ALIGN_NORMAL,
                                1.0f,
                                0.0f,
                                false
                            )

                            // On a continuation page the text up to the end of the line at
                            // yStartScroll is dropped, since earlier pages showed it.
                            if (yStartScroll > 0) {

                                // Drop the lines already shown on earlier pages
                                val lineEnd = layout.getLineEnd(layout.getLineForVertical(yStartScroll))

                                // Remove part of text
                                if (lineEnd > 0) {

                                    val sS = SpannableStringBuilder(SpannableStringBuilder(lyricText2).subSequence(lineEnd, lyricText2?.length ?: 0))

                                    layout = StaticLayout(
                                        sS,
                                        studioModePaint2,
                                        cFrame.width(),
                                        Layout.Alignment.ALIGN_NORMAL,
                                        1.0f,
                                        0.0f,
                                        false
                                    )

                                    lyricText2 = sS

                                }

                            }

                            // See if too big for page
                            if (!shareAutoFit && layout.height > availableHeight) {

                                // Without autofit, overflow adds a page part and cuts this page's
                                // text after the line at the new yStartScroll. With 1200 points of
                                // lyrics and 500 available, yStartScroll becomes 500 and a second
                                // part is added; this page ends with the line at 500, and the next
                                // part starts after it.
                                yStartScroll += availableHeight.toInt()

                                // Show next page for song
                                pageParts++

                                val lineEnd = layout.getLineEnd(layout.getLineForVertical(yStartScroll))

                                // Remove part of text
                                if (lineEnd > 0) {

                                    val sS = SpannableStringBuilder(SpannableStringBuilder(lyricText2).subSequence(0, lineEnd))

                                    layout = StaticLayout(
                                        sS,
                                        studioModePaint2,
                                        cFrame.width(),
                                        Layout.Alignment.ALIGN_NORMAL,
                                        1.0f,
                                        0.0f,
                                        false
                                    )

                                }

                            }

                            lyricRect.set(
                                inset.roundToInt(),
                                y.roundToInt(),
                                (cFrame.width() + inset).roundToInt(),
                                (y + availableHeight).roundToInt()
                            )

                            if (canvas != null) {

                                canvas.save()
                                canvas.translate(lyricRect.left.toFloat(), lyricRect.top.toFloat())
                                layout.draw(canvas)
                                canvas.restore()
                            }

                            y += lyricRect.height()

                        }

                    }

                }

                // Checked after each page part; when dirty is set, the flag is cleared and
                // contentBytes is returned instead of the partly rendered document.
                if (dirty) {

                    clearDirty()

                    return contentBytes

                }

                pagePart++

            }

        }

        // Also finishes the page still open from the loop.
        var pdfDoc:ByteArray = toPdfBytes(writer, pdfDocument, cPage)

        if (documentPages.size > 0) {

            // Open the rendered pages for merging
            val output1 = Document()
            // The rendered bytes are opened from memory so pages can be removed and imported;
            // SetCache gives the PDF library a temporary file path.
            val os1 = PDFMemStream(pdfDoc)
            output1.OpenStream(os1, null)
            output1.SetCache(Global.tmp_path + "/ttt.dat")

            val rotate = getRadioValue("printOrientation") == "2"

            // sort
            val outs = ArrayList<Int>(documentPages.keys)
            // Placeholder indexes are processed in the order SetListComparator gives.
            Collections.sort(outs, SetListComparator())

            for (i in outs) {

                val fname = documentPages[i]?.get("filename") as String? ?: ""

                var pdfWidthThisPage = pdfWidth
                var pdfHeightThisPage = pdfHeight
                var pagesAdded = 0

                var rotatePage = false

                if (fname.endsWith(".pdf")) {

                    val pdf = Document()

                    // Add this copy of the page to the output document
                    pdf.Open(fname, null)

                    // The placeholder page at index i is removed and the document's pages are
                    // imported at i, i + 1 and so on, which matches the page numbers counted
                    // during rendering.
                    val pi = output1.ImportStart(pdf)

                    output1.RemovePage(i)

                    pagesAdded = pdf.GetPageCount()

                    // The loop runs once per page of the imported PDF, with j as the zero-based
                    // page within it.
                    for (j in 0 until pagesAdded) {

                        // Check page width and height
                        if (pdf.GetPageWidth(j) > pdf.GetPageHeight(j) != rotate) {

                            // A page whose landscape shape differs from the chosen orientation is
                            // rotated 90 degrees, and the width and height used for its
                            // annotations are swapped.
                            pdf.SetPageRotate(j, 90)

                            pdfHeightThisPage = pdfWidth
                            pdfWidthThisPage = pdfHeight

                            rotatePage = true

                        }

                        // Import pages from new document into current one
                        output1.ImportPage(pi, j, i + j)

                    }

                    pi.Destroy()
                    pdf.Close()

                } else if (fname.endsWith(".jpg") || fname.endsWith(".jpeg")) {

                    val imageOptions = BitmapFactory.Options()

                    imageOptions.inJustDecodeBounds = true

                    // Decodes only the image bounds, enough to compare its width and height with
                    // the orientation.
                    BitmapFactory.decodeFile(fname, imageOptions)

                    if (imageOptions.outWidth > imageOptions.outHeight != rotate) {

                        pdfHeightThisPage = pdfWidth
                        pdfWidthThisPage = pdfHeight

                        rotatePage = true

                    }

                    val img = output1.NewImageJPEG(fname)

                    val pg : Page = output1.GetPage(i)
                    pg.ObjsStart()

                    val res_img: ResImage = pg.AddResImage(img)

                    // The JPEG is drawn onto the placeholder page itself, which keeps the footer
                    // drawn during rendering; the matrix is built from this page's width and
                    // height, or from the swapped size when rotated.
                    var m = Matrix(pdfWidthThisPage.toFloat(), pdfHeightThisPage.toFloat(), 0f, 0f)

                    if (rotatePage) {

                        m = Matrix(0f, 0f - pdfHeight, pdfWidth.toFloat(), 0f, 0f, pdfHeight.toFloat())

                    }

                    val pc_img : PageContent = PageContent()
                    pc_img.Create()
                    pc_img.GSSave()
                    pc_img.GSSetMatrix(m)
                    pc_img.DrawImage(res_img)
                    pc_img.GSRestore()
                    pg.AddContent(pc_img, true)
                    pc_img.Destroy()
                    pg.Close()

                }

                val annotations = documentPages[i]?.get("annotations") as String? ?: ""

                // Add annotations if any
                if (annotations != "") {

                    var cItems: ArrayList<CanvasItem> = ArrayList()

                    try {

                        // Annotations are a JSON array of CanvasItem read with Jackson; bad JSON
                        // is logged and leaves the list empty, so the page is still produced.
                        cItems = ObjectMapper().readValue(
                            annotations,
                            object : TypeReference<ArrayList<CanvasItem>>() {})

                    } catch (e: Exception) {

                        Log.e("SetListShareSongs", "error unserializing annotations: $e")
                        e.printStackTrace()

                    }

                    // Annotation coordinates are stored for a 1024 wide page
                    val zoom = pdfWidthThisPage / 1024f

                    // Each item is scaled by zoom, e.g. 612 / 1024 ≈ 0.598 on a 612-point-wide
                    // page.
                    for (item in cItems) {

                        val tool = item.tool
                        val points = item.points ?: ArrayList()

                        if ((tool == CanvasTool.pen || tool == CanvasTool.marker) && points.size == 0) {

                            continue

                        }

                        // Text items are placed by their rect, pen and marker strokes by their
                        // first point.
                        val anchorPoint = if (tool == CanvasTool.text) item.rect else points[0]

                        val anchorY = anchorPoint!![1] * zoom
                        val heightThisPage = pdfHeightThisPage.toFloat()
                        // An item whose scaled y runs past one page height goes onto a later
                        // imported page: y 2000 × 0.598 ≈ 1195, divided by 792 gives pagesDown 1,
                        // so page i + 1.
                        val pagesDown = floor(anchorY / heightThisPage).toInt()

                        val pg : Page = output1.GetPage(i + pagesDown)

                        // Rotate if necessary
                        var matrix = Matrix(1f, 0f, 0f, 1f, 0f, 0f)

                        if (rotatePage) {

                            matrix = Matrix(0f, 1f, -1f, 0f, pdfHeight.toFloat(), 0f)

                        }

                        pg.ObjsStart()

                        // Tools other than pen, marker and text add nothing; text becomes two
                        // filled boxes plus a locked edit box.
                        if (tool != CanvasTool.pen && tool != CanvasTool.marker) {

                            if (tool == CanvasTool.text) {

                                val rect1 = item.rect!!
                                val x1 = rect1[0].toFloat() * zoom
                                val y1 = rect1[1].toFloat() * zoom
                                val width = rect1[2].toFloat() * zoom - x1
                                val height = rect1[3].toFloat() * zoom - y1

                                val rect = FloatArray(4)
                                // The box is centred on the scaled first corner of the stored
                                // rect, and y is flipped against pdfHeight because page
                                // coordinates grow upward.
                                rect[0] = x1 - width / 2
                                rect[1] = pdfHeight - y1 + height / 2
                                rect[2] = rect[0] + width
                                rect[3] = rect[1] - height

                                // Edit box sits inside the drawn box
                                val coords = floatArrayOf(rect[0] + 2f, rect[1] - 8f, rect[2] - 2f, rect[3] + 0f)

                                TextHelper.parseLeadingDouble(item.angle)
                                val textSize = TextHelper.parseLeadingDouble(item.textSize)
                                val text = item.text

                                // Need to set line color and background color as matching if getting a box
                                val lineColor = FormatHelper.parseHexColor(item.strokeColor, true)
                                val backgroundColor = FormatHelper.parseHexColor("FFFFFFE6", true)

                                // The background box is added before the stroke-coloured box, each
                                // using one colour for border and fill.
                                pg.AddAnnotRect(rect, 0f, backgroundColor, backgroundColor)
                                pg.AddAnnotRect(rect, 0f, lineColor, lineColor)

                                // When the edit box is added it is the page's last annotation, so
                                // GetAnnotCount() - 1 addresses it for setting and locking its
                                // text.
                                if (pg.AddAnnotEditbox(matrix, coords, 0, 0f, 0, -0x1000000, (textSize * zoom.toDouble()).toFloat())) {

                                    val annot = pg.GetAnnot(pg.GetAnnotCount() - 1)

                                    annot.SetEditText(text)
                                    annot.SetLocked(true)

                                }

                            }

                        } else if (item.strokeWidth != 0 && item.strokeColor != "") {

                            // Stroke width defaults to 1 and is scaled by zoom like the points.
                            val lineWidth = (item.strokeWidth ?: 1) * zoom
                            val color1 = FormatHelper.parseHexColor(item.strokeColor, true)

                            var prevPt: ArrayList<Int>? = null

                            // Each point is moved up by the pages skipped, in stored units, and
                            // consecutive points are joined by line annotations with y flipped
                            // against the page height; the shift is written into item.points
                            // itself.
                            for (point in points) {

                                // Shift points onto the page they fall on
                                point[1] = point[1] - (pagesDown * pdfHeightThisPage / zoom).roundToInt()

                                if (prevPt != null) {

                                    pg.AddAnnotLine(
                                        matrix,
                                        floatArrayOf(
                                            prevPt[0].toFloat() * zoom,
                                            heightThisPage - prevPt[1].toFloat() * zoom
                                        ),
                                        floatArrayOf(
                                            point[0].toFloat() * zoom,
                                            heightThisPage - point[1].toFloat() * zoom
                                        ),
                                        0,
                                        0,
                                        lineWidth,
                                        color1,
                                        0
                                    )

                                }

                                prevPt = point

                            }

                        }

                        pg.Close()

                    }

                }

                // Add page number or date updated to new pages
                if (pagesAdded > 0) {

                    // Imported PDF pages replaced the placeholder and its footer, so the footer is
                    // redrawn when page numbers are on or the song has an update date; JPEG pages
                    // keep the one drawn during rendering.
                    for (j in 0 until pagesAdded) {

                        if (!sharePageNumbers && (documentPages[i]?.get("dateUpdated") as String?) == null) {

                            continue

                        }

                        val pg : Page = output1.GetPage(i + j)

                        val font1 : ResFont = pg.AddResFont(output1.NewFontCID("Arimo", 0))

                        val pc : PageContent = PageContent()
                        pc.Create()

                        pc.SetStrokeColor(0)
                        pc.TextSetFont(font1, labelSizeScaled.toFloat())

                        // Display page number
                        if (sharePageNumbers) {

                            pc.TextBegin()

                            // One-based, so the page at index i + j shows i + j + 1.
                            val file = (i + j + 1).toString()

                            val tw = pc.TextGetSize(font1, file, labelSizeScaled.toFloat(), labelSizeScaled.toFloat(), 0F, 0F)

                            // Centred by subtracting half the measured text width; y is the inset
                            // measured from the page bottom.
                            pc.TextMove((cFrame.width() / 2.0 + inset - tw[0] / 2.0).toFloat(), inset.toFloat())
                            pc.DrawText(file)

                            pc.TextEnd()

                        }

                        // Display updated date
                        if ((documentPages[i]?.get("dateUpdated") as String?) != null) {

                            pc.TextBegin()

                            val file = documentPages[i]?.get("dateUpdated") as String? ?: ""

                            val tw = pc.TextGetSize(font1, file, labelSizeScaled.toFloat(), labelSizeScaled.toFloat(), 0F, 0F)

                            // Right-aligned at the frame's right edge by subtracting the full text
                            // width.
                            pc.TextMove((cFrame.width() + inset - tw[0]).toFloat(), inset.toFloat())
                            pc.DrawText(file)

                            pc.TextEnd()

                        }

                        pg.AddContent(pc, false)
                        pg.Close()

                        pc.Destroy()

                    }

                }

            }

            // Saving writes the merged document back into the memory stream, whose data then
            // replaces pdfDoc.
            output1.Save()

            // Update the pdf output data
            pdfDoc = os1.get_data()

        }

        // Add table of contents if selected
        if (shareTableOfContents) {

            // The table of contents is rendered as its own document at the same page size,
            // choosing its backend the same way as the main render.
            val tPdfWidth = pdfWidth
            val tPdfHeight = pdfHeight

            var tWriter: PdfContentWriter? = null
            var tPDocument: PdfDocument? = null
            var tCPage: PdfDocument.Page? = null
            var tCanvas: Canvas? = null

            if (Build.VERSION.SDK_INT < 19) {
                tWriter = PdfContentWriter(tPdfWidth, tPdfHeight)
            } else {
                tPDocument = PdfDocument()
            }

            if (tWriter != null) {

                tWriter.newPage()

            } else if (tPDocument != null) {

                val pageInfo = PdfDocument.PageInfo.Builder(tPdfWidth, tPdfHeight, tPDocument.pages.size
                ).create()
                tCPage = tPDocument.startPage(pageInfo)
                tCanvas = tCPage.canvas

            }

            var title = ""

            // The header shows the project name or the set list name.
            if (shareProjectName) {

                title = App.instance.database.getRecordField(BandDataStore.TableName.projects, App.instance.selectedProject, "name")

            } else {

                title = setListName ?: ""

            }

            // Add event information if included
            var eventInfo = ""

            // The formatted start date, then ", start" and "-end" when those times are set; an
            // eventId of "0" counts as no event.
            if (eventId != null && eventId != "0") {

                eventInfo = App.instance.database.getRecordField(BandDataStore.TableName.events, eventId, "dateStart")
                eventInfo = FormatHelper.formatDateFromString(eventInfo, true, false)
                val startTime = FormatHelper.normalizeTime(App.instance.database.getRecordField(BandDataStore.TableName.events, eventId, "timeStart"))
                if (startTime != "") {
                    eventInfo = "$eventInfo, $startTime"
                    val endTime = FormatHelper.normalizeTime(App.instance.database.getRecordField(BandDataStore.TableName.events, eventId, "timeEnd"))
                    if (endTime != "") {
                        eventInfo = "$eventInfo-$endTime"
                    }
                }

            }

            var durationValue = ""

            // Song count and estimated duration, e.g. "12 songs, " plus the formatted duration;
            // the duration is left out when the estimate is 0 or less, and the line stays empty
            // with no songs.
            val songCount = App.instance.countSongs(songs)
            if (songCount > 0) {

                val s = context.getString(R.string.SONGS)
                durationValue = "$songCount " + TextHelper.toLowerCaseLocale(s)
                val totalSeconds = App.instance.estimateSetDuration(itemId, songs, null, 0)
                if (totalSeconds > 0) {
                    durationValue = "$durationValue, " + FormatHelper.formatSignedDuration(totalSeconds)
                }

            }

            // Top left header
            if (tWriter != null) {

                tWriter.setFont("Type1", "Helvetica-Bold")
                tWriter.drawText(inset.roundToInt(), (pdfHeight - inset - lyricsTextSizeScaled).roundToInt(), lyricsTextSizeScaled.roundToInt(), title)

            } else if (tCanvas != null) {

                // Header
                tCanvas.drawText(title, inset.toFloat(), (inset + lyricsTextSizeScaled).toFloat(), txtPaint)

            }

            // The header ends 1.2 title lines plus 2 points below the top inset, 36 + 24 + 2 = 62
            // at scale 1, and the rule sits 2 points lower.
            val headerBottom = 1.2 * lyricsTextSizeScaled + inset + 2.0
            val infoX = inset + cFrame.width() * 0.7
            val infoY = inset + lyricsTextSizeScaled

            // Event and song count at top right
            if (tWriter != null) {

                tWriter.setFont("Type1", "Helvetica-Bold")
                if (eventInfo.isNotEmpty()) {
                    tWriter.drawText(infoX.roundToInt(), (pdfHeight - infoY + labelSizeScaled + 2.0).roundToInt(), labelSizeScaled.roundToInt(), eventInfo)
                }
                tWriter.drawText(infoX.roundToInt(), (pdfHeight - infoY).roundToInt(), labelSizeScaled.roundToInt(), durationValue)

            } else if (tCanvas != null) {

                if (eventInfo.isNotEmpty()) {
                    // txtPaint2 is right-aligned, so both lines end at the right inset, the event
                    // line one label plus 2 points above the count.
                    tCanvas.drawText(eventInfo, contentRect.width().toFloat() - inset.toFloat(), (infoY - labelSizeScaled - 2.0).toFloat(), txtPaint2)
                }
                tCanvas.drawText(durationValue, contentRect.width().toFloat() - inset.toFloat(), infoY.toFloat(), txtPaint2)

            }

            // Border
            if (tWriter != null) {

                tWriter.drawLine(inset.roundToInt(), (pdfHeight - (headerBottom + 2.0)).roundToInt(), cFrame.width(), 2)

            } else if (tCanvas != null) {

                // Line
                val lineY = (headerBottom + 2.0).toFloat()
                tCanvas.drawLine(inset.toFloat(), lineY, (inset + cFrame.width()).toFloat(), lineY, paint)

            }

            // Entries start 4 points below the header and step by lineboxHeight, the TOC line
            // height (19.2 at scale 1).
            var r8 = headerBottom + 4.0
            var tocPageCount = 1

            // Entries are listed by page number, using the numbers counted during rendering,
            // before the TOC pages go in front.
            for (i in tocPages.keys.sorted()) {

                val pageTitle = tocPages[i] ?: continue

                // Output TOC
                if (tWriter != null) {

                    tWriter.setFont("Type1", "Helvetica")
                    tWriter.drawText(inset.roundToInt(), (r8 + fieldTextSizeScaled).roundToInt(), fieldTextSizeScaled.roundToInt(), pageTitle)

                } else if (tCanvas != null) {

                    tCanvas.drawText(pageTitle, inset.toFloat(), (r8 + fieldTextSizeScaled).toFloat(), tocPaint)

                }

                if (tWriter != null) {

                    val rString = i.toString()
                    tWriter.setFont("Type1", "Helvetica")
                    tWriter.drawText((contentRect.width() - inset - 40).roundToInt(), (r8 + fieldTextSizeScaled).roundToInt(), fieldTextSizeScaled.roundToInt(), rString)

                } else if (tCanvas != null) {

                    tocPaint.textAlign = Paint.Align.RIGHT
                    tCanvas.drawText(i.toString(), (contentRect.width() - inset).toFloat(), (r8 + fieldTextSizeScaled).toFloat(), tocPaint)
                    tocPaint.textAlign = Paint.Align.LEFT

                }

                r8 += lineboxHeight

                // Go to another page if bottom reached
                if (r8 + lineboxHeight > contentRect.height() - inset) {

                    // A new TOC page starts when the next entry would pass the bottom inset;
                    // tocPageCount says how many pages to import.
                    if (tWriter != null) {

                        tWriter.newPage()

                    } else if (tPDocument != null) {

                        tPDocument.finishPage(tCPage)
                        val pageInfo = PdfDocument.PageInfo.Builder(tPdfWidth, tPdfHeight, tPDocument.pages.size
                        ).create()
                        tCPage = tPDocument.startPage(pageInfo)
                        tCanvas = tCPage.canvas

                    }

                    tocPageCount++

                    r8 = inset

                }

            }

            // Export TOC as a PDF
            val tocDoc:ByteArray = toPdfBytes(tWriter, tPDocument, tCPage)

            // Open both PDF docs and combine
            val output1 = Document()
            val os1 = PDFMemStream(pdfDoc)
            output1.OpenStream(os1, null)

            output1.SetCache(Global.tmp_path + "/ttt.dat")

            val importDoc = Document()
            importDoc.OpenStream(PDFMemStream(tocDoc), null)

            // The TOC pages are imported at indexes 0 to tocPageCount - 1, ahead of the rendered
            // pages.
            val pi2 = output1.ImportStart(importDoc)

            // Import TOC pages at the front
            for (i in 0 until tocPageCount) {

                output1.ImportPage(pi2, i, i)

            }

            pi2.Destroy()
            importDoc.Close()

            output1.Save()

            pdfDoc = os1.get_data()

        }

        // A last dirty check, the same as in the page loop.
        if (dirty) {

            clearDirty()

            pdfDoc = contentBytes

        }

        return pdfDoc

    }

    /**
     * Finishes whichever backend is non-null into bytes and returns an empty array with neither.
     * For PdfDocument it finishes the open page, writes and closes the document, so the document
     * is not usable afterwards.
     */
    fun toPdfBytes(writer: PdfContentWriter?, pdfDocument: PdfDocument?, cPage: PdfDocument.Page?):ByteArray {

        var pdfDoc:ByteArray = byteArrayOf()

        if (writer != null) {

            // Each "S\n" in the writer's content becomes "f\n", turning PDF stroke operators into
            // fills, before the text is encoded as UTF-8.
            val content = writer.output.replace("S\n", "f\n")

            try {
                pdfDoc = content.toByteArray(charset("UTF-8"))
            } catch (e: Exception) {
                Log.d("shareEmail", "UTF-8 encoding not supported")
            }

            System.gc()

        } else if (pdfDocument != null) {

            // If we have a previous page, mark it closed
            if (cPage != null) {

                pdfDocument.finishPage(cPage)

            }

            val pdf = ByteArrayOutputStream()

            try {

                pdfDocument.writeTo(pdf)

            } catch (ex: Exception) {

                Log.d("renderShowPDF", "error writing PDF output")
                // A write failure yields an empty array.
                return byteArrayOf()

            }

            pdfDoc = pdf.toByteArray()

            // Clean up
            pdfDocument.close()

        }

        return pdfDoc

    }

    /**
     * Reloads contentFields from the saved shareSongsFields list before the base class completes
     * picking.
     */
    override fun completePicking() {

        val contentFields = TextHelper.split(App.instance.getSetting("shareSongsFields"), ",")

        this.contentFields = contentFields

        super.completePicking()

    }

    /**
     * Returns one map per row with "type" ("set", "pause" or "song") and a name, plus for songs
     * the chosen document or their chords and lyrics, the enabled fields and an optional
     * dateUpdated. For smart lists with a sort in play, break markers are first inserted wherever
     * the sort label changes.
     */
    override fun buildFieldRows(): ArrayList<HashMap<String, Any>> {

        val fieldRows = ArrayList<HashMap<String, Any>>()

        val showColors = isSwitchChecked("textColors")
        val includeBreaks = isSwitchChecked("shareSongsBreaks")
        val includePauses = isSwitchChecked("shareSongsPauses")
        val includeDateUpdated = isSwitchChecked("shareDateUpdated")

        // Chooses which of a song's remaining documents is used, clamped to the last: with 3
        // documents, 5 picks index 2 and 1 picks index 1.
        val position = TextHelper.parseLeadingInt(App.instance.getSetting("documentPosition"))

        // Fields
        val customFields: ArrayList<String> = App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, selectedProjects)
        val fields: ArrayList<String> = arrayListOf<String>()

        // Custom fields count only when their loadData switch is on; their values are added below
        // with newlines replaced by "; ".
        for (field in customFields) {

            val id = "custom_$field"

            if (isSwitchChecked("contentFields$id")) {

                fields.add(id)

            }

        }

        val projectTags = App.instance.findTagsForProjects(selectedProjects)

        var table = BandDataStore.TableName.songs

        var sortField = ""
        var sortDirection = ""

        var checkSort = false

        if (smartList) {

            var groupInPlay = false

            // Check if number of rows to put into groups
            val smartListKey = itemId

            if (songs.size > 30 || "" != "name") groupInPlay = true

            // Look up sort params for this smart list
            if (groupInPlay) {

                checkSort = true
                // A non-custom sortField is an id into smartListFilterFields, mapped here to the
                // column it sorts on.
                sortField = App.instance.database.getRecordField(BandDataStore.TableName.smartLists, smartListKey, "sortField")
                if (!sortField.startsWith("custom")) {
                    sortField = App.instance.database.getRecordField(BandDataStore.TableName.smartListFilterFields, sortField, "field")
                }
                sortDirection =
                    App.instance.database.getRecordField(BandDataStore.TableName.smartLists, smartListKey, "sortDirection")

            }

            // Sorting by tags reads song records from the temp table instead.
            if (sortField == "tags") {

                table = BandDataStore.TableName.temp

            }

        }

        // Breaks are inserted only when songRows is one group. From index 1 on, ids containing "-"
        // or "~" are skipped, and a "-" goes before a song whose sort label differs from the
        // previous song's: labels A, A, B put one before the B song. splitSongsIntoGroups then
        // rebuilds songRows from the marked list.
        if (checkSort && songRows.size == 1) {

            var lastSort = ""
            var thisSort = ""

            // Check for group changes
            var i = 1

            while (i < songs.size) {

                val song = songs[i] as String

                if (!song.contains("-") && !song.contains("~")) {

                    val itemDef = App.instance.database.getRecord(table, song)

                    if (itemDef == null) {

                        i++

                        continue

                    }

                    lastSort = thisSort

                    thisSort = App.instance.getSortLabel(itemDef, sortField, sortDirection, 1024, 1, projectTags)

                    // Add break when changing groups
                    if (i > 1 && thisSort != lastSort) {

                        // Incrementing i here steps over the new marker, so the same song is not
                        // compared twice.
                        songs.add(i, "-")

                        i++

                    }

                }

                i++

            }

            // Split the songs into sets at the new breaks
            val newSongRows = App.instance.splitSongsIntoGroups(songs)

            songRows = newSongRows

        }

        // Show fields for each song
        for (h in songRows.indices) {

            val songs = songRows[h]

            // Show song titles and fields
            for (i in songs) {

                // An id containing "~" is a pause even if it also contains "-".
                var type = if (i.contains("-")) "set" else "song"

                if (i.contains("~")) {

                    type = "pause"

                }

                val songData = HashMap<String, Any>()

                songData["type"] = type

                if (type == "set") {

                    // Breaks appear only with the breaks switch on and more than one group.
                    if (!includeBreaks || songRows.size <= 1) {

                        continue

                    }

                    val breakName: String

                    if (smartList) {

                        // For smart lists the break is named after the sort label of the group's
                        // entry at index 1.
                        val breakId = songs[1]

                        var itemDef = App.instance.database.getRecord(table, breakId)

                        if (itemDef == null) {

                            itemDef = DefaultValueMap()

                        }

                        breakName = App.instance.getSortLabel(itemDef, sortField, sortDirection, 1024, 1, projectTags)

                    } else {

                        // For ordinary lists the first group's break is skipped and the rest are
                        // labelled with the upper-cased BREAK string.
                        if (h == 0) {

                            continue

                        }

                        breakName =
                            context.getString(R.string.BREAK)
                                .uppercase(Locale.ROOT)

                    }

                    songData["name"] = breakName

                }

                if (type == "pause") {

                    if (!includePauses) {

                        continue

                    }

                    // The pause id is the marker without "~"; a pause without a name uses the
                    // PAUSE string.
                    val id = i.replace("~", "")

                    // Replace pause marker with pause name from pauseNames database
                    var pauseName = App.instance.database.getRecordField(BandDataStore.TableName.pauseNames, id, "name")
                    if (pauseName == "") {
                        pauseName =
                            context.getString(R.string.PAUSE)
                    }

                    songData["name"] = pauseName

                }

                if (type == "song") {

                    var songRow = App.instance.database.getRecord(table, i)

                    if (songRow == null) {

                        songRow = DefaultValueMap()

                    }

                    // A missing song record is replaced by an empty DefaultValueMap, and any song
                    // with an empty name produces no row.
                    val songTitle = songRow["name"] as String

                    // Skip songs without a name
                    if (songTitle.isEmpty()) {

                        continue

                    }

                    songData["name"] = songTitle

                    val documents: ArrayList<String> = TextHelper.split((songRow["documents"] as String), ",")
                    if (documents.size > 0) {

                        val pdfs: HashMap<String, String> = hashMapOf()
                        val types: HashMap<String, String> = hashMapOf()
                        val dates: HashMap<String, String> = hashMapOf()
                        val defaultAnnotations: HashMap<String, String> = hashMapOf()

                        var documentIndex = 0

                        // Entries are removed when empty, missing from documents, inactive,
                        // limited to other users, or without a downloaded file unless they hold
                        // only annotations; "0" stays and stands for the song's own chords and
                        // lyrics.
                        while (documentIndex < documents.size) {

                            val documentId = documents[documentIndex]

                            // Entries that are removed do not advance documentIndex, so the next id moves
                            // into the same index.
                            if (documentId == "") {

                                documents.removeAt(documentIndex)

                                continue

                            }

                            // Bail if not found
                            if (documentId != "0" && App.instance.database.getRecord(
                                    BandDataStore.TableName.documents,
                                    documentId
                                ) == null) {

                                documents.removeAt(documentIndex)

                                continue

                            }

                            if (documentId != "0") {

                                val name = App.instance.database.getRecordField(BandDataStore.TableName.documents, documentId, "name")
                                val format = App.instance.database.getRecordField(BandDataStore.TableName.documents, documentId, "format")
                                val dateUpdated = App.instance.database.getRecordField(BandDataStore.TableName.documents, documentId, "dateUpdated")
                                val annotations = App.instance.database.getRecordField(BandDataStore.TableName.documents, documentId, "annotations")
                                val active = App.instance.database.getRecordField(BandDataStore.TableName.documents, documentId, "active")
                                val users = App.instance.database.getRecordField(BandDataStore.TableName.documents, documentId, "users")

                                // Skip if no longer active
                                if (active == "0") {

                                    documents.removeAt(documentIndex)

                                    continue

                                }

                                // Skip if not visible to user
                                if (users != "" && !TextHelper.split(users, ",").contains(App.instance.selectedUser)) {

                                    documents.removeAt(documentIndex)

                                    continue

                                }

                                // Check that the file is downloaded
                                val path = App.instance.getSetting("fileDownloadDirectory") + File.separator

                                // The file is looked for as "name - id.format" and then
                                // "name.format", e.g. "Chart - 42.pdf" then "Chart.pdf".
                                var documentPath = path + "$name - $documentId.$format"

                                var file = File(documentPath)

                                if (!file.exists()) {

                                    documentPath = path + "$name.$format"

                                    file = File(documentPath)

                                }

                                // Annotations without a file can still be shown
                                val displayAnnotations = !file.exists() && format == "" && annotations != ""

                                // An entry with no file and no format but with annotations is
                                // kept, so only its annotations are drawn on the reserved page.
                                if (file.exists() || displayAnnotations) {

                                    pdfs[documentId] = documentPath
                                    types[documentId] = format
                                    dates[documentId] = dateUpdated
                                    defaultAnnotations[documentId] = annotations

                                    documentIndex++

                                    continue

                                }

                                // Missing this file, skip
                                documents.removeAt(documentIndex)

                                continue

                            }

                            documentIndex++

                        }

                        if (documents.size > 0) {

                            var pos = documents.size - 1

                            if (position <= pos) {

                                pos = position

                            }

                            val documentId = documents[pos]

                            if (documentId == "0") {

                                    // Song's own chords and lyrics
                                    val chords = songRow["chords"] as String
                                    val lyrics = songRow["lyrics"] as String

                                    if (contentFields.contains("chords") && chords != "") {
                                        songData["chords"] = chords
                                    }
                                    if (contentFields.contains("lyrics") && lyrics != "") {
                                        // Named anchors are removed together with their inner
                                        // text: <a name="v1">Verse</a> disappears entirely.
                                        songData["lyrics"] = Regex("<a name=\".*?\">(.*?)</a>").replace(
                                            lyrics,
                                            ""
                                        )
                                    }

                            } else {

                                val type = types[documentId] ?: ""
                                val path = pdfs[documentId] ?: ""
                                val date = dates[documentId] ?: ""
                                val annotations = defaultAnnotations[documentId] ?: ""

                                // Only PDF and JPEG files are passed on as documents; for an empty
                                // format only annotations are passed on, and other formats
                                // contribute nothing.
                                if (type == "" || type == "jpg" || type == "pdf" || type == "jpeg") {

                                    if (type == "jpg" || type == "pdf" || type == "jpeg") {

                                        songData["document"] = path
                                        songData["documentDateUpdated"] = date

                                    }

                                    if (annotations != "") {

                                        songData["documentAnnotations"] = annotations

                                    }

                                }

                            }

                        }

                    }

                    // Fields
                    for (field in contentFields) {

                        // Show colors
                        if (field == "color") {

                            // The colour name always goes into the row; the parsed colour value
                            // only when a colour is set and colours are shown, and createContent
                            // uses it for this field's text.
                            val colorId = songRow["color"] as String

                            songData["color"] = App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "name")

                            if (colorId != "" && colorId != "0" && showColors) {

                                val colorValueString = "#" + App.instance.database.getRecordField(
                                    BandDataStore.TableName.textColors, colorId, "hex"
                                )
                                val colorValue = Color.parseColor(
                                    colorValueString
                                )

                                // Set color
                                songData["colorValue"] = colorValue

                            }

                        }

                        // Artist
                        if (field == "artist") {

                            val artist = songRow["artist"] as String

                            songData["artist"] = artist

                        }

                        // Custom project fields
                        if (fields.contains(field)) {

                            songData[field] = (songRow[field] as String).replace("\n", "; ")

                        }

                        // Tags limited to the selected projects
                        if (field == "tags") {

                            // Only tags belonging to the selected projects are listed, by name,
                            // joined with ", ".
                            val tagIds = TextHelper.split((songRow["tags"] as String), ",")

                            val tagIds2 = App.instance.intersect(projectTags, tagIds)

                            val songTags = App.instance.database.getColumnForKeys(BandDataStore.TableName.tags, "name", tagIds2)

                            songData["tags"] = TextHelper.join(songTags, ", ")

                        }

                        // Key
                        if (field == "key") {

                            val key = songRow["key"] as String

                            songData["key"] = key

                        }

                        // Time
                        if (field == "timeSignature") {

                            val time = songRow["timeSignature"] as String

                            songData["timeSignature"] = time

                        }

                        // Tempo
                        if (field == "tempo") {

                            var tempo = songRow["tempo"] as String

                            // A tempo of "0" is shown blank.
                            if (tempo == "0") {

                                tempo = ""

                            }

                            songData["tempo"] = tempo

                        }

                        // Duration
                        if (field == "duration") {

                            val duration = FormatHelper.formatSignedDuration(TextHelper.parseLeadingInt(songRow["duration"] as String))

                            songData["duration"] = duration

                        }

                        // MIDI params
                        // Show preset names
                        if (field == "midiPresets") {

                            var str = songRow["midiPresets"] as String

                            if (str != "") {
                                // Preset ids are replaced by their names.
                                str = TextHelper.join(App.instance.database.getColumnForKeys(BandDataStore.TableName.midiPresets, "name", TextHelper.split(str, ",")), ", ")
                            }

                            songData["midiPresets"] = str

                        }
                        // Show MIDI song
                        if (field == "midiSong") {

                            val song = songRow["midiSong"] as String

                            songData["midiSong"] = song

                        }
                        // Show MIDI Program
                        if (field == "midiProgram") {

                            // midiProgram holds three "|"-separated parts; any other count, or an
                            // empty third part, gives "". "12|C3|2" becomes "12 C3 2".
                            var midiProgram = songRow["midiProgram"] as String
                            if (midiProgram == "") {
                                midiProgram = "||"
                            }

                            var str = ""

                            if (midiProgram != "||") {

                                val parts = TextHelper.split(midiProgram, "|")
                                if (parts.size != 3) {
                                    str = ""
                                } else {
                                    val instrument = parts[0]
                                    val note = parts[1]
                                    val voice = parts[2]
                                    if (voice == "") {
                                        str = ""
                                    } else {
                                        val formatString = "%s %s %s"

                                        str = String.format(
                                            formatString,
                                            instrument,
                                            note,
                                            voice
                                        )

                                    }
                                }
                            }

                            songData["midiProgram"] = str

                        }

                        if (field == "notes") {

                            val notes = songRow["notes"] as String

                            songData["notes"] = notes

                        }

                        // Average rating
                        if (field == "rating") {

                            val rating = App.instance.averageRating(songRow, App.instance.selectedProject)

                            var ratingString = ""

                            // Ratings above 0 show two decimals in the default locale, e.g. 3.666
                            // as "3.67".
                            if (rating > 0.0) ratingString = String.format("%.2f", rating)

                            songData["rating"] = ratingString

                        }

                    }

                }

                // The document's update date is preferred, falling back to the song's own.
                if (includeDateUpdated && type == "song") {

                    // Prefer the document's date if there is one
                    var updated = songData["documentDateUpdated"] as String?
                    if (updated == null || updated.isEmpty()) {

                        updated = App.instance.database.getRecordField(BandDataStore.TableName.songs, i, "dateUpdated")

                    }

                    if (updated.isNotEmpty()) {

                        songData["dateUpdated"] = FormatHelper.formatParsedDate(updated, true, false, true)

                    }

                }

                // Skip blank rows
                if (songData.size > 1) {

                    // "type" is always present, so a row holding nothing else is dropped.
                    fieldRows.add(songData)

                }

            }

        }

        return fieldRows;

    }

    /**
     * A Jackson type token for a list of nullable CanvasItem.
     */
    class PresetListTypeToken : TypeReference<ArrayList<CanvasItem?>?>()

}
