package com.lanritor.bandhelper.helpers

import android.widget.RelativeLayout
import app.base.ImportPickerFragment

open class DocumentViewer(var fragment: ImportPickerFragment, mainViewer: DocumentViewer?) : RelativeLayout(fragment.context) {
  interface ViewerCallback {
  }
}
