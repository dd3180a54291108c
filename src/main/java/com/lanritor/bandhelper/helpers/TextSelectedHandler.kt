/*
 * Function object that passes its Int argument to DocumentViewer.textSelected.
 */
package com.lanritor.bandhelper.helpers

internal class TextSelectedHandler(private val receiver: DocumentViewer) : (Int) -> Unit {
    override operator fun invoke(p1: Int) {
        receiver.textSelected(p1)
    }
}
