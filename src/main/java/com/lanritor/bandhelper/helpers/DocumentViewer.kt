/*
 * Displays one document at a time. loadDocument calls closeDocument, reads the song or document
 * record and builds one of three displays: one or two text views, a scrolling column of page
 * bitmaps under an annotation canvas, or a video view. pageTops turns the shown content into page
 * positions, and scrollToPage, turnPage, onScrollChanged and syncScrollViews all index into that
 * list through pageIndex. Auto-scroll and the delayed first-page scroll run on the app's timer
 * handler, and closeDocument cancels them. Full screen moves the viewer into the activity's
 * content view and later puts it back where it was.
 */
package com.lanritor.bandhelper.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.os.ParcelFileDescriptor
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import app.base.ImportPickerFragment
import app.screens.DocumentFragment
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.TextHelper
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.AutomationButton
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.ALFlingableTextView
import com.lanritor.bandhelper.subclasses.ALScrollView
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Shows one document: a song's lyrics and chords or a text file as text, a PDF (pages drawn by
 * the framework's PdfRenderer) or an image as pages with annotations, or a video. It keeps the
 * page and marker positions, scrolls by page and automatically, and can fill the screen.
 */
open class DocumentViewer(var fragment: ImportPickerFragment, mainViewer: DocumentViewer?) : RelativeLayout(fragment.context) {

  /** Told by the viewer when a document has been loaded. */
  interface ViewerCallback {
    fun onFinished()
  }

