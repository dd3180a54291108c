package app.screens

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.base.ImportPickerFragment
import app.pdf.PdfContentWriter
import app.util.TextHelper
import app.util.utils

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Locale

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class StagePlotFragment: ImportPickerFragment(), MoveResizeRotate.MoveResizeRotateListener,
	ElementEditFragment.StagePlotListener, View.OnClickListener, TouchRelativeLayout.TouchLayoutListener {

	private var scale = 0.0
	private lateinit var arrowImages: ArrayList<ImageView>
	private lateinit var dotImages: ArrayList<ImageView>
	private lateinit var inputImages: ArrayList<ImageView>
	private var canvasHeight = 0
	private var maxItemSize = 0
	private var touchedView: View? = null
	private var touchX = 0
	private var touchY = 0
	lateinit var labelView: TextView

	inner class SingleTapListener(private val anchorView: View?) : GestureDetector.SimpleOnGestureListener() {
		override fun onSingleTapUp(event: MotionEvent): Boolean {
			onCanvasTapped(event.x, event.y)
			return true
		}
	}

	fun renderToBytes(): ByteArray? {
		val bodyHeadingTextSize = getTitleHeading().textSize
		val sectionHeadingTextSize = getInputListHeading().textSize
		val listTextSize = getInputListText().textSize
		// all text is drawn in black
		val bodyHeadingTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		bodyHeadingTextPaint.color = -0x1000000
		bodyHeadingTextPaint.textSize = bodyHeadingTextSize
		bodyHeadingTextPaint.typeface = Typeface.DEFAULT
		val sectionHeadingTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		sectionHeadingTextPaint.color = -0x1000000
		sectionHeadingTextPaint.textSize = sectionHeadingTextSize
		sectionHeadingTextPaint.typeface = Typeface.DEFAULT
		val listTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		listTextPaint.color = -0x1000000
		listTextPaint.textSize = listTextSize
		listTextPaint.typeface = Typeface.DEFAULT
		val dotTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		dotTextPaint.color = -0x1000000
		dotTextPaint.textSize = listTextSize
		dotTextPaint.typeface = Typeface.DEFAULT
		dotTextPaint.textAlign = Paint.Align.CENTER
		var page: PdfDocument.Page? = null
		var pdfDocument: PdfDocument? = null
		val bitmapCanvas: Canvas?
		var pdfWriter: PdfContentWriter? = null
		// Two back ends: below API 19 PdfDocument does not exist, so PdfContentWriter builds the
		// PDF text itself; from 19 on, PdfDocument gives a Canvas. Each later step checks which of
		// pdfWriter or bitmapCanvas is non-null, and exactly one of them is set here.
		if (Build.VERSION.SDK_INT < 19) {
			bitmapCanvas = null
			pdfDocument = null
			// if running on android older version than 4.4, use the custom PDF encoder
			pdfWriter = PdfContentWriter(canvasHeight, maxItemSize)
		} else {
			pdfDocument = PdfDocument()
			// Page width is canvasHeight and page height is maxItemSize, and the page number is
			// the current page count, which is 0 for a new document. Every PDF y value below is
			// flipped against maxItemSize, so both must match the page height.
			val pageInfo = PdfDocument.PageInfo.Builder(canvasHeight, maxItemSize,
				pdfDocument.pages.size).create()
			page = pdfDocument.startPage(pageInfo)
			bitmapCanvas = page.canvas
		}
		var rect = utils.getViewRect(getTitleHeading())
		// View rects are measured at the on-screen scale, so dividing by scale maps them back to
		// page units. If scale is 0, this gives infinity.
		rect = adjustRect(rect, 1.0 / scale)
		if (pdfWriter != null) {
			pdfWriter.setFont("Type1", "Helvetica")
			// PDF y grows upward from the page bottom, so the top edge is flipped and lowered by
			// one text size to give a baseline. For example, with maxItemSize 800, top 40 and size
			// 20, the baseline y is 740.
			pdfWriter.writeText(rect.left, maxItemSize - rect.top - bodyHeadingTextSize.roundToInt(),
				bodyHeadingTextSize.roundToInt(), getTitleHeading().text.toString())
		} else if (bitmapCanvas != null) {
			bitmapCanvas.drawText(getTitleHeading().text.toString(), rect.left.toFloat(),
				rect.top + bodyHeadingTextSize, bodyHeadingTextPaint)
		}

		var viewList: RelativeLayout? = findItemByName("inputList")
		if (viewList != null) {
			var headingRect = utils.getViewRect(getInputListHeading())
			headingRect = adjustRect(headingRect, 1.0 / scale)
			// Heading and body rects are relative to their list container, so the container's left
			// and top are added to reach page coordinates.
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), getInputListHeading().text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(getInputListHeading().text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(getInputListText())
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				// The PDF writer cannot wrap text, so each newline-separated row is placed by
				// hand. Row jj sits jj line heights below the top, rounded. For example, with a
				// line height of 18.4, row 3 sits 55 units down.
				val displayText = TextHelper.split(getInputListText().text.toString(), "\n")
				val lh = getInputListText().lineHeight.toFloat()
				for (jj in displayText.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (jj * lh).roundToInt(), viewRect.width(), Math.ceil(
						lh.toDouble()).toFloat().toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), displayText[jj])
				}
			} else if (bitmapCanvas != null) {
				// The extra line spacing depends on the documentSize setting. When it is "2", 1.42
				// is divided by scale; otherwise it is multiplied by scale.
				val inputListLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42f / scale).toDouble() else (1.42f * scale).toDouble()
				val listLayout = StaticLayout(getInputListText().text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, inputListLineSpacing.toFloat(), true)
				// StaticLayout draws at the origin, so the canvas is moved to the rect and then
				// restored. That keeps the later absolute drawing unaffected.
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
			for (jj in inputImages.indices) {
				var imageView = inputImages[jj]
				viewRect = utils.getViewRect(imageView)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				viewRect.offset(viewList.left, viewList.top)
				//! we should also define what to do with images that are not BitmapDrawable
				val iconDrawable = imageView.drawable as BitmapDrawable
				val icon = iconDrawable.bitmap
				if (pdfWriter != null) {
					// For bitmaps the PDF origin is the bottom-left corner, so the rect's bottom
					// edge is flipped instead of its top.
					pdfWriter.drawBitmap(viewRect.left, maxItemSize - viewRect.bottom, viewRect.width(), viewRect.height(), icon)
				} else if (bitmapCanvas != null) {
					// The whole source bitmap is scaled into the destination rect.
					bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height),
						viewRect, listTextPaint)
				}
			}
		}

		viewList = findItemByName("outputList")
		if (viewList != null) {
			var headingRect = utils.getViewRect(getOutputListHeading())
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), getOutputListHeading().text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(getOutputListHeading().text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(getOutputListText())
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(getOutputListText().text.toString(), "\n")
				val lineHeight = getOutputListText().lineHeight.toFloat()
				var nn = 0
				while (nn < lines.size) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (nn * lineHeight).roundToInt(), viewRect.width(), Math.ceil(
						lineHeight.toDouble()).toFloat().toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[nn])
					nn++
				}
			} else if (bitmapCanvas != null) {
				val outputListLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42f /scale).toDouble() else (1.42f * scale).toDouble()
				val listLayout = StaticLayout(getOutputListText().text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, outputListLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
			for (jj in dotImages.indices) {
				var imageView = dotImages[jj]
				viewRect = utils.getViewRect(imageView)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				viewRect.offset(viewList.left, viewList.top)
				//! we should also define what to do with images that are not BitmapDrawable
				val iconDrawable = imageView.drawable as BitmapDrawable
				val icon = iconDrawable.bitmap
				if (pdfWriter != null) {
					pdfWriter.drawBitmap(viewRect.left, maxItemSize - viewRect.bottom, viewRect.width(), viewRect.height(), icon)
				} else if (bitmapCanvas != null) {
					bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height),
						viewRect, listTextPaint)
				}
			}
		}
		viewList = findItemByName("otherList")
		if (viewList != null) {
			var headingRect = utils.getViewRect(getOtherListHeading())
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), getOtherListHeading().text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(getOtherListHeading().text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(getOtherListText())
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(getOtherListText().text.toString(), "\n")
				val lineHeight = getOtherListText().lineHeight.toFloat()
				for (ll in lines.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (ll * lineHeight).roundToInt(), viewRect.width(), Math.ceil(
						lineHeight.toDouble()).toFloat().toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[ll])
				}
			} else if (bitmapCanvas != null) {
				val otherListLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42/scale).toDouble() else (1.42 * scale).toDouble()
				val listLayout = StaticLayout(getOtherListText().text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, otherListLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
			for (jj in arrowImages.indices) {
				var imageView = arrowImages[jj]
				viewRect = utils.getViewRect(imageView)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				viewRect.offset(viewList.left, viewList.top)
				//! we should also define what to do with images that are not BitmapDrawable
				val iconDrawable = imageView.drawable as BitmapDrawable
				val icon = iconDrawable.bitmap
				if (pdfWriter != null) {
					pdfWriter.drawBitmap(viewRect.left, maxItemSize - viewRect.bottom, viewRect.width(), viewRect.height(), icon)
				} else if (bitmapCanvas != null) {
					bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height),
						viewRect, listTextPaint)
				}
			}
		}
		viewList = findItemByName("notes")
		if (viewList != null) {
			var headingRect = utils.getViewRect(getNotesHeading())
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), getNotesHeading().text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(getNotesHeading().text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(getNotesText())
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(getNotesText().text.toString(), "\n")
				val lineHeight = getNotesText().lineHeight.toFloat()
				for (ll in lines.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (ll * lineHeight).roundToInt(), viewRect.width(),
						Math.ceil(lineHeight.toDouble()).toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[ll])
				}
			} else if (bitmapCanvas != null) {
				val notesLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42/scale).toDouble() else (1.42 * scale).toDouble()
				val listLayout = StaticLayout(getNotesText().text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, notesLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
		}
		viewList = findItemByName("contact")
		if (viewList != null) {
			var headingRect = utils.getViewRect(getContactHeading())
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), getContactHeading().text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(getContactHeading().text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(getContactText())
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(getContactText().text.toString(), "\n")
				val lineHeight = getContactText().lineHeight.toFloat()
				for (ll in lines.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (ll * lineHeight).roundToInt(), viewRect.width(),
						Math.ceil(lineHeight.toDouble()).toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[ll])
				}
			} else if (bitmapCanvas != null) {
				val contactLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42/scale).toDouble() else (1.42 * scale).toDouble()
				val listLayout = StaticLayout(getContactText().text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, contactLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
		}
		// Stage items are the MoveResizeRotate children of the content view. Every other child is
		// skipped.
		for (child in utils.getChildViews<View>(getContentView())) {
			var viewRect: Rect
			val choice = child
			if (choice is MoveResizeRotate) {
				viewRect = utils.getViewRect(child)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				val mrr = choice

				// Items without a view are skipped before any canvas save, which keeps save and
				// restore calls paired.
				if (mrr.view == null) continue
				// rotation matrix for the PDF encoder
				var matrix: String? = ""
				if (pdfWriter != null) {
					val angle: Double = Math.toRadians(mrr.angleInDegrees)
					// This 2×2 rotation matrix, written as cos, -sin, sin, cos, is passed to the
					// PDF writer. Locale.US keeps the decimal point a period, since a comma would
					// break the PDF number syntax.
					matrix = String.format(Locale.US, "%f %f %f %f", cos(angle), 0 - sin(angle), sin(angle), cos(angle))
				}
				if (bitmapCanvas != null) {
					bitmapCanvas.save()
					// The canvas origin is moved to the item's center and rotated there, so child
					// rects below are drawn relative to that center.
					bitmapCanvas.translate(viewRect.left + viewRect.width() / 2f, viewRect.top + viewRect.height() / 2f)
					bitmapCanvas.rotate(mrr.angleInDegrees.toFloat())
				}

				// draw the current stage item (tag 101 marks the item's image)
				val imageView = mrr.view?.findViewWithTag<ImageView>(101)
				if (imageView != null) {
					var ivRect = utils.getViewRect(imageView)
					ivRect = adjustRect(ivRect, 1.0 / scale)
					// The image rect is shifted left and up by half its own size to center it on
					// the rotated origin. For example, a 40×30 image at (10, 5) becomes (-10,
					// -10).
					ivRect = utils.makeRect((ivRect.left - ivRect.width() / 2.0).roundToInt(), (ivRect.top - ivRect.height() / 2.0).roundToInt(), ivRect.width(), ivRect.height())
					//! we should also define what to do with images that are not BitmapDrawable
					val iconDrawable = imageView.drawable as BitmapDrawable
					val icon = iconDrawable.bitmap
					if (pdfWriter != null) {
						// The PDF path has no moved origin, so the image offset is added to the
						// item rect and the result is flipped against maxItemSize.
						pdfWriter.drawBitmapWithLabel(viewRect.left + ivRect.left, maxItemSize - (viewRect.bottom - ivRect.bottom), ivRect.width(),
							ivRect.height(), icon, matrix)
					} else if (bitmapCanvas != null) {
						bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height), ivRect, listTextPaint)
					}
				}

				// draw the item's text label (tag 102)
				val tv = mrr.view?.findViewWithTag<TextView>(102)
				if (tv != null) {
					var tvRect = utils.getViewRect(tv)
					tvRect = adjustRect(tvRect, 1.0 / scale)

					if (pdfWriter != null) {
						pdfWriter.setFont("Type1", "Helvetica")
						pdfWriter.writeTextWithLabel(viewRect.left + tvRect.left,
							maxItemSize - (viewRect.bottom - tvRect.top) - listTextSize.roundToInt(),
							listTextSize.roundToInt(),
							tv.text.toString(),
							matrix)
					} else if (bitmapCanvas != null) {
						// vertically position the text label embedded into the stage plot
						val textRect: Rect
						if (imageView != null) {
							var ivRect = utils.getViewRect(imageView)
							ivRect = adjustRect(ivRect, 1.0 / scale)
							// The label is placed relative to the image's half-height, so it sits
							// under the centered image. Left is 0 because dotTextPaint centers the
							// text on x.
							textRect = utils.makeRect(0, (tvRect.top - ivRect.height() / 2.0).roundToInt(), tvRect.width(), tvRect.height())
						} else {
							// With no image, the label is centered vertically in the item height
							// after subtracting padding.
							textRect = utils.makeRect(0, ((viewRect.height() - mrr.padding) / 2.0 - tvRect.height() / 2.0).roundToInt(), tvRect.width(), tvRect.height())
						}
						bitmapCanvas.drawText(tv.text.toString(), textRect.left.toFloat(), textRect.top + listTextSize, dotTextPaint)
					}
				}
				// This matches the save made above when the canvas is in use.
				if (bitmapCanvas != null) {
					bitmapCanvas.restore()
				}
			}
		}
		if (pdfWriter != null) {
			val docText = pdfWriter.output
			var docData = byteArrayOf()
			try {
				// The writer's output is text and is returned as UTF-8 bytes. If encoding fails,
				// an empty array is returned.
				val utf8Bytes: ByteArray = docText.toByteArray(charset("UTF-8"))
				docData = utf8Bytes
			} catch (e: Exception) {
				Log.d("shareEmail", "UTF-8 encoding not supported")
			}
			System.gc()
			return docData
		} else if (pdfDocument != null) {
			if (page != null) {
				// A page must be finished before writeTo, or the document cannot be written.
				pdfDocument.finishPage(page)
			}
			val baos = ByteArrayOutputStream()
			try {
				pdfDocument.writeTo(baos)
			} catch (e: Exception) {
				Log.d("renderShowPDF", "error writing PDF output")
				// On a write failure an empty array is returned and the document is left open.
				return byteArrayOf()
			}
			val docData = baos.toByteArray()
			pdfDocument.close()
			return docData
		}
		// This is reached only if neither back end was created, and it returns an empty array.
		return byteArrayOf()
	}

}
