/*
 * Function object that passes its Int argument to DocumentViewer.penSelected.
 */
package com.lanritor.bandhelper.helpers

internal class PenSelectedHandler(private val receiver: DocumentViewer) : (Int) -> Unit {
    override operator fun invoke(p1: Int) {
        receiver.penSelected(p1)
    }
}
