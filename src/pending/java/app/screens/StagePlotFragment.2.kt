package app.screens

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.support.v4.content.FileProvider
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.util.DefaultValueMap
import app.util.LayoutUtils2
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup
import java.io.File
import kotlin.math.roundToInt

// Stage plot editor: places items on the plot, keeps the input list, notes and contact text
// up to date, and shares the plot by email.
class StagePlotFragment:ImportPickerFragment(), MoveResizeRotate.Delegate, StagePlotListener, View.OnClickListener, TouchRelativeLayout.TouchListener{

    // Naming
    var fileName = ""


    // State
    var items = ArrayList<MoveResizeRotate>()
    private var groupNames = HashMap<String, DefaultValueMap>()
    private var noteIds = ArrayList<String>()
    private var selectionGroup: MoveResizeRotateGroup? = null
    private var addingItem = false
    private var inputsLocked = false


    // References
    lateinit var contactInfoView: TextView
    lateinit var notesView: TextView
    lateinit var headerView: View
    lateinit var titleText: TextView
    lateinit var captionText: ALTextView
    var selectedView: View? = null
    var inputListHotspots = ArrayList<View>()
    var inputImages = ArrayList<ImageView>()


    // Layout
    private var scale = 0.0
    private var baseScale = 0.0
    var currentScale = 0.0
    private var textColor = 0
    private var defaultTextColor = 0
    private var selectionColor = 0
    private var highlightColor = 0

    var lastDragPoint: Point = Point()

