package app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import app.util.ViewUtils

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt

class StagePlotFragment : ImportPickerFragment(), MoveResizeRotate.MoveResizeRotateListener, ElementEditFragment.Listener, View.OnClickListener, TouchRelativeLayout.TouchLayoutListener {

    lateinit var plotLayout: RelativeLayout
    lateinit var contentView: TouchRelativeLayout

    private var scale = 0.0
    var currentScale: Double = 0.0

    private var exportFilePath: String? = null

    var fromStagePlotForm: Boolean = false

    private var editing: Boolean = false
    private var dirty: Boolean = false

    private var selectionGroup: MoveResizeRotateGroup? = null

    var lineColor: Int = 0
    private var textColor: Int = 0
    private var backgroundColor: Int = 0

    lateinit var sectionHeading: TextView
    lateinit var contactHeading: TextView
    lateinit var contactText: ALTextView
    lateinit var editToolbar: LinearLayout

    private var fileName: String = ""

    private var itemKeys = ArrayList<String>()
    private var noteIds = ArrayList<String>()

    var startPoint = Point()
    var currentPoint = Point()
    var lastPoint = Point()

    private var groupNames = HashMap<String, DefaultValueMap>()

    private var wrappers = ArrayList<MoveResizeRotate>()

    private var originPoint = Point()
    private var touchPoint = Point()

    private var dotImages = ArrayList<ImageView>()
    private var arrowImages = ArrayList<ImageView>()
    private var dotViews = ArrayList<View>()
    private var arrowViews = ArrayList<View>()

