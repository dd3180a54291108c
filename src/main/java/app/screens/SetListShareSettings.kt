/*
 * Lets the user set up how a set list is shared, and renders it as HTML, as PDF bytes or as
 * clipboard text. loadData builds the settings form from stored values and field definitions, and
 * resetEditor writes the form back to settings. buildFieldRows turns the songs and songRows of the
 * set list into a flat list of row maps, each typed "page", "set", "pause" or "song". createHtml,
 * createContent and copyToClipboard read rows with those same keys through fieldRows and draw them
 * in order. The ordered list contentFields sets the order of the columns, and fieldDefs supplies
 * their labels. All of these methods also read form values by cell id, so the ids that loadData
 * creates must match the ids read everywhere else.
 */
package app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import app.pdf.PdfContentWriter
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Overrides SetListShareFragment hooks for the form, the row model and the three outputs. The
 * helpers getIntValue, getDoubleValue, isSwitchChecked and getRadioValue are called with the
 * string ids given to ListItem in loadData, such as "shareTextScale" or "setColumns". Renaming a
 * cell id therefore means changing every place that reads it.
 */
class SetListShareSettings : SetListShareFragment() {

    /**
     * Builds the form in a fixed order: an optional preview, then appearance, then one switch per
     * song field, then the draggable field order. It finishes by syncing the enabled state of the
     * numbering switches. Each addCell below passes sectionCount, read right after the matching
     * addSection, so a cell's placement depends on the order of the addSection calls.
     */
    override fun loadData() {
        var shareSetListTextScale = ""
        var setsPerPage = ""
        var shareFieldLabels = ""
        var textColors = ""
        var setColumns = ""
        var numberSongs = ""
        var setNumbering = ""
        var shareProjectName = ""
        var shareNotes = ""
        var shareDateUpdated = ""
        var printSize = ""
        var printOrientation = ""
        var emailFormat = ""

        var cell: ListItem? = null
        var cellType: ListItem.ItemType

        // Settings are read as strings and handed to the cells unchanged, so each switch or picker
        // starts from whatever text is stored for it.
        shareSetListTextScale = App.instance.getSetting("shareSetListTextScale")
        setsPerPage = App.instance.getSetting("setsPerPage")
        shareFieldLabels = App.instance.getSetting("shareFieldLabels")
        textColors = App.instance.getSetting("textColors")
        setColumns = App.instance.getSetting("setColumns")
        numberSongs = App.instance.getSetting("numberSongs")
        setNumbering = App.instance.getSetting("setNumbering")
        shareProjectName = App.instance.getSetting("shareProjectName")
        shareNotes = App.instance.getSetting("shareNotes")
        shareDateUpdated = App.instance.getSetting("shareDateUpdated")
        printSize = App.instance.getSetting("printSize")
        printOrientation = App.instance.getSetting("printOrientation")
        emailFormat = App.instance.getSetting("emailFormat")

        // If the stored value's leading integer is 0, it is replaced by "6", the picker's maximum.
        // Both buildFieldRows and createContent paginate only when this value is below 6, so 6
        // means every set on one page.
        if (TextHelper.parseLeadingInt(setsPerPage) == 0) setsPerPage = "6"

        var section: SectionData?
        var form: ListItem?

        if (App.instance.mainView.isWideLayout == false)
        {
            // Only narrow layouts get the preview as an inline section, hosted as the section's
            // custom view.
            section = SectionData("preview")
            section.customView = preview
            addSection(section)
        }

        section = SectionData("sharingDisplay")
        section.title = context.getString(R.string.APPEARANCE)
        addSection(section)

        // Text scale in percent, from 20 to 200 in steps of 5. The renderers divide it by 100 and
        // multiply every base size by the result: 150 gives a factor of 1.5, which makes the
        // 18-point song font 27.
        form = ListItem("shareTextScale")
        form.setItemType(ListItem.ItemType.numberPicker)
        form.title = context.getString(R.string.TEXT_SCALE_PRINT)
        form.minValue = 20.0
        form.maxValue = 200.0
        form.step = 5.0
        form.unit = "%"
        form.value = shareSetListTextScale
        form.isEnabled = true
        addCell(sectionCount, form)

        // Range 1 to 6. In the renderers, 6 disables pagination by set count. A value from 1 to 5
        // splits the sets across pages, for example 2 per page.
        form = ListItem("setsPerPage")
        form.setItemType(ListItem.ItemType.numberPicker)
        form.title = context.getString(R.string.SETS_PER_PAGE)
        form.minValue = 1.0
        form.maxValue = 6.0
        form.step = 1.0
        form.value = setsPerPage
        form.isEnabled = true
        addCell(sectionCount, form)

        // cellType is reused by the switch cells that follow. Each switch is given its own change
        // bridge object bound to this fragment.
        cellType = ListItem.ItemType.switchInput
        form = ListItem("shareFieldLabels")
        form.setItemType(cellType)
        form.title = context.getString(R.string.LABELS)
        form.value = shareFieldLabels
        form.onChange = OnChangeBridgeA(this)
        addCell(sectionCount, form)

        form = ListItem("textColors")
        form.setItemType(cellType)
        form.title = context.getString(R.string.COLORS)
        form.value = textColors
        form.onChange = OnChangeBridgeB(this)
        addCell(sectionCount, form)

        form = ListItem("setColumns")
        form.setItemType(cellType)
        form.title = context.getString(R.string.SET_COLUMNS)
        form.value = setColumns
        form.onChange = OnChangeBridgeC(this)
        addCell(sectionCount, form)

        form = ListItem("numberSongs")
        form.setItemType(cellType)
        form.title = context.getString(R.string.SONG_NUMBER_IN_SET_LIST)
        form.value = numberSongs
        form.onChange = OnChangeBridgeD(this)
        addCell(sectionCount, form)

        form = ListItem("setNumbering")
        form.setItemType(cellType)
        form.title = context.getString(R.string.SET_NUMBERING)
        form.value = setNumbering
        form.onChange = OnChangeBridgeE(this)
        addCell(sectionCount, form)

        form = ListItem("shareProjectName")
        form.setItemType(cellType)
        form.title = context.getString(R.string.USE_PROJECT_NAME)
        form.value = shareProjectName
        form.onChange = OnChangeBridgeF(this)
        addCell(sectionCount, form)

        // The notes and date-updated switches exist only for lists that are not smart lists.
        // resetEditor checks the same flag, so it reads these two switches only when they were
        // created.
        if (smartList == false)
        {
            form = ListItem("shareNotes")
            form.setItemType(cellType)
            form.title = context.getString(R.string.SET_LIST_NOTES)
            form.value = shareNotes
            form.onChange = OnChangeBridgeG(this)
            addCell(sectionCount, form)

            form = ListItem("shareDateUpdated")
            form.setItemType(cellType)
            form.title = context.getString(R.string.DATE_UPDATED)
            form.value = shareDateUpdated
            form.onChange = OnChangeBridgeH(this)
            addCell(sectionCount, form)
        }

        // The segmented cells below store the chosen segment as a string, with "1" as the default.
        // createContent treats "2" as the alternative: for orientation, "2" swaps the page width
        // and height.
        cellType = ListItem.ItemType.segmentedButton
        if (App.instance.getSetting("documentSize") == "1")
        {
            // The print size cell is added only when the documentSize setting is "1". resetEditor
            // saves printSize under the same test.
            form = ListItem("printSize")
            form.setItemType(cellType)
            form.title = context.getString(R.string.PRINT_SIZE)
            form.segments = if (App.instance.getSetting("documentSize") == "2") {App.instance.printSizeEuropeLabels} else {App.instance.printSizeUSLabels}
            form.value = printSize
            form.defaultValue = "1"
            addCell(sectionCount, form)
        }

        form = ListItem("printOrientation")
        form.setItemType(cellType)
        form.title = context.getString(R.string.PRINT_ORIENTATION)
        form.segments = App.instance.printOrientationLabels
        form.value = printOrientation
        form.defaultValue = "1"
        addCell(sectionCount, form)

        form = ListItem("emailFormat")
        form.setItemType(cellType)
        form.title = context.getString(R.string.EMAIL_FORMAT)
        form.segments = App.instance.emailFormatLabels
        form.value = emailFormat
        form.defaultValue = "1"
        addCell(sectionCount, form)

        // One switch per song field, listed in the fields' sortOrder. The switch ids take the form
        // "contentFields" + field id, and buildFieldRows reads the custom-field ones back through
        // isSwitchChecked.
        section = SectionData("contentFields")
        section.title = context.getString(R.string.SONG_FIELDS)
        addSection(section)

        var ix: Int
        var i: Int = 0
        var field: DefaultValueMap?
        var fieldName: String? = ""
        var fieldLabel: String? = ""
        var fields: MutableList<String> = mutableListOf<String>()
        val missingFields = ArrayList<String>()
        var isHidden = false
        // Orders the field ids by copying fieldDefs into the database's temp table and asking it
        // for the ids sorted by "sortOrder".
        App.instance.database.putTempTable(fieldDefs)
        fields = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        ix = fields.count()
        i = 0
        while (i < ix)
        {
            // Hidden fields get no switch here, though they still appear in the order section
            // below.
            if (hiddenFields.contains(fields[i]) == false)
            {
                field = fieldDefs[fields[i]]
                if (field == null)
                {
                    // The index has to advance before continue, or the while loop would test the
                    // same id forever.
                    i++
                    continue
                }
                fieldName = field["name"] as String?
                cell = ListItem("contentFields" + fields[i])
                cell?.setItemType(ListItem.ItemType.switchInput)
                cell?.setTitle(fieldName)
                // A switch starts on when its field id is already in contentFields, the saved
                // ordered list.
                cell?.value = if (contentFields.contains(fields[i]) == true) {"1"} else {"0"}
                addCell(sectionCount, cell)
            }
            i++
        }

        // One draggable row per entry in contentFields, in saved order. Fields that are also
        // hidden are shown with isChecked set.
        section = SectionData("contentFieldsOrder")
        section.title = context.getString(R.string.SET_LIST_FIELDS_ORDER)
        addSection(section)

        i = 0
        while (i < contentFields.count())
        {
            fieldName = contentFields[i]
            field = fieldDefs[fieldName]
            // Ids without a definition are collected and removed after the loop rather than inside
            // it. Removing them during the scan would shift later entries under the index i and
            // skip one.
            if (field == null)
            {
                missingFields.add(fieldName)
                i++
                continue
            }
            fieldLabel = field["name"] as String?
            isHidden = hiddenFields.contains(fieldName)
            cell = ListItem("contentFieldsOrder" + fieldName)
            cell?.setItemType(ListItem.ItemType.plain)
            cell?.setTitle(fieldLabel)
            cell?.isDraggable = true
            cell?.isChecked = isHidden
            addCell(sectionCount, cell)
            i++
        }

        // After this, contentFields holds only ids that fieldDefs knows. resetEditor joins this
        // pruned list when it saves shareSetListFields.
        for (missingField in missingFields)
        {
            contentFields.remove(missingField)
        }

        // Runs last, so the numberSongs and setNumbering cells have already been added.
        // updateNumberingState returns at once if the numberSongs view cannot be found.
        updateNumberingState()
    }

