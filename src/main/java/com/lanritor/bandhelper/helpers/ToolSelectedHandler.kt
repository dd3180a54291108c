/*
 * Function object that passes its Int argument to DocumentViewer.toolSelected.
 */
package com.lanritor.bandhelper.helpers

internal class ToolSelectedHandler(private val receiver: DocumentViewer) : (Int) -> Unit {
    override operator fun invoke(p1: Int) {
        receiver.toolSelected(p1)
    }
}
