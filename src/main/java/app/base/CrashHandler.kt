/*
 * Writes the stack trace of an uncaught exception to a timestamped file in logDirectory when a
 * directory is given, and calls uploadReport when remoteUrl is given. It then passes the exception
 * to the handler that was the default when this instance was built.
 */
package app.base

import android.content.Context
import app.util.FormatHelper
import com.lanritor.bandhelper.App
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.util.Date

class CrashHandler(
        private val context: Context,
        private val logDirectory: String?,
        private val remoteUrl: String?
) : Thread.UncaughtExceptionHandler {

    /**
     * This is read at construction, so the object must be created before it is installed as the
     * default handler; if it were built afterwards it would capture itself and call itself
     * forever.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        val app = context.applicationContext as App
    }

    private fun writeToFile(details: String, fileName: String) {
        try {
            // mkdir creates only the last path segment, and a failed write is caught and printed
            // so that crash handling goes on.
            File(logDirectory).mkdir()
            val writer = BufferedWriter(FileWriter("$logDirectory/$fileName"))
            writer.write(details)
            writer.flush()
            writer.close()
        } catch (ioe: Exception) {
            ioe.printStackTrace()
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val writer: Writer = StringWriter()
        val printWriter = PrintWriter(writer)
        e.printStackTrace(printWriter)
        val stacktrace = writer.toString()
        printWriter.close()
        val dateString = FormatHelper.formatSqlDateTime(Date(), false).replace("-","").replace(":","")
        val fileName = App.instance.bandName + " " + dateString + ".stacktrace"
        if (logDirectory != null)
            writeToFile(stacktrace, fileName)
        if (remoteUrl != null)
            uploadReport(stacktrace, fileName)

        defaultHandler.uncaughtException(t, e)
    }

    private fun uploadReport(details: String, fileName: String) {
        // No remote upload is performed.
    }
}
