package app.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import app.base.ImportPickerFragment
import app.util.TextHelper
import app.util.utils

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.google.android.cloudprint.PrintDialog
import kotlin.math.roundToInt

class StagePlotFragment : ImportPickerFragment(), MoveResizeRotate.Delegate, ElementEditFragment.StagePlotListener, View.OnClickListener, TouchRelativeLayout.TouchListener {

    private var canvasHeightInternal = 0
    private var canvasHeight = 0
    private var scale = 0.0
    private var maxScale = 0.0
    private var baseScale = 0.0
    private var currentScale = 0.0
    private var addingItem = false
    private var dirty = false

    private lateinit var highlightView: View

    private var actionModeInternal = 0
    private var textColorInternal = 0
    private var defaultTextColorInternal = 0
    private var gridColorInternal = 0
    private var gridSizeInternal = 0
    private var fileName = ""
    private var itemKeys = ArrayList<String>()
    private var dragOffset = Point()
    private lateinit var items: ArrayList<MoveResizeRotate>
    private var initialPoint: Point? = null

    lateinit var editToolbarBorder: LinearLayout

    /**
     * Routes single taps on the canvas to onCanvasTapped with view-relative coordinates. Returning
     * true marks the tap as consumed.
     */
    inner class AddItemTapListener(private val view: View) : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            this@StagePlotFragment.onCanvasTapped(x, y)
            return true
        }
    }

    /**
     * Rebuilds itemKeys from scratch in the same order as items, so an index into one list matches
     * the other. An empty items list leaves itemKeys empty.
     */
    fun refreshItemLabels() {
        itemKeys.clear()
        for (item in items) {
            itemKeys.add(getItemKey(item))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootLayout = view.findViewById(R.id.view)
        canvasView = view.findViewById(R.id.contentView)
        canvasLayout2 = view.findViewById(R.id.layoutGrid)
        stageView = view.findViewById(R.id.startHint)
        stagePlotTitleView = view.findViewById(R.id.startHintText)
        bottomBar = view.findViewById(R.id.edit_toolbar)
        editToolbarBorder = view.findViewById(R.id.edit_toolbar_border)
        revertButton = view.findViewById<View>(R.id.revert_button) as ImageButton
        saveButton = view.findViewById<View>(R.id.save_button) as ImageButton
        emailButton = view.findViewById<View>(R.id.email_button) as ImageButton
        printButton = view.findViewById<View>(R.id.print_button) as ImageButton
        exportButton = view.findViewById<View>(R.id.export_button) as ImageButton
        nameView = view.findViewById(R.id.title_heading)
        inputListHeading = view.findViewById(R.id.input_list_heading)
        outputListHeading = view.findViewById(R.id.output_list_heading)
        otherListHeading = view.findViewById(R.id.other_list_heading)
        statusLabel = view.findViewById(R.id.notes_heading)
        songNotesLabel = view.findViewById(R.id.contact_heading)
        inputListText = view.findViewById(R.id.input_list_text)
        outputListText = view.findViewById(R.id.output_list_text)
        otherListText = view.findViewById(R.id.other_list_text)
        infoText = view.findViewById<View>(R.id.notes_text) as ALTextView
        summaryText = view.findViewById<View>(R.id.contact_text) as ALTextView

        rootLayout.setBackgroundColor(App.Instance.instance2.maxZoom)
        bottomBar.setBackgroundColor(App.Instance.instance2.rowCount)

        editToolbarBorder.setBackgroundColor(App.Instance.instance2.pageIndex)
        revertButton.setColorFilter(App.Instance.instance2.span)
        saveButton.setColorFilter(App.Instance.instance2.span)
        emailButton.setColorFilter(App.Instance.instance2.span)
        printButton.setColorFilter(App.Instance.instance2.span)
        exportButton.setColorFilter(App.Instance.instance2.span)

        revertButton.setOnClickListener(this)
        saveButton.setOnClickListener(this)
        emailButton.setOnClickListener(this)
        printButton.setOnClickListener(this)
        exportButton.setOnClickListener(this)
        canvasView.setListener(this)
        val addItemTap = GestureDetector(context3, AddItemTapListener(canvasView))
        val scrollListener = ScrollListener(canvasView)
        val selectOrScrollPan = GestureDetector(context3, scrollListener)
        val zoomPinch = ScaleGestureDetector(context3, PinchListener())
        val that = this
        // One touch listener feeds the tap, scroll/pan and pinch detectors, so all three see every
        // event on the canvas.
        canvasView.setOnTouchListener(View.OnTouchListener { view, event -> onCanvasTouch(that, addItemTap, selectOrScrollPan, zoomPinch, scrollListener, view, event) })
        // page size in points (72 per inch): A4 when documentSize is "2", otherwise US letter
        val factor = if (App.Instance.instance2.getSetting("documentSize") == "2") 11.69 else 11.0
        // This holds the long side of the page: 72 * 11 = 792 for letter, 72 * 11.69 = 841.68,
        // rounded to 842, for A4.
        canvasHeightInternal = (72 * factor).roundToInt()
        val factor2 = if (App.Instance.instance2.getSetting("documentSize") == "2") 8.27 else 8.5
        // This holds the short side: 72 * 8.5 = 612 for letter, 72 * 8.27 = 595.44, rounded to
        // 595, for A4.
        canvasHeight = (72 * factor2).roundToInt()
        // The zoom ceiling is 3 dp in pixels, so it grows with screen density.
        maxScale = utils.doubleDpToPxExact(context3, 3.0)
        // A zero baseScale and currentScale mean no fit has been computed yet. The first
        // fitPageToScreen call raises currentScale to the fitted value.
        baseScale = 0.0
        currentScale = 0.0
        // Text sizes are laid out against a 1024-unit long side. For letter this is 792 / 1024 ≈
        // 0.773, so the 32-unit title becomes about 24.8 px.
        scale = canvasHeightInternal / 1024.0
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 32.0f)
        inputListHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        outputListHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        otherListHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        songNotesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        inputListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        outputListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        otherListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        summaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        // The spacing multiplier also scales with the page, e.g. 0.773 * 1.42 ≈ 1.10 for letter.
        inputListText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        outputListText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        otherListText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        infoText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        summaryText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        inputListHeading.text = context3.getString(R.string.INPUT_LIST)
        outputListHeading.text = context3.getString(R.string.OUTPUT_LIST)
        otherListHeading.text = context3.getString(R.string.OTHER_LIST)
        statusLabel.text = context3.getString(R.string.NOTES)
        songNotesLabel.text = context3.getString(R.string.CONTACT_INFO)
        saveButton.setContentDescription(context3.getString(R.string.BUTTON_SAVE))
        emailButton.setContentDescription(context3.getString(R.string.BUTTON_EMAIL))
        printButton.setContentDescription(context3.getString(R.string.BUTTON_PRINT))
        exportButton.setContentDescription(context3.getString(R.string.BUTTON_SAVE))
        // As a color int, -1 is opaque white. It is used below as the canvas background.
        actionModeInternal = -1
        textColorInternal = Color.BLACK
        // 127.5 rounds to 128, about half alpha. 229.5 rounds to 230.
        defaultTextColorInternal = Color.argb(127.5f.roundToInt(), 229.5f.roundToInt(), 229.5f.roundToInt(), 229.5f.roundToInt())
        gridColorInternal = Color.argb(127.5f.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt())
        gridSizeInternal = Color.argb(255.0.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A new drawable is made from the shared constant state, so changes to this
            // background's state do not carry over to the App-wide drawable.
            rootLayout.background = App.Instance.instance2.backgroundDrawable?.constantState?.newDrawable()
        }
        canvasView.setBackgroundColor(actionModeInternal)
        nameView.setTextColor(textColorInternal)
        inputListHeading.setTextColor(textColorInternal)
        outputListHeading.setTextColor(textColorInternal)
        otherListHeading.setTextColor(textColorInternal)
        statusLabel.setTextColor(textColorInternal)
        songNotesLabel.setTextColor(textColorInternal)
        inputListText.setTextColor(textColorInternal)
        outputListText.setTextColor(textColorInternal)
        otherListText.setTextColor(textColorInternal)
        infoText.setTextColor(textColorInternal)
        summaryText.setTextColor(textColorInternal)
    }

    val isReady: Boolean
        get() = addingItem

    fun printDocument() {
        // The plot is saved before printing, so the printed output comes from the saved state even
        // when permission is missing and nothing is printed.
        saveStagePlot(true)
        // When permission is not yet granted, this call returns false and printing stops. The user
        // has to start printing again after granting it.
        if (activity2.hasPermissionOrRequest("android.permission.WRITE_EXTERNAL_STORAGE", utils.toUnsignedShort(R.id.permissionsWriteFiles))) {
            var v: String
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Before KitKat, printing relies on the Cloud Print app. When it is missing, the
                // user is sent to its store page instead.
                var googleCloudInstalled = false
                try {
                    App.Instance.instance2.packageManager.getPackageInfo("com.google.android.apps.cloudprint", 0)
                    googleCloudInstalled = true
                } catch (e: PackageManager.NameNotFoundException) {
                }

                if (!googleCloudInstalled) {
                    val uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return
                }
            }
            // The document is rendered once. Every branch below prints these same bytes.
            val printData = renderToBytes()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // The legacy paths need a file on disk, so the PDF is written first and then
                // shared through savedTempPath.
                exportPdf(printData)
                val uri = Uri.parse("file://" + savedTempPath)
                val intent = Intent(Intent.ACTION_SEND)
                intent.setPackage("com.google.android.apps.cloudprint")
                intent.type = "application/pdf"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                startActivity(intent)
            } else if (TextHelper.isTruthy(App.Instance.instance2.getSetting("useOldPrintSystem"))) {
                exportPdf(printData)
                val uri = Uri.parse("file://" + savedTempPath)
                val intent = Intent(context3, PrintDialog::class.java)
                intent.setDataAndType(uri, "application/pdf")
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                startActivity(intent)
            } else {
                val printManager = activity2.getSystemService(Context.PRINT_SERVICE) as PrintManager
                v = String.format("%s %s", fileName, TextHelper.toLowerCaseLocale(context3.getString(R.string.STAGE_PLOT)))
                // The job name is the file name plus the localized, lower-cased "stage plot".
                // Landscape media matches the page being wider than tall.
                printManager.print(v, BytesPrintAdapter(printData, v), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE).build())
            }
        }
    }

    fun fitPageToScreen() {
        val screenWidth = rootLayout.getWidth().toFloat()
        val screenHeight = (rootLayout.getHeight() - bottomBar.getHeight()).toFloat() - editToolbarBorder.getHeight()
        val screenRatio = screenWidth / screenHeight
        // For letter this is 792 / 612 ≈ 1.294.
        val canvasRatio = canvasHeightInternal.toFloat() / canvasHeight
        // when the page is larger than the available space, enlarge the window so the page still fits
        if (canvasHeightInternal > screenWidth || canvasHeight > screenHeight) {
            (rootLayout.parent as ViewGroup).setClipChildren(false)
            rootLayout.setClipChildren(false)
            canvasView.setClipChildren(false)
            var diff1 = 0.0f
            var diff2 = 0.0f
            if (canvasHeightInternal > screenWidth) {
                diff1 = canvasHeightInternal - screenWidth
            }
            if (canvasHeight > screenHeight) {
                diff2 = canvasHeight - screenHeight
            }
            val screenRect = utils.getScreenRect(activity2)
            // The window grows by the overflow in each direction. The same size goes to the parent
            // view and the window so they stay in step.
            utils.setSizeKeepingPosition(rootLayout.parent as View, (screenRect.width() + diff1).roundToInt(), (screenRect.height() + diff2).roundToInt())
            activity2.getWindow().setLayout((screenRect.width() + diff1).roundToInt(), (screenRect.height() + diff2).roundToInt())
            // The toolbar and its border stay pinned at the original visible height, not at the
            // bottom of the enlarged window.
            utils.setRelativeBounds(editToolbarBorder, 0, screenHeight.roundToInt(), screenWidth.roundToInt(), editToolbarBorder.height)
            utils.setRelativeBounds(bottomBar, 0, screenHeight.roundToInt() + editToolbarBorder.height, screenWidth.roundToInt(), bottomBar.height)
            val params = App.Instance.instance2.utilityToolbar.layoutParams as Toolbar.LayoutParams
            // The utility toolbar is pulled back by the horizontal overflow so it stays on screen.
            params.rightMargin = diff1.roundToInt()
            App.Instance.instance2.utilityToolbar.layoutParams = params
        }
        val contentHeight: Float
        val contentWidth: Float
        // This fits the page inside the available area. For a 1000 x 600 area the screen ratio is
        // 1.667, which exceeds 1.294. Height then limits the fit: the width is 1.294 * 600 ≈ 776,
        // and baseScale is 776 / 792 ≈ 0.98.
        if (canvasRatio > screenRatio) {
            contentHeight = screenWidth / canvasRatio
            contentWidth = screenWidth
        } else {
            contentWidth = canvasRatio * screenHeight
            contentHeight = screenHeight
        }
        baseScale = contentWidth.toDouble() / canvasHeightInternal.toDouble()
        // Zoom is never allowed below the fitted scale. Snapping back to it also clears any pan
        // offset.
        if (currentScale <= baseScale) {
            currentScale = baseScale
            dragOffset = Point(0, 0)
        }
        // This check runs after the lower clamp, so when baseScale is above maxScale, maxScale
        // wins.
        if (currentScale > maxScale) {
            currentScale = maxScale
        }
        applyZoom()
        val newRect = utils.makeRect(((screenWidth - contentWidth) / 2.0f).roundToInt(), ((screenHeight - contentHeight) / 2.0f).roundToInt(), canvasHeightInternal, canvasHeight)
        // The page is re-centered only at the fitted scale, so a zoomed or panned view keeps its
        // position.
        if (currentScale == baseScale) {
            utils.setViewRect(canvasView, newRect)
        }
    }

    override fun onChanged(wrapper: MoveResizeRotate) {
        // Labels and the plot are updated before the lists are rebuilt and the sections laid out,
        // since the layout measures the rebuilt text.
        updateLabelText(wrapper)
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
        dirty = true
        updateUndoRedoButtons()
    }
}