    /**
     * Returns true immediately when saveNeeded is false. Otherwise it writes every form value back
     * to settings, saves and syncs once, and returns the superclass result.
     */
    override fun resetEditor() : Boolean
    {
        if (saveNeeded == false) return true

        App.instance.putSetting("shareSetListTextScale", getIntValue("shareTextScale").toString())
        // max(..., 1) keeps the stored count at 1 or more: a picker value of 0 is saved as "1".
        App.instance.putSetting("setsPerPage", max(getIntValue("setsPerPage"), 1).toString())
        App.instance.putSetting("shareFieldLabels", getSwitchString("shareFieldLabels"))
        App.instance.putSetting("textColors", getSwitchString("textColors"))
        App.instance.putSetting("setColumns", getSwitchString("setColumns"))
        App.instance.putSetting("numberSongs", getSwitchString("numberSongs"))
        App.instance.putSetting("setNumbering", getSwitchString("setNumbering"))
        App.instance.putSetting("shareProjectName", getSwitchString("shareProjectName"))
        // Uses the same smartList test under which loadData created these two switches.
        if (smartList == false)
        {
            App.instance.putSetting("shareNotes", getSwitchString("shareNotes"))
            App.instance.putSetting("shareDateUpdated", getSwitchString("shareDateUpdated"))
        }
        // Uses the same documentSize test under which loadData created the printSize cell.
        if (App.instance.getSetting("documentSize") == "1") App.instance.putSetting("printSize", getRadioValue("printSize"))
        App.instance.putSetting("printOrientation", getRadioValue("printOrientation"))
        App.instance.putSetting("emailFormat", getRadioValue("emailFormat"))
        // The field order is stored as one comma-joined string, so ["artist", "key"] becomes
        // "artist,key". completePicking splits it back using the same separator.
        App.instance.putSetting("shareSetListFields", TextHelper.join2(contentFields, ","))

        // Called once after all the writes, so a single save and sync covers every setting.
        App.instance.saveAndSync(true, true)

        return super.resetEditor()
    }

