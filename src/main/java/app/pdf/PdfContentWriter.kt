/*
 * Collects drawing calls as operator text for each page, and builds a complete PDF only when
 * output is read. Fonts and bitmaps are added to lists the first time they are used. Their 1-based
 * positions give the /F and /Im names in page content and also fix their object numbers in the
 * file. All pages share one resource dictionary that names every font and image. Reading output
 * leaves the open page as it is, so drawing can go on afterwards.
 */
package app.pdf

import android.graphics.Bitmap
import java.util.Locale

/**
 * Writes a PDF file as text: each page is a content stream of PDF operators (y grows upward from
 * the bottom of the page), text is set in the standard Type 1 fonts, and bitmaps are embedded as
 * hex-encoded images. A first page is open from the start.
 */
class PdfContentWriter(private val width: Int, private val height: Int) {
    /**
     * Operator text of finished pages, which may be empty; content holds the page still open.
     */
    private val pages = ArrayList<String>()
    private var content = StringBuilder()
    private val fonts = ArrayList<String>()
    private val images = ArrayList<Bitmap>()
    /**
     * 0 means no font chosen yet; otherwise a 1-based index into fonts, written as /F<n>.
     */
    private var font = 0

    /**
     * The whole PDF file; its text is ASCII only, so its characters are its bytes.
     */
    val output: String
        get() {
            // Empty pages are dropped; when nothing was drawn at all, one blank page is kept so
            // the file still has a page.
            val allPages = (pages + content.toString()).filter { it.isNotEmpty() }.ifEmpty { listOf("") }
            val imageBase = 3 + fonts.size
            // Objects are numbered catalog 1, pages 2, fonts from 3, then an image and its mask
            // for each bitmap, then a page and its content for each page: with 1 font, 1 bitmap
            // and 2 pages, the image is 4, its mask 5, and the pages 6 and 8 with content 7 and 9.
            val pageBase = imageBase + 2 * images.size
            // Every page gets the same resources, which list all fonts and images, including ones
            // that page never uses.
            val resources = "<< /Font << " + fonts.indices.joinToString("") { "/F${it + 1} ${3 + it} 0 R " } +
                ">> /XObject << " + images.indices.joinToString("") { "/Im${it + 1} ${imageBase + 2 * it} 0 R " } + ">> >>"
            val objects = ArrayList<String>()
            objects.add("<< /Type /Catalog /Pages 2 0 R >>")
            objects.add("<< /Type /Pages /Kids [" + allPages.indices.joinToString(" ") { "${pageBase + 2 * it} 0 R" } + "] /Count ${allPages.size} >>")
            for (f in fonts) {
                // The key is split at its first space: "Type1 Helvetica-Bold" gives /Subtype
                // /Type1 /BaseFont /Helvetica-Bold.
                objects.add("<< /Type /Font /Subtype /${f.substringBefore(' ')} /BaseFont /${f.substringAfter(' ')} /Encoding /WinAnsiEncoding >>")
            }
            for ((i, bitmap) in images.withIndex()) {
                // The color image's /SMask points to the next object number, where the alpha mask
                // is written.
                objects.add(image(bitmap, false, " /SMask ${imageBase + 2 * i + 1} 0 R"))
                objects.add(image(bitmap, true))
            }
            for ((i, page) in allPages.withIndex()) {
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources $resources /Contents ${pageBase + 2 * i + 1} 0 R >>")
                objects.add(stream("", page))
            }
            val pdf = StringBuilder("%PDF-1.4\n")
            // Each object's offset is the text length before it is appended, which equals its byte
            // offset because the text is ASCII; the xref table needs these offsets.
            val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
            val xref = pdf.length
            // Entry 0 is the free list head, and each entry line is exactly 20 characters, as the
            // format string also gives for every object.
            pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            for (offset in offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset))
            pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return pdf.toString()
        }

    fun getOutputString(): String = output

    /**
     * Adds PDF operators to the current page as they are, for example "0 0 0 rg\n".
     */
    fun write(operators: String) {
        content.append(operators)
    }

    fun setRect(operators: String) = write(operators)

    /**
     * Sets the font for the text that follows, for example setFont("Type1", "Helvetica-Bold").
     */
    fun setFont(subtype: String, baseFont: String) {
        val key = "$subtype $baseFont"
        if (!fonts.contains(key)) fonts.add(key)
        // A font set again reuses its index: Helvetica, Times, Helvetica give /F1, /F2, /F1.
        font = fonts.indexOf(key) + 1
    }

    fun drawText(x: Int, y: Int, size: Int, text: String) = writeTextWithLabel(x, y, size, text, null)

    fun writeText(x: Int, y: Int, size: Int, text: String) = writeTextWithLabel(x, y, size, text, null)

    /**
     * Sets text with its baseline starting at x, y, turned about that point by matrix ("a b c d",
     * empty or null for none).
     */
    fun writeTextWithLabel(x: Int, y: Int, size: Int, text: String, matrix: String?) {
        // Without any setFont call, text is set in Helvetica.
        if (font == 0) setFont("Type1", "Helvetica")
        // q and Q keep the translation and turn from carrying into later drawing; the text then
        // starts at 0 0 of the moved space.
        write("q 1 0 0 1 $x $y cm ${transform(matrix)}BT /F$font $size Tf 0 0 Td (${escape(text)}) Tj ET Q\n")
    }

    /**
     * Outlines the rectangle with its lower left corner at x, y.
     */
    fun drawRect(x: Int, y: Int, width: Int, height: Int) = write("$x $y $width $height re S\n")

    /**
     * Outlines a rectangle; with a width or height of 0 it collapses to a line.
     */
    fun drawLine(x: Int, y: Int, width: Int, height: Int) = drawRect(x, y, width, height)

    fun drawBitmap(x: Int, y: Int, width: Int, height: Int, bitmap: Bitmap) = drawBitmapWithLabel(x, y, width, height, bitmap, null)

    /**
     * Draws bitmap scaled into the rectangle with its lower left corner at x, y, turned about the
     * rectangle's center by matrix ("a b c d", empty or null for none).
     */
    fun drawBitmapWithLabel(x: Int, y: Int, width: Int, height: Int, bitmap: Bitmap, matrix: String?) {
        // A bitmap already in images (by equals) reuses its image object instead of being embedded
        // again.
        if (!images.contains(bitmap)) images.add(bitmap)
        // The last cm maps the image's unit square to a width by height box centered on the
        // origin, the matrix turns it, and the first cm moves it to the center: x 10, y 20, width
        // 100, height 50 give center 60, 45 and cover 10..110 by 20..70.
        write("q 1 0 0 1 ${x + width / 2.0} ${y + height / 2.0} cm ${transform(matrix)}$width 0 0 $height ${-width / 2.0} ${-height / 2.0} cm /Im${images.indexOf(bitmap) + 1} Do Q\n")
    }

    /**
     * Ends the current page and opens the next one; a page with nothing on it is left out.
     */
    fun endPage() {
        // An empty page is still recorded here and only dropped when output is built.
        pages.add(content.toString())
        content = StringBuilder()
    }

    fun newPage() = endPage()

    /**
     * Four numbers become a full cm with no translation: "0 1 -1 0" gives "0 1 -1 0 0 0 cm ", a
     * quarter turn about the current origin.
     */
    private fun transform(matrix: String?) = if (matrix.isNullOrEmpty()) "" else "$matrix 0 0 cm "

    private fun escape(text: String): String {
        val escaped = StringBuilder()
        for (c in text) {
            when {
                // Parentheses and backslash are escaped, printable ASCII passes, 160 to 255 become
                // octal escapes for WinAnsiEncoding ('é', 233, becomes \351), and every other
                // character, such as '€', becomes '?'.
                c == '(' || c == ')' || c == '\\' -> escaped.append('\\').append(c)
                c.code in 32..126 -> escaped.append(c)
                c.code in 160..255 -> escaped.append(String.format(Locale.US, "\\%03o", c.code))
                else -> escaped.append('?')
            }
        }
        return escaped.toString()
    }

    /**
     * The colors of bitmap, or with alpha its transparency as a gray mask.
     */
    private fun image(bitmap: Bitmap, alpha: Boolean, mask: String = ""): String {
        val hex = StringBuilder()
        for (py in 0 until bitmap.height) {
            for (px in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(px, py)
                // getPixel returns ARGB: the color image takes the low 24 bits as RRGGBB, and the
                // mask takes the top byte as one gray sample; rows go from the top, as PDF image
                // samples do.
                hex.append(if (alpha) String.format("%02X", pixel ushr 24) else String.format("%06X", pixel and 0xFFFFFF))
            }
        }
        val colors = if (alpha) "DeviceGray" else "DeviceRGB"
        // The '>' ends the ASCIIHexDecode data.
        return stream("/Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /$colors /BitsPerComponent 8 /Filter /ASCIIHexDecode$mask ", hex.append('>').toString())
    }

    /**
     * Length counts only the data, not the newline that comes before endstream.
     */
    private fun stream(dictionary: String, data: String) = "<< $dictionary/Length ${data.length} >>\nstream\n$data\nendstream"
}
