/*
 * Adds View.OnScrollChangeListener to DocumentViewer by passing each scroll change, with all five
 * arguments unchanged, to the inherited onScrollChanged.
 */
package com.lanritor.bandhelper.helpers

import android.view.View

import app.base.ImportPickerFragment

class DocumentViewerExtras(
    fragment: ImportPickerFragment,
    mainViewer: DocumentViewer?
) : DocumentViewer(fragment, mainViewer), View.OnScrollChangeListener {
    override fun onScrollChange(
        scrollView: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        onScrollChanged(scrollView, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