    // Forwards single taps on the plot to onCanvasTapped
    inner class CanvasTapListener(private val view: View) : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onCanvasTapped(event.x, event.y)
            return true
        }
    }

    /**
     * Item string is "type,x,y" optionally followed by width, height, rotation, label, number and
     * showLabel, in that order. A type missing from groupNames adds nothing.
     */
    fun addWrapperForItem(item: String) {
        val utils = LayoutUtils2

        val labelWidth = utils.dpToPx(context3, 80).toDouble() / baseScale
        val labelHeight = utils.dpToPx(context3, 200).toFloat()
        val helpers = TextHelper

        // Parse item definition
        val parts = helpers.split(item, ",")
        val itemType = parts[0]
        val currentGroup = groupNames[itemType] ?: return
        val category = currentGroup["category"]
        val img = currentGroup["image"]
        val label = currentGroup["label"]
        val zIndex = helpers.parseLeadingInt(currentGroup["zIndex"])
        var width = helpers.parseLeadingDouble(currentGroup["width"])
        val baseHeight = helpers.parseLeadingDouble(currentGroup["height"])
        val wrapperX = scale * helpers.parseLeadingDouble(parts[1])
        val wrapperY = helpers.parseLeadingDouble(parts[2]) * scale
        if (parts.size > 3) {
            width = helpers.parseLeadingDouble(parts[3]) * scale
        }
        val height = if (parts.size > 4) helpers.parseLeadingDouble(parts[4]) * scale else baseHeight
        val wrapperRot = if (parts.size > 5) helpers.parseLeadingDouble(parts[5]) else 0.0
        val wrapperLabel = if (parts.size > 6) parts[6] else ""
        val number = if (parts.size > 7) parts[7] else ""
        val showLabel = if (parts.size > 8) helpers.isTruthy(parts[8]) else false

        // Calculate content item size and offset
        val contentHeight = helpers.parseLeadingDouble(currentGroup["contentHeight"])
        // Risers lose 16 from their content height, then the result scales with the item's height.
        // For example contentHeight 66, height 100, baseHeight 50 gives (66 - 16) * 100 / 50 =
        // 100.
        val adjustedContentHeight = (if (itemType == "riser") contentHeight - 16 else contentHeight) * height / baseHeight
        // When the item is taller than its content, the label is moved up by half the gap. For
        // example height 100 and content 60 gives -20. Otherwise the offset is 0.
        val imgOffsetY = if (height > adjustedContentHeight) -(height - adjustedContentHeight) / 2 else 0.0
        val labelHeightValue = 18.0f * scale

        // Create content item
        val wrapper = LinearLayout(context3)
        wrapper.orientation = LinearLayout.VERTICAL
        utils.setRelativeBounds(wrapper, 0, 0, width.roundToInt(), height.roundToInt())

        // Create image
        var imageView : ImageView? = null
        if (img.isNotEmpty()) {
            if (img.contains("user")) {
                // User supplied image
                val fileId = img.replace("user", "")
                val app = App.instance2
                val documentId = app.database.findIdByFields(BandDataStore.TableName.documents, arrayListOf("table", "record"), arrayListOf("user", fileId))
                val originalFileName = app.database.getRecordField(BandDataStore.TableName.users, fileId, "username")
                val format = app.database.getRecordField(BandDataStore.TableName.documents, documentId, "format")
                val userImage = "$originalFileName - $documentId.$format"
                var userImagePath = app.getSetting("fileDownloadDirectory") + File.separator + userImage

                // Fall back to the file name without the document id
                if (!File(userImagePath).exists()) {
                    // The downloaded file may be stored as "name.format" without the document id.
                    // Both names are tried before the image is dropped.
                    userImagePath = userImagePath.replace(" - $documentId.$format", ".$format")
                }
                if (File(userImagePath).exists()) {
                    imageView = ImageView(context3)
                    var bitmap = BitmapFactory.decodeFile(userImagePath)
                    // A file that cannot be decoded still leaves an empty ImageView in the
                    // wrapper.
                    if (bitmap == null) {
                        Log.d("addWrapperForItem", "error decoding photo")
                    } else {
                        // Crop photo
                        var zoomPosition = app.database.getRecordField(BandDataStore.TableName.documents, documentId, "zoomPosition")
                        // An empty zoomPosition means the square crop starts at the top-left with
                        // no zoom.
                        if (zoomPosition == "") {
                            zoomPosition = "0,0,1"
                        }
                        val crop = helpers.split(zoomPosition, ",")
                        // Any other field count leaves the photo uncropped.
                        if (crop.size == 3) {
                            val cropWidth = helpers.parseLeadingDouble(app.database.getRecordField(BandDataStore.TableName.documents, documentId, "width"))
                            val cropHeight = helpers.parseLeadingDouble(app.database.getRecordField(BandDataStore.TableName.documents, documentId, "height"))
                            val zoom = helpers.parseLeadingDouble(crop[2])
                            // zoomPosition holds fractions of the document size. For example width
                            // 1000, height 800 and "0.1,0.2,2" crop a 400 px square at (100,160).
                            // That square is then scaled to 250x250.
                            val cropX = helpers.parseLeadingDouble(crop[0]) * cropWidth
                            val cropY = helpers.parseLeadingDouble(crop[1]) * cropHeight
                            val cropSide = cropWidth.coerceAtMost(cropHeight)
                            val cropX1 = cropX.roundToInt()
                            val cropY1 = cropY.roundToInt()
                            val cropSize = cropSide / zoom
                            bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, cropX1, cropY1, cropSize.roundToInt(), cropSize.roundToInt()), 250.0f.roundToInt(), 250.0f.roundToInt(), false)
                        }

                        // Show photo
                        imageView.setImageBitmap(bitmap)
                    }
                }
            } else {
                // Local image
                val imgFileName = "stage_plot_item_${img}"
                val imgResId = utils.getResourceId(context3, imgFileName, "drawable")
                val bitmap = BitmapFactory.decodeResource(App.instance2.resources, imgResId)
                imageView = ImageView(context3)
                imageView.setImageBitmap(bitmap)
                if (itemType == "riser") {
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                }
            }
            if (imageView != null) {
                utils.setSizeKeepingPosition(imageView, width.roundToInt(), height.roundToInt())
                // Tags 101 and 102 mark the image and label children so they can be found inside
                // the wrapper.
                imageView.tag = 101
                wrapper.addView(imageView)
            }
        }

        // Create label
        if (label.isNotEmpty() || category == "inputs" || category == "outputs" || category == "instruments" || category == "other") {
            val labelView = TextView(context3)
            val labelY = if (imageView != null) imgOffsetY.roundToInt() else height.roundToInt()
            val labelX = ((width - labelHeight) / 2).roundToInt()
            utils.setLinearBounds(labelView, labelX, labelY, labelHeight.roundToInt(), labelHeightValue.roundToInt())
            labelView.setTextColor(textColor)
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
            labelView.gravity = Gravity.CENTER
            labelView.tag = 102
            wrapper.addView(labelView)

        }

        // Create moveable wrapper
        var paddingBottom = if (category == "lists" || width >= labelWidth) 0.0 else (labelWidth - width) / 2
        when (category) {
            "instruments" -> {
                paddingBottom = utils.dpToPx(context3, 12).toDouble() / currentScale
            }

            else -> {
                when (itemType) {
                    "xlrInput", "powerOutlet" -> {
                        paddingBottom = utils.dpToPx(context3, 12).toDouble() / currentScale
                    }
                }
            }
        }
        when (category) {
            "inputs", "outputs", "other", "instruments", "performers" -> {
                // Makes sure the padding leaves room for a label below the image after the image
                // offset is taken into account.
                if (paddingBottom - imgOffsetY < labelHeightValue) {
                    paddingBottom = imgOffsetY + labelHeightValue
                }
            }
        }

        val noRect = utils.makeRect(0, 0, width.roundToInt(), height.roundToInt())
        val translation = PointF(wrapperX.toFloat(), wrapperY.toFloat())
        val moveable = MoveResizeRotate(this, contentView, itemType, noRect, paddingBottom.roundToInt(), wrapper, translation, noRect, wrapperRot)
        // buttonSize is divided by baseScale, so the handles keep their size when the plot is
        // scaled.
        moveable.buttonSize = (moveable.buttonSize / baseScale).roundToInt()
        moveable.iconColor = highlightColor
        moveable.editingBackgroundColor = defaultTextColor
        moveable.selectedBackgroundColor = selectionColor
        moveable.resizable = false
        moveable.rotatable = true
        moveable.delegate = this

        when (category) {
            "inputs", "outputs" -> {
                moveable.configurable = true
                moveable.number = number
                moveable.label = wrapperLabel
                moveable.showLabel = showLabel
                moveable.clipOverflow = false
                updateLabelText(moveable)
            }
            "instruments", "other" -> {
                moveable.configurable = true
                moveable.label = wrapperLabel
                moveable.showLabel = showLabel
                moveable.clipOverflow = false
                updateLabelText(moveable)
                if (moveable.name == "riser") {
                    moveable.resizable = true
                }
            }
            "performers" -> {
                moveable.label = label
                moveable.showLabel = true
                moveable.clipOverflow = false
                updateLabelText(moveable)
            }
            "lists" ->{
                moveable.removable = false
                moveable.rotatable = false
                moveable.configurable = true
            }
        }

        // Items created while adding start in tap-to-edit mode.
        moveable.tapToEdit = this.addingItem
        // The shared items list is passed, so every item sees later additions too.
        moveable.siblings = (items)
        items.add(moveable)

        // Arrange
        var added = false
        // Keeps stacking order by inserting before the first plain item with a higher zIndex.
        // Groups are skipped. Items with equal zIndex stay in the order they were added.
        for (subView in utils.getChildViews(contentView)) {
            if (subView is MoveResizeRotate && subView !is MoveResizeRotateGroup) {
                val checkZIndex = helpers.parseLeadingInt(groupNames[subView.name]?.get("zIndex"))
                if (checkZIndex > zIndex) {
                    contentView.addView(moveable, contentView.indexOfChild(subView))
                    added = true
                    break
                }
            }
        }
        if (!added) {
            contentView.addView(moveable)
        }

    }

    /**
     * True when the selection group is editing, any item is selected, or any tap-to-edit item is
     * editing.
     */
    fun isAnyEditing(): Boolean {
        if (selectionGroup?.editing == true) {
            return true
        }
        for (item in items) {
            if (item.selected) {
                return true
            }
            if (item.tapToEdit && item.editing) {
                return true
            }
        }
        return false
    }

    /**
     * Clears every selection. An editing group is ungrouped before it stops editing, which returns
     * its members to the plot.
     */
    fun deselectAll () {
        for (item in this.items) {
            item.selectedJvm = false
            if (item.tapToEdit) {
                item.editing = false
            }
        }
        val group = this.selectionGroup
        if (group != null && group.editing) {
            group.ungroup()
            group.editing = false
        }
    }

    fun updateContactInfo() {
        val contactInfoLines = ArrayList<String>()

        for (infoField in arrayListOf("contactInfoName", "contactInfoEmail", "contactInfoPhone")) {
            val lineValue = App.instance2.database.getRecordField(BandDataStore.TableName.account, App.instance2.accountId, infoField)
            if (lineValue != "") {
                contactInfoLines.add(lineValue)
            }
        }

        contactInfoText.text = TextHelper.join2(contactInfoLines, "\n")
    }

    fun deselectWrapper(wrapper: MoveResizeRotate) {
        wrapper.selectedJvm = false
    }

    fun updateStagePlot() {

        // The old input images and hotspots are removed from their parents before the lists are
        // rebuilt. Repeated calls therefore don't leave stale views.
        for (imageView in inputImages) {
            LayoutUtils2.removeFromParent(imageView)
        }
        for (inputListHotspot in inputListHotspots) {
            LayoutUtils2.removeFromParent(inputListHotspot)
        }

        val textLeading = 13.0 * scale
        val indent = scale * 6.0
        val itemNames = HashMap<String, DefaultValueMap>()
        for (key in 0..<items.size) {
            val wrapper = items[key]
            val currentGroup = groupNames[wrapper.name]
            if (currentGroup != null) {
                if (currentGroup["category"] == "inputs") {
                    val tempValues = DefaultValueMap()
                    tempValues["number"] = wrapper.number ?: ""
                    // Items without a number sort by their group's sortOrder plus 100.
                    tempValues["sortOrder"] = (wrapper.number ?: "").ifEmpty {
                        (TextHelper.parseLeadingInt(currentGroup["sortOrder"]) + 100).toString()
                    }
                    // A custom label takes precedence over the group name. When a number is set it
                    // is prefixed as "number - name".
                    tempValues["name"] = (wrapper.label ?: "").ifEmpty { currentGroup["name"] }.let {
                        if (wrapper.number != "") "${wrapper.number} - ${it}" else it
                    }
                    tempValues["image"] = currentGroup["image"]

                    // Records which position in items this input came from, so a tap can find its
                    // wrapper.
                    tempValues["wrapperIndex"] = key.toString()
                    // Keys are "0", "1" and so on, matching the insertion order of the temp table.
                    itemNames[itemNames.size.toString()] = tempValues
                }
            }
        }

        App.instance2.database.putTempTable(itemNames)

        // Ids come back ordered by sortOrder. They are used as keys into itemNames.
        val ids = App.instance2.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)

        val inputListItems = ArrayList<String>()
        inputImages.clear()
        inputListHotspots.clear()
        for (id in ids) {
            // Ids with no matching entry are skipped.
            val tempDict = itemNames[id] ?: continue

            val name = tempDict["name"]
            inputListItems.add(name)

            val paint = Paint()
            paint.textSize = inputListText.textSize
            val textWidth = paint.measureText(name, 0, name.length)

            val imageTag = "stage_plot_item_${tempDict["image"]}"

            val imageView = ImageView(context3)
            imageView.setImageResource(LayoutUtils2.getResourceId(context3, imageTag, "drawable"))
            inputImages.add(imageView)

            val hotspot = View(context3)
            // The hotspot covers the leading space, the indent and the measured text width of one
            // input line.
            LayoutUtils2.setRelativeBounds(
                hotspot,
                0,
                0,
                (textLeading + indent + textWidth).roundToInt(),
                inputListText.textSize.roundToInt()
            )
            hotspot.setOnClickListener(this)
            // The click handler reads this tag to map the hotspot back to its index in items.
            hotspot.tag = tempDict["wrapperIndex"]
            inputListHotspots.add(hotspot)

        }
        inputListText.text = TextHelper.join2(inputListItems, "\n")
    }

    fun updateNotes() {
        val noteNames = ArrayList<String>()
        for (noteID in noteIds) {
            val note = App.instance2.database.getRecord(BandDataStore.TableName.notes, noteID) ?: continue
            val noteText = note["text"]
            // Numbering counts only notes that were found, so missing notes leave no gaps.
            val displayText = String.format("%d. %s", noteNames.size + 1, noteText)
            noteNames.add(displayText)
        }
        notesText.text = TextHelper.join2(noteNames, "\n")
    }

    fun exitEditModeIfIdle() {
        // Edit mode is set only when no item is being added and inputs are not locked.
        if (!this.addingItem && !this.inputsLocked) {
            this.setEditMode(true)
        }
    }

    fun shareStagePlotByEmail() {

        // The plot is saved before the permission check, so it is saved even when sharing stops
        // for lack of permission.
        saveStagePlot(true)

        if (!activity2.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, LayoutUtils2.toUnsignedShort(R.id.permissionsWriteFiles))) {
            return
        }

        val content = this.renderToBytes()

        // Email
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.type = "message/rfc822"

        // Subject
        val subject = String.format("%s %s", this.fileName, TextHelper.toLowerCaseLocale(context3.getString(R.string.STAGE_PLOT)))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        // Body
        val body = String.format(context3.getString(R.string.EMAIL_STAGE_PLOT_TAGLINE), App.instance2.bandName, App.instance2.platformName)
        intent.putExtra(Intent.EXTRA_TEXT, body)

        // Attachment
        exportPdf(content)
        // Sharing stops silently if exporting produced no temp file.
        val tempPath = savedTempPath ?: return
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context3, "${App.instance2.packageName}.provider", File(tempPath))
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        // Send
        val chooser = Intent.createChooser(intent, null)
        startActivity(chooser)
    }
}
