/*
 * Stands in for the PDF library's page viewer (com.radaee.reader.PDFLayoutView): a plain View that
 * holds the open Document and a scroll offset and reports the height of the pages laid out at its
 * width. It draws no pages.
 */
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;

public class PDFLayoutView extends View {
    private Document document;
    private float y;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document document, ILayoutView.PDFLayoutListener listener) {
        // listener is dropped here, so no events ever reach it, unlike the library's view, which
        // reports them there.
        this.document = document;
    }

    public void PDFClose() {
        document = null;
        y = 0;
    }

    public float PDFGetY() {
        return y;
    }

    public void PDFSetY(float y) {
        this.y = y;
    }

    public int PDFGetDocumentHeight() {
        float height = 0;
        for (int i = 0; document != null && i < document.GetPageCount(); i++) {
            height += document.GetPageHeight(i) * getWidth() / document.GetPageWidth(i);
        }
        return Math.round(height);
    }
}