    /**
     * Writes a complete HTML document: a stylesheet scaled by the text scale, then the rows in
     * order. A page row opens a page div and table, closing the previous ones. Set rows write
     * headings, pause rows write dividers, and song rows write songs. When set columns are on,
     * each set is one table cell holding paragraphs. Otherwise each song is a table row with a
     * number cell, a title cell and one cell per content field.
     */
    override fun createHtml() : String
    {
        val rows = this.fieldRows
        val labels = this.isSwitchChecked("shareFieldLabels")
        val displayColumns = this.isSwitchChecked("setColumns")
        val displayNumbers = this.isSwitchChecked("numberSongs")

        // Title column plus one column per field, plus the number column
        var columnCount = contentFields.size + 1
        // columnCount becomes the colspan of set headings and pause rows in table mode, so they
        // stretch across every cell. With three fields and numbering on, it is 3 + 1 + 1 = 5.
        if (displayNumbers) columnCount++

        var noSets = true
        // noSets stays true only when no row has type "set". In that case the title gets a bottom
        // border, and the column labels follow the page row instead of each set heading.
        for (row in rows) {
            if ((row["type"] as String?) == "set") noSets = false
        }

        // Numeric fields
        val customFields = App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, this.selectedProjects)
        // The built-in numeric fields, plus each custom field marked numeric, added with the
        // prefix "custom_" so it matches the ids in contentFields. Numeric fields get
        // right-aligned labels and cells.
        val numericFields = mutableListOf("tempo", "duration", "midiSong", "midiProgram", "rating")
        for (customField in customFields)
        {
            if (TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.customFields, customField, "numeric"))) numericFields.add("custom_" + customField)
        }

        // Each size is its base value times the scale, rounded. At scale 1.25 the title is 25, and
        // the song font is 22.5, which rounds to 23.
        val textScale = this.getDoubleValue("shareTextScale") / 100f
        val titleFontSize = (20 * textScale).roundToInt()
        val subtitleFontSize = (6 * textScale).roundToInt()
        val setHeaderFontSize = (12 * textScale).roundToInt()
        val labelFontSize = (10 * textScale).roundToInt()
        val songFontSize = (18 * textScale).roundToInt()
        val metadataFontSize = (16 * textScale).roundToInt()
        val notesFontSize = (12 * textScale).roundToInt()
        val footerFontSize = (10 * textScale).roundToInt()
        val songPaddingTop = (7 * textScale).roundToInt()
        val songPaddingBottom = (2 * textScale).roundToInt()
        val songMarginTop = (8 * textScale).roundToInt()
        val songMarginBottom = (2 * textScale).roundToInt()

        val lines = ArrayList<String>()
        // The stylesheet text is written with "%%" and "{N}" around the numbers. The two replace
        // calls at the end turn "%%" into "%" and strip the braces, so "{23}px" becomes "23px".
        lines.add(("" +
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n" +
                "<html>\n" +
                "<head>\n" +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n" +
                "<style type=\"text/css\">\n" +
                "\thtml, body {\n" +
                "\t\theight: 100%%;\n" +
                "\t}\n" +
                "\tbody {\n" +
                "\t\tfont-family: Verdana, Arial, sans-serif;\n" +
                "\t\tmargin: 0;\n" +
                "\t\tpadding: 0;\n" +
                "\t}\n" +
                "\t.page {\n" +
                "\t\theight: 99%%;\n" +
                "\t\tposition: relative;\n" +
                "\t}\n" +
                "\t.footer {\n" +
                "\t\tposition: absolute;\n" +
                "\t\tbottom: 0;\n" +
                "\t\tright: 0;\n" +
                "\t\tfont-size: {" + footerFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\ttable {\n" +
                "\t\twidth: 100%%;\n" +
                "\t\tborder-collapse: collapse;\n" +
                "\t}\n" +
                "\ttr {\n" +
                "\t\tvertical-align: top;\n" +
                "\t}\n" +
                "\t.title {\n" +
                "\t\tposition: relative;\n" +
                "\t\tfont-size: {" + titleFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tmargin-top: 0;\n" +
                "\t\tmargin-bottom: 4px;\n" +
                "\t}\n" +
                "\t.title.border {\n" +
                "\t\tborder-bottom: 2px solid #000000;\n" +
                "\t}\n" +
                "\t.subtitle {\n" +
                "\t\tposition: absolute;\n" +
                "\t\tright: 0px;\n" +
                "\t\tbottom: 0px;\n" +
                "\t\ttext-align: right;\n" +
                "\t\tfont-color: #666666;\n" +
                "\t\tfont-size: {" + subtitleFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t}\n" +
                "\t.heading {\n" +
                "\t\tfont-size: {" + setHeaderFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: 2px 4px 4px 4px;\n" +
                "\t\tbackground: #2678B7;\n" +
                "\t\tcolor: #FFFFFF;\n" +
                "\t}\n" +
                "\tp.heading {\n" +
                "\t\tmargin: 0;\n" +
                "\t}\n" +
                "\t.label {\n" +
                "\t\tfont-size: {" + labelFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tpadding: 1px 0px 1px 0px;\n" +
                "\t\tbackground: #FFFFFF;\n" +
                "\t\tcolor: #000000;\n" +
                "\t\tborder-bottom: 1px solid #000000;\n" +
                "\t}\n" +
                "\t.label.right {\n" +
                "\t\ttext-align: right;\n" +
                "\t\tpadding-right: 18px;\n" +
                "\t}\n" +
                "\t.pause_name {\n" +
                "\t\tfont-size: {" + setHeaderFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tfont-style: italic;\n" +
                "\t\tmargin: 0;\n" +
                "\t\tpadding: 0px 4px 1px 4px;\n" +
                "\t\tbackground: none;\n" +
                "\t\tcolor: #000000;\n" +
                "\t\tborder-top: 2px solid #777777;\n" +
                "\t\tborder-bottom: 2px solid #777777;\n" +
                "\t\tmin-height: 3px;\n" +
                "\t}\n" +
                "\t.pause_default {\n" +
                "\t\tmargin: 0;\n" +
                "\t\tpadding: 0 0 5px 0;\n" +
                "\t\tbackground: #777777;\n" +
                "\t}\n" +
                "\t.set_list_notes_label {\n" +
                "\t\tfont-size: {" + notesFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tmargin: 12px 0 0 0;\n" +
                "\t\tcolor: #000000;\n" +
                "\t\tmin-height: 3px;\n" +
                "\t}\n" +
                "\t.set_list_notes {\n" +
                "\t\tfont-size: {" + notesFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tmargin: 0;\n" +
                "\t\tcolor: #000000;\n" +
                "\t\tmin-height: 3px;\n" +
                "\t}\n" +
                "\t.colored_row {\n" +
                "\t\tbackground: #E3E3E3;\n" +
                "\t}\n" +
                "\t.clear_row {\n" +
                "\t\tbackground: none;\n" +
                "\t}\n" +
                "\t.number {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\t.song {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\tp.song {\n" +
                "\t\tline-height: {" + songFontSize + "}px;\n" +
                "\t\tmargin: {" + songMarginTop + "}px 0 {" + songMarginBottom + "}px 0;\n" +
                "\t\tpadding: 0px;\n" +
                "\t}\n" +
                "\t.artist, .midiPresets {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: normal;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\t.custom {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: normal;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\t.custom.right {\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\t.tags {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: normal;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\t.key {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\t.timeSignature {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\t.tempo {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\t.duration {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\t.midiSong, .rating {\n" +
                "\t\tfont-size: {" + songFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\t.midiProgram {\n" +
                "\t\tfont-size: {" + metadataFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: bold;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t\ttext-align: right;\n" +
                "\t}\n" +
                "\t.notes {\n" +
                "\t\tfont-size: {" + metadataFontSize + "}px;\n" +
                "\t\tline-height: 115%%;\n" +
                "\t\tfont-weight: normal;\n" +
                "\t\tpadding: {" + songPaddingTop + "}px 18px {" + songPaddingBottom + "}px 0px;\n" +
                "\t}\n" +
                "\t.red {\n" +
                "\t\tcolor: #C1272D;\n" +
                "\t}\n" +
                "\t.orange {\n" +
                "\t\tcolor: #FB912E;\n" +
                "\t}\n" +
                "\t.yellow {\n" +
                "\t\tcolor: #FBC703;\n" +
                "\t}\n" +
                "\t.green {\n" +
                "\t\tcolor: #8CC63F;\n" +
                "\t}\n" +
                "\t.blue {\n" +
                "\t\tcolor: #32C1F1;\n" +
                "\t}\n" +
                "\t.darkblue {\n" +
                "\t\tcolor: #247CBF;\n" +
                "\t}\n" +
                "\t.purple {\n" +
                "\t\tcolor: #8D22FF;\n" +
                "\t}\n" +
                "\t.pink {\n" +
                "\t\tcolor: #FF6EC7;\n" +
                "\t}\n" +
                "\t.gray {\n" +
                "\t\tcolor: #999999;\n" +
                "\t}\n" +
                "\t.darkgray {\n" +
                "\t\tcolor: #595959;\n" +
                "\t}\n" +
                "\t.brown {\n" +
                "\t\tcolor: #874B12;\n" +
                "\t}\n" +
                "\t.black {\n" +
                "\t\tcolor: #000000;\n" +
                "\t}\n" +
                "\t.reset {\n" +
                "\t\tclear: both;\n" +
                "\t}\n" +
                "\t</style>\n" +
                "</head>\n" +
                "<body>\n").replace("%%", "%").replace(Regex("\\{(\\d+)\\}"), "\$1"))

        // Holds the notes of the most recent page row. They are written once, after the final
        // table closes. buildFieldRows attaches notes only to the last page row.
        var notes: String? = null
        for (row in rows)
        {
            val key = row["type"] as String?

            if (key == "page") {
                // Every page row after the first (number above 0) first closes the previous page's
                // table and div and inserts a page break. Page 0 has nothing to close.
                if (((row["number"] as Int?) ?: 0) > 0) {
                    lines.add("\t\t\t</table>\n")
                    lines.add("\t\t</div>\n")
                    lines.add("\t\t<div style=\"page-break-after: always;\"></div>\n")
                }

                // Set up page
                val title = (row["title"] as String?) ?: ""
                // The event line and the metadata line are each escaped before being joined with
                // "<br />". Escaping first keeps the inserted tag from being encoded.
                val subtitle1 = (row["subtitle1"] as String?) ?: ""
                var subtitle = htmlText((row["subtitle2"] as String?) ?: "")
                val dateUpdated = htmlText((row["dateUpdated"] as String?) ?: "")
                if (subtitle1.isNotEmpty()) {
                    subtitle = htmlText(subtitle1) + "<br />" + subtitle
                }
                // The "border" class underlines the title only when the list has no set headings
                // to separate the content.
                val borderClass = if (noSets) {"border"} else {""}

                lines.add("\t\t<div class=\"page\">\n")
                lines.add("\t\t\t<p class=\"title " + borderClass + "\">" + htmlText(title) + " <span class=\"subtitle\">" + subtitle + "</span></p>\n")
                if (dateUpdated.isNotEmpty()) {
                    // The stylesheet pins this footer to the bottom right of the page div.
                    lines.add("\t\t\t<p class=\"footer\">" + dateUpdated + "</p>")
                }
                lines.add(String.format("\t\t\t<table>\n"))

                // Only the last page row's notes remain when the loop ends, because each page row
                // overwrites this variable.
                notes = row["notes"] as String?
            }

            // With columns on, set number 0 opens the row and its first cell. Any other number
            // closes the previous cell and opens the next, so the sets sit side by side. A heading
            // paragraph is written only when there is more than one set.
            if (key == "set") {
                val heading = htmlText((row["heading"] as String?) ?: "")
                if (displayColumns) {
                    if (((row["number"] as Int?) ?: 0) == 0) {
                        lines.add("\t\t\t\t<tr><td>")
                    } else {
                        lines.add("\t\t\t\t</td><td>")
                    }
                    if (songRows.size > 1) lines.add("\t\t\t\t\t<p class=\"heading\">" + heading + "</p>")
                } else {
                    // In table mode the heading is its own row, spanning every column.
                    lines.add("\t\t\t\t<tr><td colspan=\"" + columnCount + "\" class=\"heading\">" + heading + "</td></tr>")
                }
            }

            // Column labels
            if ((key == "set" || (key == "page" && noSets)) && displayColumns == false && labels == true) {
                // The label row follows each set heading, or the page row when there are no sets,
                // and is written only in table mode with labels switched on. When numbering is on,
                // the number column gets an empty label cell so that the labels line up over their
                // cells.
                lines.add("\t\t\t\t<tr>")
                if (displayNumbers == true) {
                    lines.add("\t\t\t\t\t<td class=\"label\"></td>")
                }
                lines.add("\t\t\t\t\t<td class=\"label\">" + context.getString(R.string.TITLE) + "</td>")
                for (k in contentFields) {
                    // A custom id in contentFields that is not among the selected projects' custom
                    // fields gets no label. The song rows likewise write custom cells only for ids
                    // in customFields.
                    if (k.contains("custom_") && customFields.contains(k.replace("custom_", "")) == false) continue
                    val fieldName = htmlText((fieldDefs[k]?.get("name") as String?) ?: "")
                    lines.add("\t\t\t\t\t<td class=\"label " + (if (numericFields.contains(k)) {"right"} else {""}) + "\">" + fieldName + "</td>")
                }
                lines.add("\t\t\t\t</tr>")
            }

            // Pause
            if (key == "pause") {
                val label = htmlText((row["name"] as String?) ?: "")
                // An empty pause name gets the plain grey bar style. A named pause gets the italic
                // style with top and bottom borders.
                val textLabel = if (label == "") {"pause_default"} else {"pause_name"}
                if (displayColumns == true) {
                    lines.add("\t\t\t\t<p class=\"" + textLabel + "\">" + label + "</p>")
                } else {
                    lines.add("\t\t\t\t<tr><td colspan=\"" + columnCount + "\" class=\"" + textLabel + "\">" + label + "</td></tr>")
                }
            }

            // Songs
            if (key == "song") {
                val songName = htmlText((row["name"] as String?) ?: "")
                // colorName is the cssName from the text colour table. It is used directly as a
                // class that matches the colour rules in the stylesheet, and it is empty when text
                // colours are off.
                val colorName = htmlText((row["colorName"] as String?) ?: "")

                // In column mode a song is just a paragraph inside its set's cell, with no number
                // and no field values.
                if (displayColumns == true) {
                    lines.add("\t\t\t\t\t<p class=\"song " + colorName + "\">" + songName + "</p>")
                } else {
                    val background = (row["background"] as String?) ?: ""
                    // The background value "colored" or "clear" becomes the class colored_row or
                    // clear_row. buildFieldRows alternates the two by song index.
                    lines.add("\t\t\t\t<tr class=\"" + background + "_row\">")
                    if (displayNumbers == true) {
                        // Rows in sets that exclude duration carry no number and get an empty
                        // number cell. Numbers are stored from zero and shown plus one, so 0
                        // appears as 1.
                        if (row.containsKey("number") == true) {
                            lines.add("\t\t\t\t\t<td class=\"number " + colorName + "\">" + ((row["number"] as Int) + 1) + "</td>")
                        } else {
                            lines.add("\t\t\t\t\t<td class=\"number\"></td>")
                        }
                    }
                    lines.add("\t\t\t\t\t<td class=\"song " + colorName + "\">" + songName + "</td>")

                    // Cells follow the order of contentFields. Each id matches at most one branch,
                    // so an id matching none of them writes no cell.
                    for (k in contentFields) {
                        if (k == "artist") lines.add("\t\t\t\t\t<td class=\"artist\">" + htmlText((row["artist"] as String?) ?: "") + "</td>")
                        for (k2 in customFields) {
                            val customKey = "custom_" + k2
                            if (k == customKey) {
                                var songValue = htmlText((row[customKey] as String?) ?: "")
                                // A custom value that starts with "http" and contains no space is
                                // written as a link, with the field's name as its text instead of
                                // the value itself.
                                if (songValue.startsWith("http") && songValue.contains(" ") == false) {
                                    val fieldName = htmlText((fieldDefs[k]?.get("name") as String?) ?: "--")
                                    songValue = "<a href='" + songValue + "'>" + fieldName + "</a>"
                                }
                                lines.add("\t\t\t\t\t<td class=\"custom " + (if (numericFields.contains(k)) {"right"} else {""}) + "\">" + songValue + "</td>")
                            }
                        }
                        if (k == "tags") lines.add("\t\t\t\t\t<td class=\"tags\">" + htmlText((row["tags"] as String?) ?: "") + "</td>")
                        if (k == "key") lines.add("\t\t\t\t\t<td class=\"key\">" + htmlText((row["key"] as String?) ?: "") + "</td>")
                        if (k == "timeSignature") lines.add("\t\t\t\t\t<td class=\"timeSignature\">" + htmlText((row["timeSignature"] as String?) ?: "") + "</td>")
                        if (k == "tempo") lines.add("\t\t\t\t\t<td class=\"tempo\">" + htmlText((row["tempo"] as String?) ?: "") + "</td>")
                        if (k == "duration") lines.add("\t\t\t\t\t<td class=\"duration\">" + htmlText((row["duration"] as String?) ?: "") + "</td>")
                        if (k == "midiPresets") lines.add("\t\t\t\t\t<td class=\"midiPresets\">" + htmlText((row["midiPresets"] as String?) ?: "") + "</td>")
                        if (k == "midiSong") lines.add("\t\t\t\t\t<td class=\"midiSong\">" + htmlText((row["midiSong"] as String?) ?: "") + "</td>")
                        if (k == "midiProgram") lines.add("\t\t\t\t\t<td class=\"midiProgram\">" + htmlText((row["midiProgram"] as String?) ?: "") + "</td>")
                        if (k == "notes") {
                            var songValue = htmlText((row["notes"] as String?) ?: "")
                            if (songValue.startsWith("http") && songValue.contains(" ") == false) {
                                // Notes that look like a single link are shown as a link labelled
                                // with the localised "Notes" string.
                                songValue = "<a href='" + songValue + "'>" + context.getString(R.string.NOTES) + "</a>"
                            }
                            lines.add("\t\t\t\t\t<td class=\"notes\">" + songValue + "</td>")
                        }
                        if (k == "rating") lines.add("\t\t\t\t\t<td class=\"rating\">" + htmlText((row["rating"] as String?) ?: "") + "</td>")
                    }

                    lines.add("\t\t\t\t</tr>")
                }
            }
        }
        // Column mode never closes its last set cell inside the loop, so the cell and its row are
        // closed here.
        if (displayColumns) {
            lines.add("\t\t\t\t</td></tr>")
        }
        lines.add("\t\t\t</table>")
        // The notes from the last page row go below the final table, escaped like every other
        // value.
        if (notes != null) {
            lines.add("\t\t\t\t<p class=\"set_list_notes_label\">" + context.getString(R.string.NOTES) + "</p>")
            lines.add("\t\t\t\t<p class=\"set_list_notes\">" + htmlText(notes) + "</p>")
        }
        lines.add("\t</div>")
        lines.add("\t</body>")
        lines.add("</html>")

        // Many entries already end in "\n", so joining with "\n" leaves blank lines in the source.
        // HTML ignores these.
        return TextHelper.join2(lines, "\n")
    }

    /**
     * TextUtils.htmlEncode escapes &, <, >, and single and double quotes, so values are safe both
     * as element text and inside the quoted class attributes used here.
     */
    private fun htmlText(value: String): String = TextUtils.htmlEncode(value)

    /** Text for one line of the PDF: line breaks, tabs and runs of spaces become one space. */
    private fun cleanPdfText(text: String): String = text.replace(Regex("\\s+"), " ").trim()

    /**
     * Measures column widths from text lengths and scales them to the content width. It then draws
     * the rows from top to bottom, starting a PDF page at each page row and, in table mode,
     * whenever a row would pass the bottom margin. Canvas drawing measures y from the top of the
     * page. PdfContentWriter measures from the bottom, so every writer call flips y as pageHeightD
     * minus y. It returns the PDF bytes, an empty array if writing fails, or contentBytes if the
     * fragment became dirty meanwhile.
     */
    override fun createContent() : ByteArray
    {
        // Native PdfDocument on API 19+, PdfContentWriter below that
        val rows = this.fieldRows
        // limit is the number of set columns placed across one page. Values below 6 are used as
        // they are; 6 means no limit. With 3, sets 0, 3 and 6 each start again at the left margin.
        val limit = this.getIntValue("setsPerPage").let { if (it < 6) it else Int.MAX_VALUE }
        val labels = this.isSwitchChecked("shareFieldLabels")
        val displayColumns = this.isSwitchChecked("setColumns")
        val displayNumbers = this.isSwitchChecked("numberSongs")

        var noSets = true
        for (row in rows) {
            if ((row["type"] as String?) == "set") noSets = false
        }

        // Numeric fields
        val customFields = App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, this.selectedProjects)
        val numericFields = mutableListOf("tempo", "duration", "midiSong", "midiProgram", "rating")
        for (customField in customFields)
        {
            if (TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.customFields, customField, "numeric"))) numericFields.add("custom_" + customField)
        }

        // Page settings
        var pageWidth = (if (App.instance.getSetting("documentSize") == "2") 595.44f else if (getRadioValue("printSize") == "2") 612.0f else 612.0f).roundToInt()
        var pageHeight = (if (App.instance.getSetting("documentSize") == "2") 841.68f else if (getRadioValue("printSize") == "2") 1008.0f else 792.0f).roundToInt()
        // Orientation "2" swaps the two sides using also, so 612 × 792 becomes 792 × 612.
        if (getRadioValue("printOrientation") == "2")
        {
            pageWidth = pageHeight.also { pageHeight = pageWidth }
        }
        // The margin applies on every side. Text is laid out inside contentBox, while
        // right-aligned canvas text is anchored at pageBox.width() minus the margin.
        val margin = 36.0
        val pageBox = LayoutUtils.makeRect(0, 0, pageWidth, pageHeight)
        val contentBox = LayoutUtils.makeRect(margin.roundToInt(), margin.roundToInt(), (pageWidth - 2 * margin).roundToInt(), (pageHeight - 2 * margin).roundToInt())
        // PdfContentWriter measures y from the bottom of the page
        val pageHeightD = pageHeight.toDouble()

        // Column widths, measured in characters
        val sizes = HashMap<String, Double>()
        // In column mode the keys are set numbers, and each stores the length of its longest song
        // name. In table mode the keys are row fields such as "name", "number" or "artist", and
        // each stores its longest value over all songs.
        var sizeKey = "0"
        for (row in rows)
        {
            val type = row["type"] as String?
            if (displayColumns) {
                if (type == "set") {
                    // Each set starts at width 0 under its own number, so a set without songs
                    // keeps a zero share.
                    sizeKey = ((row["number"] as Int?) ?: 0).toString()
                    sizes[sizeKey] = 0.0
                    continue
                }
                if (type == "song") {
                    val current = ((row["name"] as String?) ?: "").length.toDouble()
                    // Keeps the maximum: the update is skipped when a stored width exists and is
                    // not smaller than the current one.
                    if (sizes.containsKey(sizeKey) && !(current > (sizes[sizeKey] ?: 0.0))) continue
                    sizes[sizeKey] = current
                }
            } else if (type == "song") {
                for (key in row.keys) {
                    if (key != "type" && key != "colorName" && key != "colorValue" && key != "background") {
                        // The "number" key holds an Int; every other key holds text. Values
                        // shorter than 5 characters get 4 added, so a key like "Am" (length 2)
                        // counts as 6 and short columns keep some room.
                        val value = if (key == "number") (row[key] as Int).toString() else ((row[key] as String?) ?: "")
                        var current = value.length.toDouble()
                        if (current < 5.0) current += 4
                        if (sizes.containsKey(key) && !(current > (sizes[key] ?: 0.0))) continue
                        sizes[key] = current
                    }
                }
            }
        }

        // Group the columns that share a page and scale them to the content width
        val columnGroups = ArrayList<ArrayList<String>>()
        // In column mode the set keys "0", "1" and so on are grouped by limit, one group per page;
        // with 5 sets and a limit of 2 the groups are [0, 1], [2, 3] and [4]. In table mode all
        // keys form one group that spans the content width.
        if (displayColumns) {
            val columnKeys = ArrayList<String>()
            val count = sizes.size
            for (i in 0 until count)
            {
                columnKeys.add(i.toString())
                if ((i + 1) % limit == 0 || (i + 1) == sizes.size)
                {
                    columnGroups.add(ArrayList(columnKeys))
                    columnKeys.clear()
                }
            }
        } else {
            columnGroups.add(ArrayList(sizes.keys))
        }

        for (pageSizes in columnGroups)
        {
            // Each width becomes its share of the group total times the content width. Widths of
            // 10 and 30 over a content width of 400 become 100 and 300.
            var sizeTotal = 0.0
            for (key in pageSizes)
            {
                sizeTotal += sizes[key] ?: 0.0
            }
            for (key in pageSizes)
            {
                sizes[key] = (sizes[key] ?: 0.0) / sizeTotal * contentBox.width()
            }
        }

        // Font sizes
        val textScale = getDoubleValue("shareTextScale") / 100.0
        val titleFontSize = 20 * textScale
        val footerFontSize = 10 * textScale
        val setHeaderFontSize = 12 * textScale
        val songFontSize = 18 * textScale
        val metadataFontSize = 16 * textScale
        val textPadding = 3 * textScale
        val lineHeight = 1.2f
        val setHeaderLineHeight = setHeaderFontSize * lineHeight
        val cellSpacing = textPadding * 2.0f
        val setRowHeight = setHeaderLineHeight + cellSpacing
        val songRowHeight = songFontSize * lineHeight + cellSpacing

        // Text paints for the canvas path. Several are shared across rows and have their colour or
        // alignment changed for one draw, then reset straight after.
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = titleFontSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = footerFontSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.RIGHT
        }
        val setHeaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = setHeaderFontSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        val pauseTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = setHeaderFontSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = footerFontSize.toFloat()
            typeface = Typeface.DEFAULT
        }
        val songBoldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = songFontSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        val songPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = metadataFontSize.toFloat()
            typeface = Typeface.DEFAULT
        }
        val notesLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = metadataFontSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        val notesPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = metadataFontSize.toFloat()
            typeface = Typeface.DEFAULT
        }
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = footerFontSize.toFloat()
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.RIGHT
        }
        val bottomLinePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        // Fills are drawn as lines as thick as the row
        val setFillPaint = Paint().apply {
            color = Color.rgb(38, 120, 183)
            strokeWidth = setRowHeight.toFloat()
        }
        val labelLinePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 1f
        }
        val pauseFillPaint = Paint().apply {
            color = Color.rgb(119, 119, 119)
            strokeWidth = 5f
        }
        val pauseLinePaint = Paint().apply {
            color = Color.rgb(119, 119, 119)
            strokeWidth = 2f
        }
        val rowFillPaint = Paint().apply {
            color = Color.rgb(227, 227, 227)
            strokeWidth = songRowHeight.toFloat()
        }

        // Exactly one of writer and document is non-null. Every drawing step below tries writer
        // first and then the canvas, so the two paths must be kept in step whenever a layout value
        // changes.
        val writer: PdfContentWriter?
        val document: PdfDocument?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            writer = PdfContentWriter(pageWidth, pageHeight)
            document = null
        } else {
            document = PdfDocument()
            writer = null
        }

        // In column mode, columnWidth is the width of the previous set column. The next set that
        // shares the page moves x right by this amount.
        var columnWidth = if (displayColumns) (sizes["0"] ?: 0.0) else 0.0
        // pageCount is reset and then counted up once per page started, both at page rows and at
        // overflow breaks.
        pageCount = 0
        var x = 0.0
        var footerOffset = 0.0
        var pageTop = 0.0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var notes: String? = null
        var y = 0.0
        for (row in rows)
        {
            val type = row["type"] as String?

            if (type == "page") {
                // The writer ends the previous page only for page rows numbered above 0. The
                // document finishes whatever page is open and starts a new one, numbered by how
                // many pages it already holds.
                if (writer != null) {
                    if ((row["number"] as Int) > 0) writer.endPage()
                } else if (document != null) {
                    if (page != null) document.finishPage(page)
                    page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, document.pages.size).create())
                    canvas = page.canvas
                }
                pageCount = pageCount + 1

                val title = cleanPdfText((row["title"] as String?) ?: "")
                val subtitle1 = (row["subtitle1"] as String?) ?: ""
                val subtitle = (row["subtitle2"] as String?) ?: ""
                val dateUpdated = (row["dateUpdated"] as String?) ?: ""
                notes = row["notes"] as String?

                if (writer != null) {
                    writer.setFont("Type1", "Helvetica-Bold")
                    // Both paths put the title baseline one title size below the top margin. The
                    // writer expresses this as pageHeightD minus margin minus title size.
                    writer.drawText(margin.roundToInt(), (pageHeightD - margin - titleFontSize).roundToInt(), titleFontSize.roundToInt(), title)
                } else if (canvas != null) {
                    canvas.drawText(title, margin.toFloat(), (margin + titleFontSize).toFloat(), titlePaint)
                }

                // y moves below the title block. At scale 1 this is 1.2 × 20 + 36 + 2 = 62.
                y = 1.2 * titleFontSize + margin + 2
                // The canvas right-aligns the subtitle lines at the page's right margin. The
                // writer draws them left-aligned, starting at the margin plus 70% of the content
                // width.
                val subtitleX = margin + contentBox.width() * 0.7
                val subtitleY = margin + titleFontSize
                if (writer != null) {
                    writer.setFont("Type1", "Helvetica-Bold")
                    if (subtitle1.isNotEmpty()) {
                        // The optional first subtitle line sits one footer size plus 2 above the
                        // second line. Because writer y grows upward, that is a plus here and a
                        // minus in the canvas branch.
                        writer.drawText(subtitleX.roundToInt(), (pageHeightD - subtitleY + footerFontSize + 2).roundToInt(), footerFontSize.roundToInt(), subtitle1)
                    }
                    writer.drawText(subtitleX.roundToInt(), (pageHeightD - subtitleY).roundToInt(), footerFontSize.roundToInt(), subtitle)
                } else if (canvas != null) {
                    if (subtitle1.isNotEmpty()) {
                        canvas.drawText(subtitle1, pageBox.width().toFloat() - margin.toFloat(), (subtitleY - footerFontSize - 2).toFloat(), subtitlePaint)
                    }
                    canvas.drawText(subtitle, pageBox.width().toFloat() - margin.toFloat(), subtitleY.toFloat(), subtitlePaint)
                }

                // With no set headings, a 2-unit line is drawn under the title and y moves down a
                // further 4.
                if (noSets) {
                    if (writer != null) {
                        writer.drawRect(margin.roundToInt(), (pageHeightD - (y + 2)).roundToInt(), contentBox.width(), 2)
                    } else if (canvas != null) {
                        val lineY = (y + 2).toFloat()
                        canvas.drawLine(margin.toFloat(), lineY, (contentBox.width() + margin).toFloat(), lineY, bottomLinePaint)
                    }
                    y += 4.0
                }

                if (dateUpdated.isNotEmpty()) {
                    // footerOffset reserves room at the bottom for the date line, 12 at scale 1.
                    // The table-mode overflow test subtracts it from the usable height.
                    footerOffset = 1.2 * footerFontSize
                    val footerX = contentBox.width() * 0.6 + margin
                    val footerY = contentBox.height() + margin - footerOffset
                    if (writer != null) {
                        writer.setFont("Type1", "Helvetica")
                        writer.drawText(footerX.roundToInt(), (pageHeightD - footerY).roundToInt(), footerFontSize.roundToInt(), dateUpdated)
                    } else if (canvas != null) {
                        canvas.drawText(dateUpdated, pageBox.width().toFloat() - margin.toFloat(), footerY.toFloat(), footerPaint)
                    }
                } else {
                    footerOffset = 0.0
                }
                // pageTop records y below the page header. Every set column on this page restarts
                // at this y, so the columns align at the top.
                pageTop = y
                x = margin
            } else if (!displayColumns) {
                // Start a new page when the next row doesn't fit
                if (y + songRowHeight > pageBox.height() - margin - footerOffset) {
                    // Before any non-page row in table mode, a new page starts when one song-row
                    // height would pass the page height minus the bottom margin and the footer
                    // offset. The continuation page has no title and starts at y = margin.
                    if (writer != null) {
                        writer.endPage()
                    } else if (document != null && canvas != null) {
                        document.finishPage(page)
                        page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, document.pages.size).create())
                        canvas = page.canvas
                    }
                    pageCount = pageCount + 1
                    y = margin
                }
            }

            if (type == "set") {
                val heading = cleanPdfText((row["heading"] as String?) ?: "")
                val setX: Double
                val setWidth: Double
                if (displayColumns) {
                    val setNumber = (row["number"] as Int?) ?: 0
                    // Set numbers that are multiples of limit start at the page's left margin,
                    // because x was reset by the page row. Other sets move right by the previous
                    // column's width; with limit 3, set 4 starts after set 3. In both cases y
                    // returns to pageTop.
                    if (setNumber % limit != 0) x += columnWidth
                    setWidth = sizes[setNumber.toString()] ?: 0.0
                    setX = x
                    columnWidth = setWidth
                    y = pageTop
                } else {
                    setWidth = contentBox.width().toDouble()
                    setX = margin
                }

                if (writer != null) {
                    writer.setFont("Type1", "Helvetica-Bold")
                    // The writer sets a fill colour, draws the heading bar, then switches the fill
                    // to white for the heading text.
                    writer.write(String.format(Locale.US, "%f %f %f rg\n", 0.58203125f, 0.63671875f, 0.67578125f))
                    writer.drawRect(setX.roundToInt(), (pageHeightD - (y + setRowHeight)).roundToInt(), setWidth.roundToInt(), setRowHeight.roundToInt())
                    writer.write("1 1 1 rg\n")
                    writer.drawText((setX + textPadding).roundToInt(), (pageHeightD - (y + setHeaderLineHeight)).roundToInt(), setHeaderFontSize.roundToInt(), heading)
                } else if (canvas != null) {
                    // The canvas draws the bar as a line through the middle of the row.
                    // setFillPaint's stroke width equals setRowHeight, so the bar fills the row.
                    val lineY = (y + setRowHeight / 2.0f).toFloat()
                    canvas.drawLine(setX.toFloat(), lineY, (setX + setWidth).toFloat(), lineY, setFillPaint)
                    canvas.drawText(heading, (setX + textPadding).toFloat(), (y + textPadding + setHeaderFontSize).toFloat(), setHeaderPaint)
                }
                y += setRowHeight
            }

            // Column labels
            if ((type == "set" || (type == "page" && noSets)) && displayColumns == false && labels == true) {
                // At scale 1 the label row is 1.2 × 10 + 3 = 15 high, and y then moves down 16.
                val labelPadding = textPadding / 2.0
                val labelRowHeight = 1.2 * footerFontSize + labelPadding * 2
                if (writer != null) {
                    writer.write("0 0 0 rg\n")
                    writer.setFont("Type1", "Helvetica")
                } else if (canvas != null) {
                    songBoldPaint.color = Color.BLACK
                }

                // When numbering is on, the Title label starts after the number column. x then
                // steps through the field columns in contentFields order.
                val titleX = if (displayNumbers) margin + (sizes["number"] ?: 0.0) else margin
                columnWidth = sizes["name"] ?: 0.0

                if (writer != null) {
                    writer.setFont("Type1", "Helvetica")
                    writer.drawText(
                        (titleX + textPadding).roundToInt(),
                        (pageHeightD - ((footerFontSize * lineHeight).roundToInt() + y + labelPadding)).roundToInt(),
                        footerFontSize.roundToInt(),
                        context.getString(R.string.TITLE)
                    )
                } else if (canvas != null) {
                    canvas.drawText(context.getString(R.string.TITLE), (titleX + textPadding).toFloat(), (y + labelPadding + footerFontSize).toFloat(), labelPaint)
                }
                x = titleX + columnWidth

                for (k in contentFields)
                {
                    // Uses the same custom-field filter as the HTML labels. Fields with no name in
                    // fieldDefs are skipped and leave x unchanged.
                    if (!k.contains("custom_") || customFields.contains(k.replace("custom_", ""))) {
                        val fieldLabel = fieldDefs[k]?.get("name") as String?
                        if (fieldLabel != null) {
                            columnWidth = sizes[k] ?: 0.0
                            val fieldName = truncateToWidth(cleanPdfText(fieldLabel), (columnWidth - textPadding * 2).roundToInt(), footerFontSize.roundToInt())
                            if (writer != null) {
                                writer.drawText(
                                    (x + textPadding).roundToInt(),
                                    (pageHeightD - ((footerFontSize * lineHeight).roundToInt() + y + labelPadding)).roundToInt(),
                                    footerFontSize.roundToInt(),
                                    fieldName
                                )
                            } else if (canvas != null) {
                                val labelX: Double
                                // Numeric labels are right-aligned at the column's right edge
                                // minus padding. labelPaint is shared, so its alignment is put
                                // back to LEFT after each draw.
                                if (numericFields.contains(k)) {
                                    labelPaint.textAlign = Paint.Align.RIGHT
                                    labelX = x - textPadding + columnWidth
                                } else {
                                    labelX = x + textPadding
                                }
                                canvas.drawText(fieldName, labelX.toFloat(), (y + labelPadding + footerFontSize).toFloat(), labelPaint)
                                labelPaint.textAlign = Paint.Align.LEFT
                            }
                            x += columnWidth
                        }
                    }
                }

                if (writer != null) {
                    writer.drawRect(margin.roundToInt(), (pageHeightD - (y + labelRowHeight)).roundToInt(), contentBox.width(), labelRowHeight.roundToInt())
                } else if (canvas != null) {
                    val lineY = (y + labelRowHeight).toFloat()
                    canvas.drawLine(margin.toFloat(), lineY, (contentBox.width() + margin).toFloat(), lineY, labelLinePaint)
                }
                y += labelRowHeight + 1
            }

            // Pause
            if (type == "pause") {
                val pauseName = cleanPdfText((row["name"] as String?) ?: "")
                val pauseX: Double
                val pauseWidth: Double
                if (displayColumns) {
                    pauseX = x
                    pauseWidth = columnWidth
                } else {
                    pauseWidth = contentBox.width().toDouble()
                    pauseX = margin
                }
                // An unnamed pause is a solid bar the width of pauseFillPaint's stroke (5), and y
                // moves down by that much. A named pause is a set-height row with 2-unit lines at
                // its top and bottom, and y moves down by setRowHeight.
                if (pauseName == "")
                {
                    val strokeWidth = pauseFillPaint.strokeWidth
                    if (writer != null) {
                        writer.write(String.format(Locale.US, "%f %f %f rg\n", 0.46484375f, 0.46484375f, 0.46484375f))
                        writer.drawRect(pauseX.roundToInt(), (pageHeightD - (strokeWidth + y)).roundToInt(), pauseWidth.roundToInt(), strokeWidth.roundToInt())
                        writer.write("1 1 1 rg\n")
                    } else if (canvas != null) {
                        val lineY = (strokeWidth / 2.0 + y).toFloat()
                        canvas.drawLine(pauseX.toFloat(), lineY, (pauseX + pauseWidth).toFloat(), lineY, pauseFillPaint)
                    }
                    y += strokeWidth
                }
                else
                {
                    val strokeWidth = pauseLinePaint.strokeWidth
                    if (writer != null) {
                        writer.setFont("Type1", "Helvetica-BoldOblique")
                        writer.write(String.format(Locale.US, "%f %f %f rg\n", 0.46484375f, 0.46484375f, 0.46484375f))
                        writer.drawRect(pauseX.roundToInt(), (pageHeightD - (y + strokeWidth)).roundToInt(), pauseWidth.roundToInt(), strokeWidth.roundToInt())
                        writer.drawRect(pauseX.roundToInt(), (pageHeightD - (y + setRowHeight - strokeWidth)).roundToInt(), pauseWidth.roundToInt(), strokeWidth.roundToInt())
                        writer.write("1 1 1 rg\n")
                        writer.drawText((pauseX + textPadding).roundToInt(), (pageHeightD - (y + setHeaderLineHeight)).roundToInt(), setHeaderFontSize.roundToInt(), pauseName)
                    } else if (canvas != null) {
                        val halfStroke = strokeWidth / 2.0
                        val topY = (y + halfStroke).toFloat()
                        canvas.drawLine(pauseX.toFloat(), topY, (pauseWidth + pauseX).toFloat(), topY, pauseLinePaint)
                        val bottomY = (y + setRowHeight - halfStroke).toFloat()
                        canvas.drawLine(pauseX.toFloat(), bottomY, (pauseWidth + pauseX).toFloat(), bottomY, pauseLinePaint)
                        canvas.drawText(pauseName, (pauseX + textPadding).toFloat(), (y + textPadding + setHeaderFontSize).toFloat(), pauseTextPaint)
                    }
                    y += setRowHeight
                }
            }

            // Songs
            if (type == "song") {
                val songName = cleanPdfText((row["name"] as String?) ?: "")
                // Falls back to black when the row has no colour value. buildFieldRows stores
                // black when text colours are off.
                val colorValue = (row["colorValue"] as Int?) ?: Color.BLACK

                // Column mode draws only the song name, shortened to fit the current set column
                // minus padding on both sides.
                if (displayColumns) {
                    val fittedName = truncateToWidth(songName, (columnWidth - textPadding * 2).roundToInt(), songFontSize.roundToInt())
                    if (writer != null) {
                        writer.setFont("Type1", "Helvetica-Bold")
                        // The writer sets the fill to the song colour, draws the name, then resets
                        // the fill to black for the rows that follow.
                        writer.write(String.format(Locale.US, "%f %f %f rg\n", Color.red(colorValue) / 256f, Color.green(colorValue) / 256f, Color.blue(colorValue) / 256f))
                        writer.drawText(
                            (x + textPadding).roundToInt(),
                            (pageHeightD - (metadataFontSize * lineHeight + y + textPadding)).roundToInt(),
                            songFontSize.roundToInt(),
                            fittedName
                        )
                        writer.write("0 0 0 rg\n")
                    } else if (canvas != null) {
                        songBoldPaint.color = colorValue
                        canvas.drawText(fittedName, (x + textPadding).toFloat(), (y + textPadding + songFontSize).toFloat(), songBoldPaint)
                        songBoldPaint.color = Color.BLACK
                    }
                } else {
                    val background = (row["background"] as String?) ?: ""
                    // Rows marked "colored" get a grey band behind them. The canvas draws it as a
                    // line whose stroke equals the song row height.
                    if (background == "colored")
                    {
                        if (writer != null) {
                            writer.write(String.format(Locale.US, "%f %f %f rg\n", 0.88671875f, 0.88671875f, 0.88671875f))
                            writer.drawRect(margin.roundToInt(), (pageHeightD - (y + songRowHeight)).roundToInt(), contentBox.width(), songRowHeight.roundToInt())
                        } else if (canvas != null) {
                            val lineY = (y + songRowHeight / 2.0).toFloat()
                            canvas.drawLine(margin.toFloat(), lineY, (margin + contentBox.width()).toFloat(), lineY, rowFillPaint)
                        }
                    }

                    val songX: Double
                    if (displayNumbers == true) {
                        val numberWidth = sizes["number"] ?: 0.0
                        // The song column starts after the number column even when this row has no
                        // number, so names stay aligned across sets with and without numbering.
                        if (row.containsKey("number") == true) {
                            val number = ((row["number"] as Int) + 1).toString()
                            if (writer != null) {
                                writer.setFont("Type1", "Helvetica-Bold")
                                writer.write("0 0 0 rg\n")
                                writer.drawText(
                                    (margin + textPadding).roundToInt(),
                                    (pageHeightD - (y + metadataFontSize * lineHeight + textPadding)).roundToInt(),
                                    songFontSize.roundToInt(),
                                    number
                                )
                            } else if (canvas != null) {
                                canvas.drawText(number, (margin + textPadding).toFloat(), (y + textPadding + songFontSize).toFloat(), songBoldPaint)
                            }
                        }
                        songX = margin + numberWidth
                    } else {
                        songX = margin
                    }

                    columnWidth = sizes["name"] ?: 0.0
                    val cellPadding = textPadding * 2
                    val fittedName = truncateToWidth(songName, (columnWidth - cellPadding).roundToInt(), songFontSize.roundToInt())
                    if (writer != null) {
                        writer.setFont("Type1", "Helvetica-Bold")
                        writer.write(String.format(Locale.US, "%f %f %f rg\n", Color.red(colorValue) / 256f, Color.green(colorValue) / 256f, Color.blue(colorValue) / 256f))
                        writer.drawText(
                            (songX + textPadding).roundToInt(),
                            (pageHeightD - ((metadataFontSize * lineHeight).roundToInt() + y + textPadding)).roundToInt(),
                            songFontSize.roundToInt(),
                            fittedName
                        )
                        writer.write("0 0 0 rg\n")
                    } else if (canvas != null) {
                        songBoldPaint.color = colorValue
                        canvas.drawText(fittedName, (songX + textPadding).toFloat(), (y + textPadding + songFontSize).toFloat(), songBoldPaint)
                        songBoldPaint.color = Color.BLACK
                    }

                    // Each field branch below sets columnWidth from sizes, draws inside it, then
                    // adds it to x. A field id that matches no branch takes no space.
                    x = songX + columnWidth

                    for (k in contentFields)
                    {
                        if (k == "artist") {
                            columnWidth = sizes["artist"] ?: 0.0
                            val songValue = truncateToWidth(cleanPdfText((row["artist"] as String?) ?: ""), (columnWidth - cellPadding).roundToInt(), metadataFontSize.roundToInt())
                            if (writer != null) {
                                writer.setFont("Type1", "Helvetica")
                                writer.drawText(
                                    (x + textPadding).roundToInt(),
                                    (pageHeightD - ((metadataFontSize * lineHeight).roundToInt() + y + textPadding)).roundToInt(),
                                    metadataFontSize.roundToInt(),
                                    songValue
                                )
                            } else if (canvas != null) {
                                // The canvas uses the song font's baseline offset even for
                                // metadata text, so every cell in the row shares the song name's
                                // baseline.
                                canvas.drawText(songValue, (x + textPadding).toFloat(), (y + textPadding + songFontSize).toFloat(), songPaint)
                            }
                            x += columnWidth
                        }

                        for (k2 in customFields)
                        {
                            val customKey = "custom_" + k2
                            if (k == customKey) {
                                columnWidth = sizes[customKey] ?: 0.0
                                val songValue = truncateToWidth(cleanPdfText((row[customKey] as String?) ?: ""), (columnWidth - cellPadding).roundToInt(), metadataFontSize.roundToInt())
                                if (writer != null) {
                                    writer.setFont("Type1", "Helvetica")
                                    writer.drawText(
                                        (x + textPadding).roundToInt(),
                                        (pageHeightD - (y + metadataFontSize * lineHeight + textPadding)).roundToInt(),
                                        metadataFontSize.roundToInt(),
                                        songValue
                                    )
                                } else if (canvas != null) {
                                    val valueX: Double
                                    if (numericFields.contains(k)) {
                                        // Numeric custom values are right-aligned on the canvas.
                                        // songPaint is shared, so its alignment is reset
                                        // afterwards.
                                        songPaint.textAlign = Paint.Align.RIGHT
                                        valueX = x - textPadding + columnWidth
                                    } else {
                                        valueX = x + textPadding
                                    }
                                    canvas.drawText(songValue, valueX.toFloat(), (y + textPadding + songFontSize).toFloat(), songPaint)
                                    songPaint.textAlign = Paint.Align.LEFT
                                }
                                x += columnWidth
                            }
                        }

                        // Plain text fields
                        if (k == "tags" || k == "midiPresets" || k == "notes") {
                            columnWidth = sizes[k] ?: 0.0
                            val songValue = truncateToWidth(cleanPdfText((row[k] as String?) ?: ""), (columnWidth - cellPadding).roundToInt(), metadataFontSize.roundToInt())
                            if (writer != null) {
                                writer.setFont("Type1", "Helvetica")
                                writer.drawText(
                                    (x + textPadding).roundToInt(),
                                    (pageHeightD - (y + metadataFontSize * lineHeight + textPadding)).roundToInt(),
                                    metadataFontSize.roundToInt(),
                                    songValue
                                )
                            } else if (canvas != null) {
                                canvas.drawText(songValue, (x + textPadding).toFloat(), (y + textPadding + songFontSize).toFloat(), songPaint)
                            }
                            x += columnWidth
                        }

                        // Bold, left-aligned fields
                        if (k == "key" || k == "timeSignature") {
                            columnWidth = sizes[k] ?: 0.0
                            // Key and time signature values go straight into truncateToWidth,
                            // without passing through cleanPdfText.
                            val songValue = truncateToWidth((row[k] as String?) ?: "", (columnWidth - cellPadding).roundToInt(), songFontSize.roundToInt())
                            if (writer != null) {
                                writer.setFont("Type1", "Helvetica-Bold")
                                writer.drawText(
                                    (x + textPadding).roundToInt(),
                                    (pageHeightD - (y + metadataFontSize * lineHeight + textPadding)).roundToInt(),
                                    songFontSize.roundToInt(),
                                    songValue
                                )
                            } else if (canvas != null) {
                                canvas.drawText(songValue, (x + textPadding).toFloat(), (y + textPadding + songFontSize).toFloat(), songBoldPaint)
                            }
                            x += columnWidth
                        }

                        // Bold, right-aligned fields
                        if (k == "tempo" || k == "duration" || k == "midiSong" || k == "midiProgram" || k == "rating") {
                            columnWidth = sizes[k] ?: 0.0
                            val songValue = truncateToWidth((row[k] as String?) ?: "", (columnWidth - cellPadding).roundToInt(), songFontSize.roundToInt())
                            if (writer != null) {
                                writer.setFont("Type1", "Helvetica-Bold")
                                writer.drawText(
                                    (x + textPadding).roundToInt(),
                                    (pageHeightD - (y + metadataFontSize * lineHeight + textPadding)).roundToInt(),
                                    songFontSize.roundToInt(),
                                    songValue
                                )
                            } else if (canvas != null) {
                                songBoldPaint.textAlign = Paint.Align.RIGHT
                                canvas.drawText(songValue, (x - textPadding + columnWidth).toFloat(), (y + textPadding + songFontSize).toFloat(), songBoldPaint)
                                songBoldPaint.textAlign = Paint.Align.LEFT
                            }
                            x += columnWidth
                        }
                    }
                }
                // y always moves down one song row. In column mode this stacks the songs down the
                // current set column.
                y += songRowHeight
            }

            // Checked after every row: if the fragment was marked dirty during generation, the
            // flag is cleared and contentBytes is returned, and the rest of the document is
            // dropped.
            if (this.dirty) {
                this.clearDirty()
                return this.contentBytes
            }
        }

        // The notes from the last page row are drawn after the final row, flattened onto one line
        // by cleanPdfText with no wrapping. At scale 1 with y = 500, the label baseline falls at
        // 528.8 and the text at 543.2.
        if (notes != null) {
            val notesY = y + setHeaderLineHeight
            val label = context.getString(R.string.NOTES)
            val notesText = cleanPdfText(notes)

            if (writer != null) {
                writer.setFont("Type1", "Helvetica")
                val labelY = notesY + setHeaderLineHeight
                writer.drawText(margin.roundToInt(), (pageHeightD - labelY).roundToInt(), setHeaderFontSize.roundToInt(), label)
                writer.drawText(margin.roundToInt(), (pageHeightD - (labelY + setHeaderLineHeight)).roundToInt(), setHeaderFontSize.roundToInt(), notesText)
            } else if (canvas != null) {
                val labelY = notesY + setHeaderLineHeight
                canvas.drawText(label, margin.toFloat(), labelY.toFloat(), notesLabelPaint)
                canvas.drawText(notesText, margin.toFloat(), (labelY + setHeaderLineHeight).toFloat(), notesPaint)
            }
        }

        var pdfResult = ByteArray(0)
        if (writer != null) {
            var outputString = writer.getOutputString()
            // Every "S\n" in the writer's output string is rewritten to "f\n" before the string is
            // encoded as UTF-8.
            outputString = outputString.replace("S\n", "f\n")
            try {
                pdfResult = outputString.toByteArray(Charset.forName("UTF-8"))
            } catch (e: Exception) {
                Log.d("shareEmail", "UTF-8 encoding not supported")
            }
            System.gc()
        } else if (document != null) {
            // The page still open from the last row is finished before writeTo. If writing fails,
            // an empty array is returned.
            if (page != null) document.finishPage(page)

            val outputStream = ByteArrayOutputStream()
            try {
                document.writeTo(outputStream)
            } catch (e: Exception) {
                Log.d("renderShowPDF", "error writing PDF output")
                return ByteArray(0)
            }
            pdfResult = outputStream.toByteArray()

            document.close()
        }

        // Covers a dirty flag set after the last row was drawn, so stale bytes are not returned.
        if (this.dirty) {
            this.clearDirty()
            return this.contentBytes
        }

        return pdfResult
    }

    /**
     * Reloads contentFields from the saved comma-joined setting before the superclass finishes
     * picking, so later rendering uses the saved order.
     */
    override fun completePicking()
    {
        var fields = ""

        fields = App.instance.getSetting("shareSetListFields")
        contentFields = TextHelper.split(fields, ",")

        super.completePicking()
    }

    /**
     * The sender is either a cell id string or a view whose id is looked up. Only changes to set
     * columns or numbering refresh the numbering switches, and the superclass is always notified
     * afterwards.
     */
    override fun onFieldChanged(sender: Any) {
        val key = when (sender) {
            is String -> sender
            is View -> findFieldId(sender)
            else -> ""
        }
        if (key == "setColumns" || key == "numberSongs") {
            updateNumberingState()
        }
        super.onFieldChanged(sender)
    }

    /**
     * Builds plain text from the same rows. Each set heading is followed by a dashed line, with a
     * blank line before every set except at the start. Pauses become "- name -" or a short dashed
     * line, and each song is its items joined by " - ", so number 3, "Song" and key "G" become "3
     * - Song - G". With set columns on, params is emptied and song lines carry only number and
     * name.
     */
    override fun copyToClipboard()
    {
        // Text equivalent

        var rows: ArrayList<HashMap<String, Any>> = this.fieldRows
        var displayColumns: Boolean = this.isSwitchChecked("setColumns")
        var displayNumbers: Boolean = this.isSwitchChecked("numberSongs")
        var params = ArrayList(this.contentFields)
        var content = ""
        var ix = 0
        var row: HashMap<String, Any>
        var type = ""
        var recordId = ""
        var customFields: MutableList<String>
        var lines = ArrayList<String>()
        var lineItems = ArrayList<String>()
        customFields = App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, this.selectedProjects)

        if (displayColumns == true) params.clear()
        for (i in rows.indices)
        {
            row = rows[i]

            type = (row["type"] as String?) ?: ""

            if (type == "set")
            {
                // The blank line is skipped when nothing has been written yet, so the text never
                // starts with an empty line.
                if (lines.count() > 0) lines.add("")
                recordId = (row["heading"] as String?) ?: ""
                if (recordId != "") lines.add(recordId)
                lines.add("--------------------")

            }

            if (type == "pause") {
                recordId = (row["name"] as String?) ?: ""
                if (recordId != "")
                {
                    lines.add("- " + recordId + " -")
                }
                else
                {
                    lines.add("----------")
                }
            }

            if (type == "song") {
                // Song line
                lineItems = ArrayList<String>()
                if (displayNumbers == true) {
                    // A row without a number adds an empty first item, so its line begins with the
                    // separator. Stored numbers are zero-based and shown plus one.
                    ix = (row["number"] as Int?) ?: -1
                    if (ix > -1) lineItems.add((ix + 1).toString())
                    if (ix <= -1) lineItems.add("")
                }

                recordId = (row["name"] as String?) ?: ""
                lineItems.add(recordId)

                for (p in params)
                {
                    if (p == "artist")
                    {
                        recordId = (row["artist"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    for (custom in customFields)
                    {
                        if (p == "custom_" + custom)
                        {
                            recordId = (row[p] as String?) ?: ""
                            if (recordId != "") lineItems.add(recordId)
                        }
                    }

                    if (p == "tags")
                    {
                        recordId = (row["tags"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "key")
                    {
                        recordId = (row["key"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "timeSignature")
                    {
                        recordId = (row["timeSignature"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "tempo")
                    {
                        recordId = (row["tempo"] as String?) ?: ""
                        // A tempo of "0" is left out, the same as an empty one.
                        if (recordId != "" && recordId != "0") lineItems.add(recordId)
                    }

                    if (p == "duration")
                    {
                        recordId = (row["duration"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "midiPresets")
                    {
                        recordId = (row["midiPresets"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "midiSong")
                    {
                        recordId = (row["midiSong"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "midiProgram")
                    {
                        recordId = (row["midiProgram"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "notes")
                    {
                        recordId = (row["notes"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }

                    if (p == "rating")
                    {
                        recordId = (row["rating"] as String?) ?: ""
                        if (recordId != "") lineItems.add(recordId)
                    }
                }

                recordId = TextHelper.join2(lineItems, " - ")
                lines.add(recordId)
            }
        }

        content = TextHelper.join2(lines, "\n")

        // Copies the text as plain-text clip data and confirms with a short toast.
        val clipboard: ClipboardManager = App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = ClipData.newPlainText("label", content)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context, context.getString(R.string.CONFIRM_COPY_CLIPBOARD), Toast.LENGTH_SHORT).show()
    }

    /**
     * In column mode the numbering switch is disabled. The set-numbering switch is enabled only
     * while numbering is both enabled and on, so with columns on both are disabled.
     */
    fun updateNumberingState()
    {
        val numberSongsView = getFieldView("numberSongs") ?: return
        val displayColumns = isSwitchChecked("setColumns")

        numberSongsView.isEnabled = !displayColumns
        getFieldView("setNumbering")?.let { numberingView ->
            numberingView.isEnabled = numberSongsView.isEnabled && isSwitchChecked("numberSongs")
        }
    }

    /**
     * Turns songs and songRows into row maps. Each page gets a "page" row with its title,
     * subtitles and number, and notes on the last page only. A "set" row comes before the songs of
     * each set, each "~" entry becomes a "pause" row, and each named song becomes a "song" row
     * with colours. In table mode, song rows also carry the background, the number and every
     * content field's display text.
     */
    override fun buildFieldRows(): ArrayList<HashMap<String, Any>> {
        val result = ArrayList<HashMap<String, Any>>()
        val textColorsEnabled = isSwitchChecked("textColors")
        val displayNumbers = isSwitchChecked("numberSongs")
        val setNumbering = isSwitchChecked("setNumbering")
        val displayColumns = isSwitchChecked("setColumns")
        val shareNotes = isSwitchChecked("shareNotes")
        val shareDateUpdated = isSwitchChecked("shareDateUpdated")
        val shareProjectName = isSwitchChecked("shareProjectName")
        val setsPerPage = getIntValue("setsPerPage")

        // The page title is the selected project's name, or the set list name, which falls back to
        // empty.
        val pageTitle = if (shareProjectName) {
            App.instance.database.getRecordField(
                BandDataStore.TableName.projects,
                App.instance.selectedProject,
                "name"
            )
        } else {
            setListName ?: ""
        }
        val subtitleEvent = run {
            // With a real event the subtitle reads date, start time and end time. Each time is
            // added only when non-empty, and the end time only when a start time exists: "date,
            // 20:00-22:30", "date, 20:00" or just "date".
            if (eventId == null || eventId == "0") {
                ""
            } else {
                var summary = FormatHelper.formatDateFromString(
                    App.instance.database.getRecordField(
                        BandDataStore.TableName.events,
                        eventId,
                        "dateStart"
                    ), true, false
                )
                val timeStart = FormatHelper.normalizeTime(
                    App.instance.database.getRecordField(
                        BandDataStore.TableName.events,
                        eventId,
                        "timeStart"
                    )
                )
                if (timeStart != "") {
                    summary = summary + ", " + timeStart
                    val timeEnd = FormatHelper.normalizeTime(
                        App.instance.database.getRecordField(
                            BandDataStore.TableName.events,
                            eventId,
                            "timeEnd"
                        )
                    )
                    if (timeEnd != "") {
                        summary = summary + "-" + timeEnd
                    }
                }
                summary
            }
        }
        // The subtitle becomes "N songs" in lower case, followed by the estimated duration when
        // that is above 0. It is empty when there are no songs.
        val countSong = App.instance.countSongs(songs)
        val subtitleMetadata = run {
            if (countSong > 0) {
                var metadata = countSong.toString() + " " + TextHelper.toLowerCaseLocale(context.getString(R.string.SONGS))
                val duration = App.instance.estimateSetDuration(itemId, songs, null, 0)
                if (duration > 0) {
                    metadata = metadata + ", " + FormatHelper.formatSignedDuration(duration)
                }
                metadata
            } else {
                ""
            }
        }
        // Notes are included only when the switch is on and the stored notes are non-empty.
        // Otherwise this is null, and no page row gets a "notes" key.
        val notesText = if (shareNotes) {
            if (App.instance.database.getRecordField(BandDataStore.TableName.setLists, itemId, "notes") != "")
                App.instance.database.getRecordField(BandDataStore.TableName.setLists, itemId, "notes")
            else
                null
        } else {
            null
        }
        val updatedText = if (shareDateUpdated) {
            if (App.instance.database.getRecordField(BandDataStore.TableName.setLists, itemId, "dateUpdated") != "")
                FormatHelper.formatParsedDate(
                    App.instance.database.getRecordField(
                        BandDataStore.TableName.setLists,
                        itemId,
                        "dateUpdated"
                    ), true, false, true
                )
            else
                null
        } else {
            null
        }
        // Custom field keys whose content switch is on, stored with the "custom_" prefix. Song
        // rows copy only these custom values.
        val customFields = ArrayList<String>()
        for (customField in App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, selectedProjects)) {
            val customKey = "custom_" + customField
            if (isSwitchChecked("contentFields" + customKey)) {
                customFields.add(customKey)
            }
        }
        val tagLookup = App.instance.findTagsForProjects(selectedProjects)

        var sortTable = BandDataStore.TableName.songs
        var sortUsingMainScreen = false
        var sortField = ""
        var sortDirection = ""
        if (smartList) {
            sortUsingMainScreen = !(songs.size <= 30 && "" == "name")
            if (sortUsingMainScreen) {
                // The sort field comes from the smart list. Unless it names a custom field, it is
                // looked up in the filter-field table to get the song field it sorts on. Sorting
                // by tags reads song records from the temp table.
                sortField = App.instance.database.getRecordField(
                    BandDataStore.TableName.smartLists,
                    itemId,
                    "sortField"
                )
                if (!sortField.contains("custom")) {
                    sortField = App.instance.database.getRecordField(
                        BandDataStore.TableName.smartListFilterFields,
                        sortField,
                        "field"
                    )
                }
                sortDirection = App.instance.database.getRecordField(
                    BandDataStore.TableName.smartLists,
                    itemId,
                    "sortDirection"
                )
            }
            if (sortField == "tags") {
                sortTable = BandDataStore.TableName.temp
            }
        }

        // The number of distinct non-empty artists is passed to getSortLabel only when sorting by
        // artist; otherwise it passes 0.
        val artistCount = if (sortUsingMainScreen && sortField == "artist") {
            val artists = ArrayList<String>()
            for (songId in songs) {
                val artist = App.instance.database.getRecordField(BandDataStore.TableName.songs, songId, "artist")
                if (artist.isNotEmpty() && !artists.contains(artist)) {
                    artists.add(artist)
                }
            }
            artists.size
        } else {
            0
        }

        // Split a single-set smart list into sets by sort label
        if (sortUsingMainScreen && songRows.size == 1) {
            // Scanning from index 1, a "-" divider is inserted before each song whose sort label
            // differs from the previous song's; labels A, A, B put one divider before the B song.
            // Entries starting with "-" or "~" are not compared. After an insert the index steps
            // once more, so the song just labelled is not visited again.
            var previousLabel = ""
            var index = 1
            while (index < songs.size) {
                val songId = songs[index]
                if (!songId.startsWith("-") && !songId.startsWith("~")) {
                    val songRecord = App.instance.database.getRecord(sortTable, songId)
                    if (songRecord == null) {
                        index++
                        continue
                    }
                    val sortLabel = App.instance.getSortLabel(songRecord, sortField, sortDirection, 1024, artistCount, tagLookup)
                    if (index > 1 && sortLabel != previousLabel) {
                        songs.add(index, "-")
                        index++
                    }
                    previousLabel = sortLabel
                }
                index++
            }
            // The list is regrouped after the dividers are inserted, so songRows now holds one
            // group per sort label.
            songRows = App.instance.splitSongsIntoGroups(songs)
        }

        // With fewer than 6 sets per page the page count is rounded up: 5 sets at 2 per page gives
        // 3 pages. Otherwise there is one page.
        val setCount = songRows.size
        val numPages = if (setsPerPage < 6) {
            ceil(setCount.toFloat() / setsPerPage).toInt()
        } else {
            1
        }
        val lastSet = songRows.size - 1
        if (lastSet >= 0) {
            var thisSet = 0
            var setsOnPage = 0
            var page = 0
            var songNumber = 0
            var setNumber = 0
            var skippedSets = 0
            var excludeDuration = false
            while (true) {
                val nextSet = thisSet + 1
                // Moves to a new page once setsPerPage sets have been placed. setsOnPage rises
                // only when a set row is added, so a single-set list never moves on.
                if (setsPerPage < 6 && setsOnPage == setsPerPage) {
                    page++
                    setsOnPage = 0
                }
                // With more than one page, the title gains "(page of total)" using the localised
                // "of", for example "Title (2 of 3)".
                val pageTitleWithNumber = if (numPages > 1) {
                    String.format("%s (%d %s %d)", pageTitle, page + 1, context.getString(R.string.OF), numPages)
                } else {
                    pageTitle
                }
                if (setsOnPage == 0) {
                    val pageItem = hashMapOf<String, Any>(
                        "type" to "page",
                        "title" to pageTitleWithNumber,
                        "subtitle1" to subtitleEvent,
                        "subtitle2" to subtitleMetadata,
                        "number" to page
                    )
                    // Notes go only on the last page's row. updatedText is attached to every page
                    // row.
                    if (notesText != null && page == numPages - 1) {
                        pageItem["notes"] = notesText
                    }
                    if (updatedText != null) {
                        pageItem["dateUpdated"] = updatedText
                    }
                    result.add(pageItem)
                }
                val thisSetSongs = songRows[thisSet]
                var songIndex = 0
                for (songId in thisSetSongs) {
                    // A "-" entry becomes a set row only when there is more than one set. Smart
                    // lists label the set with the sort label of the set's second entry.
                    if (songId.startsWith("-") && songRows.size > 1) {
                        var description: String
                        if (smartList) {
                            val songRecord = App.instance.database.getRecord(sortTable, thisSetSongs[1])
                                ?: DefaultValueMap()
                            description = App.instance.getSortLabel(songRecord, sortField, sortDirection, 1024, artistCount, tagLookup)
                        } else {
                            val setId = songId.replace("-", "")
                            val setName = App.instance.database.getRecordField(BandDataStore.TableName.setNames, setId, "name")
                            // Sets that exclude duration add to skippedSets, so later sets are
                            // named by their position without them. After one excluded set, the
                            // fourth set (index 3) is named with index 2.
                            excludeDuration = if (setId != "") {
                                TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.setNames, setId, "excludeDuration"))
                            } else {
                                false
                            }
                            if (excludeDuration) {
                                skippedSets++
                            }
                            description = App.instance.getSetName(thisSet - skippedSets, setName)
                            val setDescription = App.instance.describeSet(thisSet, songRows, itemId ?: "", eventId, excludeDuration)
                            if (setDescription != "") {
                                description = String.format("%s (%s)", description, setDescription)
                            }
                        }
                        result.add(
                            hashMapOf<String, Any>(
                                "type" to "set",
                                "heading" to description,
                                "number" to setNumber
                            )
                        )
                        setNumber++
                        setsOnPage++
                    } else if (songId.startsWith("~")) {
                        // The pause id is the entry with its "~" removed, and its name is read
                        // from the pause names table.
                        val pauseName = App.instance.database.getRecordField(BandDataStore.TableName.pauseNames, songId.replace("~", ""), "name")
                        result.add(
                            hashMapOf<String, Any>(
                                "type" to "pause",
                                "name" to pauseName
                            )
                        )
                    } else {
                        val songRecord = App.instance.database.getRecord(sortTable, songId)
                            ?: DefaultValueMap()
                        val songName = songRecord["name"]
                        // A song whose name is empty, including a missing record that fell back to
                        // DefaultValueMap, produces no row and advances neither counter.
                        if (songName.isNotEmpty()) {
                            var colorName = ""
                            var colorValue = Color.BLACK
                            if (textColorsEnabled) {
                                // The cssName becomes the HTML class. The hex value gets a "#"
                                // prefix and is parsed into the colour that the PDF and canvas
                                // use.
                                colorName = App.instance.database.getRecordField(BandDataStore.TableName.textColors, songRecord["color"], "cssName")
                                if (colorName != "") {
                                    colorValue = Color.parseColor(
                                        "#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, songRecord["color"], "hex")
                                    )
                                }
                            }
                            val columnItem = hashMapOf<String, Any>(
                                "type" to "song",
                                "name" to songName,
                                "colorName" to colorName,
                                "colorValue" to colorValue
                            )
                            result.add(columnItem)
                            // Column-mode rows keep only the name and colours. Background, number
                            // and field values are added only in table mode.
                            if (!displayColumns) {
                                // Odd positions within a set get "colored": the rows alternate
                                // clear, colored, clear.
                                columnItem["background"] = if (songIndex % 2 > 0) "colored" else "clear"
                                if (displayNumbers && !excludeDuration) {
                                    // With set numbering on, the number is the song's position
                                    // within its set and restarts each set; otherwise it is the
                                    // running count across sets. Songs in sets that exclude
                                    // duration get no number and do not advance the running count.
                                    columnItem["number"] = if (setNumbering) songIndex else songNumber
                                }
                                for (fieldName in contentFields) {
                                    if (fieldName == "artist") {
                                        columnItem["artist"] = songRecord["artist"]
                                    }
                                    if (customFields.contains(fieldName)) {
                                        // Line breaks in custom values become "; ", so each value
                                        // stays on one line.
                                        columnItem[fieldName] = songRecord[fieldName].replace("\n", "; ")
                                    }
                                    if (fieldName == "tags") {
                                        val songTags = TextHelper.split(songRecord["tags"], ",")
                                        // Only the song's tags that belong to the selected
                                        // projects are kept, then converted to names joined by ",
                                        // ".
                                        val tagIds = App.instance.intersect(tagLookup, songTags)
                                        columnItem["tags"] = TextHelper.join2(
                                            App.instance.database.getColumnForKeys(BandDataStore.TableName.tags, "name", tagIds),
                                            ", "
                                        )
                                    }
                                    if (fieldName == "key") {
                                        columnItem["key"] = songRecord["key"]
                                    }
                                    if (fieldName == "timeSignature") {
                                        columnItem["timeSignature"] = songRecord["timeSignature"]
                                    }
                                    if (fieldName == "tempo") {
                                        var tempo = songRecord["tempo"]
                                        // A stored tempo of "0" is shown as blank.
                                        if (tempo == "0") {
                                            tempo = ""
                                        }
                                        columnItem["tempo"] = tempo
                                    }
                                    if (fieldName == "duration") {
                                        columnItem["duration"] = FormatHelper.formatSignedDuration(
                                            TextHelper.parseLeadingInt(songRecord["duration"])
                                        )
                                    }
                                    if (fieldName == "midiPresets") {
                                        var midiPresets = songRecord["midiPresets"]
                                        if (midiPresets != "") {
                                            midiPresets = TextHelper.join2(
                                                App.instance.database.getColumnForKeys(BandDataStore.TableName.midiPresets, "name", TextHelper.split(midiPresets, ",")),
                                                ", "
                                            )
                                        }
                                        columnItem["midiPresets"] = midiPresets
                                    }
                                    if (fieldName == "midiSong") {
                                        columnItem["midiSong"] = songRecord["midiSong"]
                                    }
                                    if (fieldName == "midiProgram") {
                                        // The program is stored as three parts joined by "|", and
                                        // an empty value counts as "||". The text is the three
                                        // parts separated by spaces, and only when there are three
                                        // parts and the third is non-empty: "1|2|3" gives "1 2 3",
                                        // while "1|2|" gives "".
                                        var midiProgram = songRecord["midiProgram"]
                                        if (midiProgram.isEmpty()) {
                                            midiProgram = "||"
                                        }
                                        val midiProgramText = if (midiProgram != "||") {
                                            val midiProgramParts = TextHelper.split(midiProgram, "|")
                                            if (midiProgramParts.size == 3) {
                                                val one = midiProgramParts[0]
                                                val two = midiProgramParts[1]
                                                val three = midiProgramParts[2]
                                                if (three != "") {
                                                    String.format("%s %s %s", one, two, three)
                                                } else {
                                                    ""
                                                }
                                            } else {
                                                ""
                                            }
                                        } else {
                                            ""
                                        }
                                        columnItem["midiProgram"] = midiProgramText
                                    }
                                    if (fieldName == "notes") {
                                        columnItem["notes"] = App.instance.stripHtml(songRecord["notes"]).replace("\n", "; ")
                                    }
                                    if (fieldName == "rating") {
                                        val rating = App.instance.averageRating(songRecord, App.instance.selectedProject)
                                        // The average rating is shown with two decimals, so 3.5
                                        // becomes "3.50". A rating of 0 or less is left blank.
                                        columnItem["rating"] = if (rating > 0.0) String.format("%.2f", rating) else ""
                                    }
                                }
                                if (!excludeDuration) {
                                    songNumber++
                                }
                                songIndex++
                            }
                        }
                    }
                }
                // The loop ends here, after the last set. The final return below is reached only
                // when songRows is empty.
                if (nextSet > lastSet) {
                    return result
                }
                thisSet = nextSet
            }
        }
        return result
    }

}
