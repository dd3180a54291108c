/*
 * Function object that passes its Int argument to DocumentViewer.markerSelected.
 */
package com.lanritor.bandhelper.helpers

internal class MarkerSelectedHandler(private val receiver: DocumentViewer) : (Int) -> Unit {
    override operator fun invoke(p1: Int) {
        receiver.markerSelected(p1)
    }
}
