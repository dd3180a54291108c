/*
 * Sends an in-memory byte array to the Android print framework as a single-page document. The
 * framework calls onLayout first, which reports one page of content, and then onWrite, which
 * streams the bytes to the destination descriptor. A cancellation seen in either step is reported
 * to the framework instead of a result.
 */
package app.screens

import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

class BytesPrintAdapter(private val bytes: ByteArray, private val jobName: String) : PrintDocumentAdapter() {
    override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }

        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }

        // Print one page only.
        val info = PrintDocumentInfo.Builder(jobName).setPageCount(1).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()

        // Post the final layout
        val layoutChanged = true
        callback.onLayoutFinished(info, layoutChanged)
    }

    override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        try {
            val stream = FileOutputStream(destination.fileDescriptor)
            var bytesWritten = 0
            while (bytesWritten < bytes.size) {
                val maxBytes = 1024
                // The bytes are copied in chunks of at most 1024. For example, 2500 bytes are
                // written as chunks of 1024, 1024 and 452.
                val currentBytes = maxBytes.coerceAtMost(bytes.size - bytesWritten)
                stream.write(
                    bytes.copyOfRange(bytesWritten, bytesWritten + currentBytes),
                    0,
                    currentBytes
                )
                bytesWritten += currentBytes
                // Cancellation is checked only after each chunk, so a cancelled job may leave some
                // chunks already written to the destination.
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
            }
            // Completion reports ALL_PAGES rather than echoing the requested ranges, which fits
            // the single page declared in onLayout.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            stream.close()
        } catch (ex: Exception) {
            // write errors are reported to the print framework
            callback.onWriteFailed(ex.message)
        }
    }
}