  var documentButton: DocumentButton? = null
  var automationButton: AutomationButton? = null
  var transposeToolbar: TransposeToolbar? = null
  var documentId: String? = null
  var name = ""
  var documentIsLyrics = false
  /**
   * Pages per row, or text columns, as 1 or 2. Only a document record sets it, coerced into that
   * range, so the lyrics keep the value of the last document loaded.
   */
  var presentation = 1
  /**
   * Index into pageTops() of the page at the top. closeDocument resets it to 0.
   */
  var pageIndex = 0
  /**
   * Each entry is a character offset, then "|", then the marker span's text, such as "120|Chorus".
   * TextHelper.parseLeadingInt reads the offset back.
   */
  var markers = ArrayList<String>()
  /**
   * The plain text that setFormatting formats again. It is null while no text is shown.
   */
  var textText: String? = null
  var textFormatting = ArrayList<ChordFormat>()
  var textView: ALFlingableTextView? = null
  /**
   * A second column, created only when presentation is 2. syncScrollViews keeps it one page ahead
   * of textView.
   */
  var textView2: ALFlingableTextView? = null
  var fullScreen = false
  var autoScrollAvailable = false
  /**
   * True while the auto-scroll runnable is posted. onScrollChanged records no automation events
   * while it is set.
   */
  var autoScrollDocumentsRunning = false
  var chordsShown = true
  /**
   * The song record whose lyrics, chords and duration are read. showChords reloads the lyrics with
   * it.
   */
  private var song: String? = null
  private val pageScrollView = ALScrollView(context)
  private val pagesView = LinearLayout(context)
  /**
   * The annotation layer. It sits in the same frame as the pages and at the same size, so it
   * scrolls with them.
   */
  private val canvas = ALCanvas(fragment)
  private val toolsButton = ImageButton(context)
  private var videoView: VideoView? = null
  /**
   * Known only once the video is prepared. Until then, setAudioVolume only stores audioVolume, and
   * the prepared listener applies it.
   */
  private var mediaPlayer: MediaPlayer? = null
  private var audioVolume = 1f
  /**
   * The posted runnables are kept so that removeCallbacks can cancel them.
   */
  private var autoScroll: Runnable? = null
  private var scheduledScroll: Runnable? = null
  /**
   * The parent and layout params the viewer had before full screen. reapplyDisplayState restores
   * them.
   */
  private var normalParent: ViewGroup? = null
  private var normalParams: ViewGroup.LayoutParams? = null
  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
      // The tap toggles the tools button only for a document that is not lyrics. It returns false,
      // so the tap is not treated as consumed.
      if (!documentIsLyrics && documentId != null) toolsButton.visibility = if (toolsButton.visibility == View.VISIBLE) View.GONE else View.VISIBLE
      return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
      toggleFullScreen()
      return true
    }
  })

  /**
   * Nests the pages column and the canvas in one frame inside the scroll view, and puts a 44 dp
   * tools button at the top right.
   */
  init {
    // A page that adds the viewer without bounds (the document page) has it fill the page.
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    setBackgroundColor(App.instance.maxZoom)
    pagesView.orientation = LinearLayout.VERTICAL
    val content = FrameLayout(context)
    content.addView(pagesView)
    content.addView(canvas, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    pageScrollView.addView(content)
    (this as? OnScrollChangeListener)?.let { pageScrollView.setOnScrollChangeListener(it) }
    toolsButton.setImageResource(R.drawable.file_multiselection_ic_marker)
    toolsButton.setBackgroundColor(Color.TRANSPARENT)
    toolsButton.visibility = View.GONE
    toolsButton.setOnClickListener { showToolsMenu() }
    val size = ViewUtils.dpToPx(context, 44)
    val toolsParams = LayoutParams(size, size)
    toolsParams.addRule(ALIGN_PARENT_RIGHT)
    addView(toolsButton, toolsParams)
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // The detector sees every touch before normal dispatch, so taps and double taps count even
    // over the text, the pages or the canvas.
    gestures.onTouchEvent(event)
    return super.dispatchTouchEvent(event)
  }

  /** The scroll view of the shown document: the text, or the pages. */
  val scrollView: ScrollView?
    get() = textView ?: if (pageScrollView.parent != null) pageScrollView else null

  /** Shows the document with that id ("0" or "" for the song's lyrics and chords). */
  fun loadDocument(docId: String, song: String?) {
    // Runs first, so the annotations of the previous document are saved under its own id before
    // documentId changes.
    closeDocument()
    documentId = docId
    this.song = song
    val database = App.instance.database
    documentIsLyrics = docId == "0" || docId == ""
    if (documentIsLyrics) {
      name = database.getRecordField(TableName.songs, song, "name")
      val lyrics = database.getRecordField(TableName.songs, song, "lyrics")
      val chords = database.getRecordField(TableName.songs, song, "chords")
      val lyricsText = App.instance.stripHtml(lyrics)
      val formatting = App.instance.parseHtmlSpans(lyrics)
      var text = lyricsText
      if (chords != "" && chordsShown) {
        if (text != "") text += "\n\n"
        // Chord spans are shifted past the lyrics. For example, lyrics "ab" plus "\n\n" give an
        // offset of 4, so a chord span at 0..3 becomes 4..7.
        val offset = text.length
        for (format in App.instance.parseHtmlSpans(chords)) {
          format.start += offset
          format.end += offset
          formatting.add(format)
        }
        text += App.instance.stripHtml(chords)
      }
      showText(text, formatting)
    } else {
      // Uses the table of this viewer's button, or else the document fragment's button, or else
      // the documents table. closeDocument saves to the same table.
      val table = (documentButton ?: (fragment as? DocumentFragment)?.documentButton)?.table ?: TableName.documents
      name = database.getRecordField(table, docId, "name")
      val format = database.getRecordField(table, docId, "format")
      // A stored 3 becomes 2, so at most two pages or columns are shown side by side.
      presentation = TextHelper.parseLeadingInt(database.getRecordField(table, docId, "presentation")).coerceIn(1, 2)
      val directory = App.instance.getSetting("fileDownloadDirectory") + File.separator
      var file = File("$directory$name - $docId.$format")
      // The name with the id suffix is tried first, then the plain name.
      if (!file.exists()) file = File("$directory$name.$format")
      when (format) {
        "txt" -> showText(if (file.exists()) file.readText() else "", ArrayList())
        "mov", "mp4", "m4v", "3gp" -> showVideo(file)
        else -> showPages(file, format)
      }
      // Annotations are read for every format that is not lyrics, once the display has been built.
      canvas.loadItems(database.getRecordField(table, docId, "annotations"))
    }
    // Runs after showVideo, because availability depends on videoView.
    updateAutoScrollAvailable()
    (fragment as? ViewerCallback)?.onFinished()
    documentButton?.onDocumentViewerChanged(this)
    // The button gets a copy, so markers.clear() here does not empty the button's list.
    markerButton()?.updateMarkers(ArrayList(markers))
  }

  /**
   * Only the main screen and the set list have a marker button. On any other fragment this is
   * null.
   */
  private fun markerButton() = (fragment as? MainScreen)?.markerButton ?: (fragment as? SetListFragment)?.setListView?.markerButton

  private fun showText(text: String, formatting: ArrayList<ChordFormat>) {
    textText = text
    textFormatting = formatting
    // The views must exist before setFormatting, which writes into them.
    textView = newTextView()
    if (presentation == 2) textView2 = newTextView()
    setFormatting(formatting)
    val spanned = textView?.getText() as? Spanned
    markers.clear()
    if (spanned != null) {
      // Markers are the String spans in the formatted text, sorted by where they start.
      for (marker in spanned.getSpans(0, spanned.length, String::class.java).sortedBy { spanned.getSpanStart(it) }) {
        markers.add(spanned.getSpanStart(marker).toString() + "|" + marker)
      }
    }
    transposeToolbar?.lyricsView = textView?.textView
    transposeToolbar?.lyricsView2 = textView2?.textView
    transposeToolbar?.refreshState(true)
    layoutContent()
  }

  private fun newTextView(): ALFlingableTextView {
    val view = ALFlingableTextView(context)
    view.typeface = App.instance.getLyricsTypeface()
    view.setTextColor(App.instance.defaultTextColor)
    (this as? OnScrollChangeListener)?.let { view.setOnScrollChangeListener(it) }
    // Index 0 keeps the text below the tools button.
    addView(view, 0)
    return view
  }

  /** Applies the formatting, then the chord colour and bracketed chord settings, to the text of the text views. */
  fun setFormatting(formatting: ArrayList<ChordFormat>) {
    val text = App.instance.formatChords(App.instance.formatText(formatting, textText ?: ""), false, false)
    textView?.textView?.setText(text, TextView.BufferType.SPANNABLE)
    textView2?.textView?.setText(text, TextView.BufferType.SPANNABLE)
  }

  private fun showPages(file: File, format: String) {
    addView(pageScrollView, 0)
    // Before layout the width is 0, so the screen width is used instead. For example, 1080 px with
    // presentation 2 gives 540 px per page.
    val pageWidth = (if (width > 0) width else resources.displayMetrics.widthPixels) / presentation
    val bitmaps = ArrayList<Bitmap>()
    try {
      if (format == "pdf") {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(descriptor)
        for (index in 0 until renderer.pageCount) {
          val page = renderer.openPage(index)
          // Keeps the page's aspect ratio. A 612×792 page at 540 px wide gives 540*792/612 = 698
          // px, by integer division.
          val bitmap = Bitmap.createBitmap(pageWidth, pageWidth * page.height / page.width, Bitmap.Config.ARGB_8888)
          // White is painted first, so transparent areas of the PDF show as paper.
          bitmap.eraseColor(Color.WHITE)
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          page.close()
          bitmaps.add(bitmap)
        }
        renderer.close()
        descriptor.close()
      } else if (file.exists()) {
        // decodeFile returns null for a file it cannot decode, and then no page is added.
        BitmapFactory.decodeFile(file.path)?.let { bitmaps.add(it) }
      }
    } catch (e: IOException) {
      // Pages rendered before the failure stay in bitmaps and are still shown.
      Log.e("DocumentViewer", "cannot open " + file.path, e)
    }
    for ((index, bitmap) in bitmaps.withIndex()) {
      // A new row starts at every multiple of presentation. With 2 per row, pages 0,1,2 give the
      // rows [0,1] and [2].
      if (index % presentation == 0) {
        val row = LinearLayout(context)
        pagesView.addView(row)
      }
      val image = ImageView(context)
      image.setImageBitmap(bitmap)
      image.adjustViewBounds = true
      (pagesView.getChildAt(pagesView.childCount - 1) as LinearLayout).addView(image, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    // Coerced to at least 1, even when no page could be read.
    canvas.pageCount = bitmaps.size.coerceAtLeast(1)
    canvas.presentation = presentation
    // Pages carry no markers, so pageTops uses the rows instead.
    markers.clear()
    layoutContent()
  }

  private fun showVideo(file: File) {
    val video = VideoView(context)
    video.setVideoPath(file.path)
    // The player is kept for later volume changes, and the current audioVolume is applied as soon
    // as it is prepared.
    video.setOnPreparedListener { player ->
      mediaPlayer = player
      player.setVolume(audioVolume, audioVolume)
    }
    addView(video, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    videoView = video
    video.start()
  }

  /** Puts the text views side by side, one column per page shown. */
  private fun layoutContent() {
    // For example, width 1000 with presentation 2 puts textView at 0..500 and textView2 at
    // 500..1000. Before layout the width is 0, and onSizeChanged runs this again.
    val columnWidth = width / presentation
    ViewUtils.setRelativeBounds(textView, 0, 0, columnWidth, height)
    ViewUtils.setRelativeBounds(textView2, columnWidth, 0, columnWidth, height)
    if (pageScrollView.parent != null) ViewUtils.setRelativeBounds(pageScrollView, 0, 0, width, height)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Posted, so the bounds change after the current layout pass.
    post { layoutContent() }
  }

  /** Stops auto-scroll and video, saves changed annotations and removes the document. */
  fun closeDocument() {
    stopAutoScroll()
    cancelScheduledScroll()
    val docId = documentId
    // Saves only edited annotations of a real document. It must run before documentId is cleared.
    if (canvas.changed && docId != null && !documentIsLyrics) {
      App.instance.database.writeField((documentButton ?: (fragment as? DocumentFragment)?.documentButton)?.table ?: TableName.documents, docId, "annotations", canvas.serializeItems())
    }
    canvas.clearItems()
    canvas.changed = false
    toolsButton.visibility = View.GONE
    // Playback is stopped before the view is removed and its references dropped.
    videoView?.stopPlayback()
    ViewUtils.removeFromParent(videoView)
    ViewUtils.removeFromParent(textView)
    ViewUtils.removeFromParent(textView2)
    ViewUtils.removeFromParent(pageScrollView)
    pagesView.removeAllViews()
    videoView = null
    mediaPlayer = null
    textView = null
    textView2 = null
    textText = null
    markers.clear()
    pageIndex = 0
    documentId = null
  }

  /** The page tops, in the scroll view's coordinates: the marker lines, or the rows of pages. */
  private fun pageTops(): List<Int> {
    val text = textView
    if (text != null) {
      // Before the text is laid out there is only one page, at 0.
      val layout = text.textView.layout ?: return listOf(0)
      // With no markers there is one page per screen height. For example, contentHeight 2500 and
      // height 1000 give [0, 1000, 2000].
      if (markers.isEmpty()) return (0..text.contentHeight / text.height.coerceAtLeast(1)).map { it * text.height }
      // The top of the line that holds each marker's offset.
      return markers.map { layout.getLineTop(layout.getLineForOffset(TextHelper.parseLeadingInt(it))) }
    }
    val tops = ArrayList<Int>()
    // Each row's top is repeated once per column, so indices count pages. Two per row with row
    // tops 0 and 700 give [0, 0, 700, 700].
    for (row in 0 until pagesView.childCount) for (column in 0 until presentation) tops.add(pagesView.getChildAt(row).top)
    return tops
  }

  /**
   * Scrolls to a page, or by a number of pages when relative; immediate skips the animation and
   * record makes a recording automation keep the step.
   */
  fun scrollToPage(page: Int, relative: Boolean = false, immediate: Boolean = false, record: Boolean = false) {
    val tops = pageTops()
    // Clamped to the existing pages. With 3 tops, a relative +5 from page 1 gives 2.
    val target = (if (relative) pageIndex + page else page).coerceIn(0, (tops.size - 1).coerceAtLeast(0))
    // A step is recorded only when the caller asks for it and an automation is recording.
    if (record && automationButton?.automationIsRecording == true) {
      automationButton?.recordEvent("scrollDocumentToPage", target.toString())
    }
    pageIndex = target
    val y = tops.getOrNull(target) ?: 0
    if (immediate) scrollView?.scrollTo(0, y) else scrollView?.smoothScrollTo(0, y)
    syncScrollViews(textView)
    // The first column highlights the current marker, and the second column highlights the next
    // one.
    applyMarkerColor(textView, pageIndex)
    applyMarkerColor(textView2, pageIndex + 1)
  }

  /** Turns this many pages; false when the document has no page that way. */
  fun turnPage(step: Int): Boolean {
    // The check comes first, so the caller learns of a missing page without any scroll or
    // recording happening.
    if (pageIndex + step !in pageTops().indices) return false
    scrollToPage(step, true, false, true)
    return true
  }

  /** Scrolls by this many screens (a fraction scrolls part of one); false when the document is already at that end. */
  fun scrollScreens(screens: Double): Boolean {
    val view = scrollView ?: return false
    // Zero counts as upward. A view that cannot move that way returns false.
    if (!view.canScrollVertically(if (screens > 0) 1 else -1)) return false
    // For example, 0.5 screens at a height of 800 px scrolls 400 px.
    view.smoothScrollBy(0, (view.height * screens).roundToInt())
    return true
  }

  /** Shows the lyrics with or without the song's chords field below them. */
  fun showChords(show: Boolean) {
    chordsShown = show
    // Reloading rebuilds the text with or without the chords field.
    if (documentIsLyrics) loadDocument(documentId ?: "0", song)
  }

  fun selectFirstPage() {
    // Runs 100 ms later on the timer handler. The reference is kept so cancelScheduledScroll can
    // remove it.
    scheduledScroll = Runnable { scrollToPage(0, false, true, false) }
    App.instance.timerHandler.postDelayed(scheduledScroll!!, 100)
  }

  fun cancelScheduledScroll() {
    scheduledScroll?.let { App.instance.timerHandler.removeCallbacks(it) }
    scheduledScroll = null
  }

  fun setDocumentScrollY(y: Double) {
    scrollView?.smoothScrollTo(0, y.roundToInt())
  }

  /** Keeps the second text view one page after the first. */
  fun syncScrollViews(view: ALFlingableTextView?) {
    val second = textView2 ?: return
    if (view == null) return
    val tops = pageTops()
    // Without markers the second column shows the next screen: scrollY 300 at height 1000 gives
    // 1300. With markers it shows the next marker's line, or the end of the text when there is
    // none.
    second.scrollTo(0, if (markers.isEmpty()) view.scrollY + view.height else tops.getOrNull(pageIndex + 1) ?: second.contentHeight)
  }

  /** Highlights the marker of the given page in the view; the other markers lose it. */
  fun applyMarkerColor(view: ALFlingableTextView?, index: Int) {
    val text = SpannableString(view?.getText() ?: return)
    for (span in text.getSpans(0, text.length, BackgroundColorSpan::class.java)) text.removeSpan(span)
    // When there is no marker at this index, the method returns before setText, so the view keeps
    // its old highlight.
    val start = TextHelper.parseLeadingInt(markers.getOrNull(index) ?: return)
    // Only the single character at the marker's offset is highlighted.
    if (start < text.length) text.setSpan(BackgroundColorSpan(App.instance.presetCount), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    view.setText(text)
  }

  /** Highlights one line of the lyrics. */
  fun highlightLine(line: Int) {
    val view = textView ?: return
    val text = SpannableString(view.getText() ?: return)
    for (span in text.getSpans(0, text.length, BackgroundColorSpan::class.java)) text.removeSpan(span)
    val start = TextHelper.getLineStartOffset(view.textView, line)
    // The highlight ends where the next line starts. On the last line, where that offset is not
    // past start, it runs to the end of the text.
    val end = TextHelper.getLineStartOffset(view.textView, line + 1).let { if (it <= start) text.length else it }
    if (start in 0 until end) text.setSpan(BackgroundColorSpan(App.instance.presetCount), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    view.setText(text)
  }

  /** Keeps the page index, the second text view and a recording automation up to date. */
  fun onScrollChanged(scrollView: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    // The second column follows the first through syncScrollViews and does not change the page
    // itself.
    if (scrollView === textView2) return
    // The last page whose top is at most scrollY + 1, allowing 1 px for rounding. With tops [0,
    // 1000, 2000], scrollY 999 gives page 1.
    val page = pageTops().indexOfLast { it <= scrollY + 1 }.coerceAtLeast(0)
    if (page != pageIndex) {
      pageIndex = page
      // The marker index is kept within the list, and 0 is used when there are no markers.
      markerButton()?.scrollToMarker(page.coerceAtMost((markers.size - 1).coerceAtLeast(0)))
    }
    if (presentation == 2) syncScrollViews(textView)
    if (automationButton?.automationIsRecording == true && !autoScrollDocumentsRunning && scrollView.width > 0) {
      // Recorded as a fraction of the width. For example, scrollY 540 at width 1080 is stored as
      // "0.5".
      automationButton?.recordEvent("scrollDocument", (scrollY.toDouble() / scrollView.width).toString())
    }
  }

  /** Whether the viewer shows at least half of its height on screen. */
  fun isVisibleEnough(): Boolean {
    val rect = Rect()
    // For example, 500 px visible of a 1000 px tall viewer counts as enough.
    return isShown && height > 0 && getGlobalVisibleRect(rect) && rect.height() * 2 >= height
  }

  /** Auto-scroll needs more content than fits and a song with a duration to spread it over. */
  private fun updateAutoScrollAvailable() {
    val duration = TextHelper.parseLeadingInt(App.instance.database.getRecordField(TableName.songs, song, "duration"))
    // Only the song's duration and the absence of a video are checked.
    autoScrollAvailable = duration > 0 && videoView == null
  }

  /** Starts auto-scroll from the top, or stops it when running. */
  fun resetPosition() {
    if (autoScrollDocumentsRunning) {
      stopAutoScroll()
    } else if (autoScrollAvailable) {
      val view = scrollView ?: return
      // Auto-scroll always starts from the top.
      view.scrollTo(0, 0)
      val duration = TextHelper.parseLeadingInt(App.instance.database.getRecordField(TableName.songs, song, "duration"))
      val interval = 50L
      autoScrollDocumentsRunning = true
      val step = object : Runnable {
        var position = 0.0
        override fun run() {
          // The range is recomputed on every tick, so the scroll follows changes in the content's
          // height.
          val range = (view.getChildAt(0)?.height ?: 0) - view.height
          // Each 50 ms tick moves range*50/(duration*1000) px. For a range of 3000 px and 180 s,
          // that is about 0.83 px per tick, reaching the end after 180 s.
          position += range.toDouble() * interval / (duration * 1000.0)
          view.scrollTo(0, position.roundToInt())
          // Stops at the end of the content. A range of 0 or less stops on the first tick.
          if (position >= range) stopAutoScroll() else App.instance.timerHandler.postDelayed(this, interval)
        }
      }
      autoScroll = step
      App.instance.timerHandler.postDelayed(step, interval)
    }
    documentButton?.onDocumentViewerChanged(this)
  }

  private fun stopAutoScroll() {
    autoScroll?.let { App.instance.timerHandler.removeCallbacks(it) }
    autoScroll = null
    // The button is told only when auto-scroll was actually running.
    if (autoScrollDocumentsRunning) {
      autoScrollDocumentsRunning = false
      documentButton?.onDocumentViewerChanged(this)
    }
  }

  fun setAudioVolume(volume: Float) {
    audioVolume = volume
    mediaPlayer?.setVolume(volume, volume)
  }

  fun pauseVideo() {
    videoView?.pause()
  }

  fun resumeVideo() {
    videoView?.start()
  }

  fun toggleVideo() {
    if (videoView?.isPlaying == true) pauseVideo() else resumeVideo()
  }

  /** Moves the viewer over the whole activity, or back into its place. */
  fun toggleFullScreen() {
    fullScreen = !fullScreen
    if (automationButton?.automationIsRecording == true) {
      // A recording automation stores the direction of the change.
      automationButton?.recordEvent(if (fullScreen) "openFullScreenDocument" else "closeFullScreenDocument", "")
    }
    reapplyDisplayState()
  }

  fun reapplyDisplayState() {
    val content = fragment.activity.findViewById<ViewGroup>(android.R.id.content)
    // Checking the parent makes repeated calls harmless, and it lets the state be applied again
    // after the view hierarchy changes.
    if (fullScreen && parent !== content) {
      normalParent = parent as? ViewGroup
      normalParams = layoutParams
      normalParent?.removeView(this)
      content.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    } else if (!fullScreen && parent === content) {
      content.removeView(this)
      // The saved params put the viewer back at its former size.
      normalParent?.addView(this, normalParams)
    }
  }

  private fun showToolsMenu() {
    // Lists the canvas tools by name, with the current tool preselected.
    fragment.showPopupMenu("documentTools", context.getString(R.string.DOCUMENT_ANNOTATIONS), CanvasTool.values().map { it.name },
        canvas.tool.ordinal, listOf(), false, ToolSelectedHandler(this), this, toolsButton)
  }

  fun hideToolsButton() {
    toolsButton.visibility = View.GONE
  }

  /**
   * Parallel to colors: the same index gives a colour's name and its value.
   */
  private val colorNames = listOf(R.string.COLOR_BLACK, R.string.COLOR_RED, R.string.COLOR_BLUE, R.string.COLOR_GREEN, R.string.COLOR_YELLOW)
  private val colors = listOf(Color.BLACK, Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW)

  /** Picks the annotation tool; pen, marker and text then offer their colours. */
  fun toolSelected(index: Int) {
    canvas.tool = CanvasTool.values()[index]
    canvas.active = canvas.tool != CanvasTool.none
    // Page scrolling is off while a tool is active, so drags reach the canvas.
    pageScrollView.scrollEnabled = !canvas.active
    val handler: ((Int) -> Unit)? = when (canvas.tool) {
      CanvasTool.pen -> PenSelectedHandler(this)
      CanvasTool.marker -> MarkerSelectedHandler(this)
      CanvasTool.text -> TextSelectedHandler(this)
      else -> null
    }
    if (handler != null) {
      fragment.showPopupMenu("documentColors", context.getString(R.string.COLOR), colorNames.map { context.getString(it) }, -1, listOf(), false, handler, this, toolsButton)
    }
  }

  fun penSelected(index: Int) {
    // Pen strokes are opaque and 3 wide.
    canvas.strokeColor = colors[index]
    canvas.strokeWidth = 3.0
  }

  fun markerSelected(index: Int) {
    // Alpha 100 of 255 makes the 20-wide marker stroke translucent.
    canvas.strokeColor = Color.argb(100, Color.red(colors[index]), Color.green(colors[index]), Color.blue(colors[index]))
    canvas.strokeWidth = 20.0
  }

  fun textSelected(index: Int) {
    // Text uses the same translucent colour, and the stroke width is left as it is.
    canvas.strokeColor = Color.argb(100, Color.red(colors[index]), Color.green(colors[index]), Color.blue(colors[index]))
  }
}