    inner class SingleTapListener(anchor: View) : GestureDetector.SimpleOnGestureListener() {

        private var anchorView: View = anchor

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onCanvasTapped(event.x, event.y)
            return true
        }

    }

    /**
     * Rebuilds the "other" list from every wrapper whose group category is "other", sorted by
     * sortOrder, and makes one icon and one tap target per distinct line.
     */
    fun rebuildOtherItems() {

        // Old icons and tap targets are detached before the lists are cleared, so no stale views
        // stay on screen.
        for (view in arrowImages) {
            ViewUtils.removeFromParent(view)
        }
        for (view in arrowViews) {
            ViewUtils.removeFromParent(view)
        }

        // Icon width and label gap are fixed sizes in plot units, scaled like the rest of the
        // plot; at scale 2 they become 26 and 12 pixels.
        val itemWidth = 13.0 * scale
        val labelMargin = 6.0 * scale

        var groupItems = HashMap<String, DefaultValueMap>()
        var previousLabel = ""

        var i: Int = 0
        while (i <= wrappers.count() - 1) {
            val wrapper: MoveResizeRotate = this.wrappers[i]
            val groupName = wrapper.name
            var imageInfo = groupNames[groupName]
            if (imageInfo != null) {
                if (imageInfo["category"] == "other") {
                    val imageInfo2: DefaultValueMap = DefaultValueMap()
                    imageInfo2.put("sortOrder", imageInfo["sortOrder"])
                    var label = wrapper.label
                    // A missing custom label falls back to the group's own name.
                    if (label == null) label = ""
                    if (label == "") {
                        label = imageInfo["name"]
                    }
                    imageInfo2.put("name", label)
                    imageInfo2.put("image", imageInfo["image"])
                    // The wrapper index is kept as a string so it can be stored in the view tag
                    // and read back when the line is tapped.
                    imageInfo2.put("wrapperIndex", i.toString())
                    groupItems.put(groupItems.count().toString(), imageInfo2)
                }
            }
            i++
        }

        // The temp table is keyed by insertion counters ("0", "1", ...), so the ids listed back
        // map straight into groupItems after sorting by sortOrder.
        App.getInstance().database.putTempTable(groupItems)
        // Sorting goes through the database temp table, so the list order follows the "sortOrder"
        // field rather than the wrapper order.
        val groupItemIds = App.getInstance().database.listIds(BandDataStore.Table.temp, "sortOrder", false, false)
        var otherList = ArrayList<String>()
        arrowImages.clear()
        arrowViews.clear()
        for (groupItemId in groupItemIds) {
            var imageInfo = groupItems[groupItemId] ?: continue
            val label = imageInfo["name"]
            // consecutive items with the same label share one line with an incremented suffix
            if (label == previousLabel) {
                val lastLabel = otherList[otherList.size - 1]
                val incrementedLastLabel = FormatHelper.incrementSuffix(lastLabel)
                otherList[otherList.size - 1] = incrementedLastLabel
            } else {
                otherList.add(label)
                var paint = Paint()
                paint.textSize = otherListText.textSize
                val labelWidth = paint.measureText(label, 0, label.length)
                val imageName = "stage_plot_item_" + imageInfo["image"]
                val imageView: ImageView = ImageView(requireContext())
                imageView.setImageResource(ViewUtils.getResourceId(requireContext(), imageName, "drawable"))
                arrowImages.add(imageView)
                val arrowView: View = View(requireContext())
                // The tap target covers icon, gap and measured label text, and is one text line
                // tall.
                ViewUtils.setRelativeBounds(arrowView, 0, 0, (itemWidth + labelMargin + labelWidth).roundToInt(), otherListText.textSize.roundToInt())
                arrowView.setOnClickListener(this)
                // editItemFromView parses this tag back into an index into wrappers.
                arrowView.tag = imageInfo["wrapperIndex"]
                arrowViews.add(arrowView)
            }
            previousLabel = label
        }
        val text = TextHelper.join(otherList, "\n")
        otherListText.text = text
    }

    /**
     * Saves first so the exported file matches what is stored.
     */
    fun exportPdf() {

        saveStagePlot(true)

        // The document-creation picker needs API 19; older devices, or the "useOldFilePicker"
        // setting, use the built-in directory browser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val app = App.getInstance()
            if (!TextHelper.parseBoolean(app.getSetting("useOldFilePicker"))) {
                val fileName = this.fileName + ".pdf"
                val fileType = app.getMimeType("pdf")
                var intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = fileType
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                // Request codes are reduced to an unsigned 16-bit value because fragment request
                // codes must fit in the lower 16 bits.
                startActivityForResult(intent, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))
                return
            }
        }
        val fileBrowser = FileBrowserFragment()
        fileBrowser.setWindowTitle(R.string.SELECT_DIRECTORY)
        fileBrowser.setDirectoriesOnly(true)
        val app = App.getInstance()
        fileBrowser.setCurrentPath(app.getSetting("exportPath"))
        app.openPopup(this, fileBrowser, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))

    }

    /**
     * Rebuilds the output list from wrappers in the "outputs" category, one line, icon and tap
     * target per output.
     */
    fun rebuildOutputItems() {

        for (view in dotImages) {
            ViewUtils.removeFromParent(view)
        }
        for (view in dotViews) {
            ViewUtils.removeFromParent(view)
        }

        val itemWidth = 13.0 * scale
        val labelMargin = 6.0 * scale

        var groupItems = HashMap<String, DefaultValueMap>()
        var i: Int = 0
        while (i <= wrappers.count() - 1) {
            val wrapper: MoveResizeRotate = this.wrappers[i]
            val groupName = wrapper.name
            var imageInfo = groupNames[groupName]
            if (imageInfo != null) {
                if (imageInfo["category"] == "outputs") {
                    val imageInfo2: DefaultValueMap = DefaultValueMap()
                    var number = wrapper.number
                    if (number == null) number = ""
                    imageInfo2.put("number", number)
                    // Reads the number again because the stored copy above is the display value,
                    // while this one may be replaced for sorting.
                    number = wrapper.number
                    if (number == null) number = ""
                    // unnumbered outputs sort after the numbered ones
                    if (number == "") {
                        // For example, an unnumbered item with sortOrder "5" sorts as "105", after
                        // numbers up to 100.
                        number = (TextHelper.parseLeadingInt(imageInfo["sortOrder"]) + 100).toString()
                    }
                    imageInfo2.put("sortOrder", number)
                    var label = wrapper.label
                    if (label == null) label = ""
                    if (label == "") {
                        label = imageInfo["name"]
                    }
                    // Numbered outputs are shown as "number - label", such as "3 - Vocal".
                    if (wrapper.number != "") {
                        label = wrapper.number + " - " + label
                    }
                    imageInfo2.put("name", label)
                    imageInfo2.put("image", imageInfo["image"])
                    imageInfo2.put("wrapperIndex", i.toString())
                    groupItems.put(groupItems.count().toString(), imageInfo2)
                }
            }
            i++
        }

        App.getInstance().database.putTempTable(groupItems)
        val groupItemIds = App.getInstance().database.listIds(BandDataStore.Table.temp, "sortOrder", false, false)
        var groupNameList = ArrayList<String>()
        dotImages.clear()
        dotViews.clear()
        for (groupItemId in groupItemIds) {
            var imageInfo = groupItems[groupItemId] ?: continue
            val label = imageInfo["name"]
            groupNameList.add(label)
            var paint = Paint()
            paint.textSize = outputListText.textSize
            val labelWidth = paint.measureText(label, 0, label.length)
            val imageName = "stage_plot_item_" + imageInfo["image"]
            val imageView: ImageView = ImageView(requireContext())
            imageView.setImageResource(ViewUtils.getResourceId(requireContext(), imageName, "drawable"))
            dotImages.add(imageView)
            val dotView: View = View(requireContext())
            ViewUtils.setRelativeBounds(dotView, 0, 0, (itemWidth + labelMargin + labelWidth).roundToInt(), outputListText.textSize.roundToInt())
            dotView.setOnClickListener(this)
            dotView.tag = imageInfo["wrapperIndex"]
            dotViews.add(dotView)
        }
        val text = TextHelper.join(groupNameList, "\n")
        outputListText.text = text

    }

    /**
     * Switches tap-to-edit on every wrapper and shows the grid background only while editing.
     */
    fun setEditMode(setting: Boolean) {

        for (wrapper in wrappers) {
            wrapper.setTapToEdit(setting)
        }
        editing = setting
        // View.setBackground needs API 16, so older devices keep the plain background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (setting) {
                if (TextHelper.parseLeadingInt(App.getInstance().getSetting("colorTheme")) == ColorTheme.light.ordinal) {
                    val image = App.getInstance().backgroundImage
                    // Target density 1 keeps the image from being scaled down by the screen
                    // density.
                    image?.setTargetDensity(1)
                    layoutGridView.background = App.getInstance().backgroundImage
                } else {
                    val image = App.getInstance().titleImage
                    image?.setTargetDensity(1)
                    layoutGridView.background = App.getInstance().titleImage
                }
            } else {
                layoutGridView.setBackgroundColor(0)
            }
        }
        updateStartHint()
        updateUndoRedoButtons()

    }

    fun finishExport(path: String?, uri: Uri?) {

        // Rendered once so both the file path and the URI branch write the same bytes.
        val stagePlotData = renderToBytes()

        if (path != null) {
            val app = App.getInstance()
            // The chosen directory is remembered for the next export and then read back to build
            // the file path.
            app.putSetting("exportPath", path)
            app.commitEdits()
            exportFilePath = app.getSetting("exportPath") + File.separator + fileName + ".pdf"
            try {
                val outputStream = FileOutputStream(exportFilePath, false)
                outputStream.write(stagePlotData)
                outputStream.close()
            } catch (e: IOException) {
                Log.e("exportContinue", "save failed: $e")
                // On a write failure the confirmation toast is not shown.
                return
            }
        } else if (uri != null) {
            App.getInstance().writeBytesToUri(stagePlotData, uri)
        }

        Toast.makeText(requireContext(), String.format(requireContext().getString(R.string.CONFIRM_SHARE_SAVE), TextHelper.toLowerCaseLocale(requireContext().getString(R.string.STAGE_PLOT))), Toast.LENGTH_SHORT).show()
    }

    fun loadStagePlot() {
        // While editing, the in-memory item keys are kept, so unsaved changes survive a reload;
        // otherwise they come from the stored record.
        if (!editing) {
            val app = App.getInstance()
            fileName = app.database.getRecordField(BandDataStore.Table.stagePlots, planId, "name")
            var itemsString = app.database.getRecordField(BandDataStore.Table.stagePlots, planId, "items")
            // Stored items that are not a JSON array cannot be read; the dialog explains why and
            // the plot is treated as empty.
            if ((itemsString != "") && (!itemsString.contains("["))) {
                val fragment = InputDialogFragment()
                val arguments = Bundle()
                arguments.putString("title", "")
                arguments.putString("message", "You cannot view this stage plot because it was created in an older version of the iOS app. Please edit this stage plot once in the current version of the iOS app, and then you will be able to view it here.")
                arguments.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
                fragment.arguments = arguments
                fragment.setTargetFragment(app.navigationController, 0)
                fragment.show(app.navigationController.T(), "stagePlotFormatUpdate")
                itemsString = ""
            }
            if (itemsString != "") {
                try {
                    val mapper = ObjectMapper()
                    itemKeys = mapper.readValue(itemsString, object : TypeReference<ArrayList<String>>() {})
                } catch (e: Exception) {
                    Log.e("laodStagePlot", "error unserializing data: $e")
                    e.printStackTrace()
                    itemKeys.clear()
                }
            } else {
                itemKeys.clear()
            }
            val notesString = App.getInstance().database.getRecordField(BandDataStore.Table.stagePlots, planId, "notes")
            noteIds = TextHelper.split(notesString, ",")
        }
        // The selection group is dissolved before its wrappers are detached and discarded.
        selectionGroup?.ungroup()
        for (wrapper in wrappers) {
            ViewUtils.removeFromParent(wrapper)
        }
        wrappers.clear()
        for (itemKey in itemKeys) {
            addWrapperForItem(itemKey)
        }

        // Lists are rebuilt before layoutSections so sections are sized to their final text; zoom
        // is applied last to the finished layout.
        updateTitle()
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        updateNotes()
        updateContactInfo()
        layoutSections()
        applyZoom()

    }

    fun updateTitle() {
        setPickerTitle(fileName)
        titleHeading.text = fileName
    }

    fun addItem(wrapper: MoveResizeRotate) {
        // Detaching first avoids adding a view that already has a parent and puts the item on top
        // of the others.
        ViewUtils.removeFromParent(wrapper)
        contentView.addView(wrapper)
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
    }

    fun updateStartHint() {
        var itemCount = wrappers.count()
        // The contact and notes blocks are not counted as placed items for the hint.
        if (findItemByName("contact") != null) {
            itemCount -= 1
        }
        if (findItemByName("notes") != null) {
            itemCount -= 1
        }
        // The hint only appears while editing an empty plot and when the canvas is wide enough to
        // hold it.
        if ((editing) && (itemCount == 0) && (canvasLayout.width > startHint.width)) {
            contentView.addView(startHint)
            startHint.visibility = View.VISIBLE
            startHintText.setTextColor(textColor)
            startHintText.text = TextHelper.toLowerCaseLocale(requireContext().getString(R.string.START_HINT_LAYOUT))
        } else {
            ViewUtils.removeFromParent(startHint)
        }
    }

    /**
     * Ignored outside edit mode and for views without a wrapper index tag.
     */
    fun editItemFromView(view: View) {
        if ((!editing) || (view.tag == null)) return
        val wrapperIndex = TextHelper.parseLeadingInt(view.tag as String)
        // The index is valid only while wrappers is unchanged since the lists were last rebuilt.
        val wrapper = this.wrappers[wrapperIndex]
        addItem(wrapper)
        deselectAll()
        wrapper.setEditing(true)
    }

    fun pasteItems() {
        val clipboard = App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboard.primaryClip
        var pasteString: CharSequence? = null
        var pasteData: ClipData.Item? = clipData?.getItemAt(0)
        if (pasteData != null) {
            pasteString = pasteData.text
        }
        var stringData: String = pasteString.toString()
        if (stringData.isEmpty()) return
        var parts = ArrayList<String>()
        try {
            val mapper = ObjectMapper()
            parts = mapper.readValue(stringData, object : TypeReference<ArrayList<String>>() {})
        } catch (e: Exception) {
            Log.e("pasteItems", "error unserializing data: $e")
            e.printStackTrace()
        }
        if (parts.isEmpty()) return
        // Bounds start inverted, at the view size and zero, so the first item always replaces
        // them.
        var minX = contentView.width.toDouble()
        var minY = contentView.height.toDouble()
        var maxX = 0.0
        var maxY = 0.0
        // Each entry is a comma-separated record with centre x, centre y, width and height in
        // columns 1 to 4, in unscaled plot units.
        for (part in parts) {
            val col = TextHelper.split(part, ",")
            val x = TextHelper.parseLeadingDouble(col[1]) * scale
            val y = TextHelper.parseLeadingDouble(col[2]) * scale
            val width = (TextHelper.parseLeadingDouble(col[3]) * scale)
            val height = (TextHelper.parseLeadingDouble(col[4]) * scale)
            val left = x - (width / 2.0)
            val right = x + (width / 2.0)
            val top = y - (height / 2.0)
            val bottom = y + (height / 2.0)
            if (left < minX) minX = left
            if (right > maxX) maxX = right
            if (top < minY) minY = top
            if (bottom > maxY) maxY = bottom
        }
        // shift the pasted items so that their bounding box is centered on the origin point
        val offsetX = originPoint.x - (minX + ((maxX - minX) / 2.0))
        val offsetY = originPoint.y - (minY + ((maxY - minY) / 2.0))
        for (part in parts) {
            val col = TextHelper.split(part, ",")
            // For example, x "10.00" at scale 2 with offsetX 30 becomes (20 + 30) / 2 = "25.00";
            // Locale.US keeps a dot as the decimal separator.
            col[1] = String.format(Locale.US, "%.2f", (TextHelper.parseLeadingDouble(col[1]) * scale + offsetX) / scale)
            col[2] = String.format(Locale.US, "%.2f", (TextHelper.parseLeadingDouble(col[2]) * scale + offsetY) / scale)
            addWrapperForItem(TextHelper.join(col, ","))
        }
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
    }

    fun updateUndoRedoButtons() {
        revertButton.isEnabled = dirty
        saveButton.isEnabled = dirty
        // Disabled buttons are dimmed to 30% opacity as well as disabled.
        revertButton.alpha = if (dirty) 1.0f else 0.3f
        saveButton.alpha = if (dirty) 1.0f else 0.3f
        // Email, print and export depend on APIs from 19 on, so they stay disabled on older
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            emailButton.isEnabled = false
            printButton.isEnabled = false
            exportButton.isEnabled = false
            emailButton.alpha = 0.3f
            printButton.alpha = 0.3f
            exportButton.alpha = 0.3f
        }
    }

}
