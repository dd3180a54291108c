/*
 * Stands in for the PDF library's layout-view interface (com.radaee.view.ILayoutView): declares the
 * callbacks a screen showing a PDFLayoutView implements, and the page handle they pass.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.view.View;

import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

public interface ILayoutView {
    /** A page as laid out in the view. */
    interface IVPage {
    }

    /** What the viewer reports to the screen showing it. */
    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);

        void OnPDFBlankTapped();

        boolean OnPDFSingleTapped(PDFLayoutView view, float x, float y);

        boolean OnPDFDoubleTapped(PDFLayoutView view, float x, float y);

        boolean OnPDFDoubleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomStart();

        void OnPDFZoom(float zoom);

        void OnPDFZoomEnd();

        void OnPDFDragStart(View view);

        void OnPDFDrag(View view);

        void OnPDFDragEnd(View view);

        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);

        void OnPDFPageRendered(IVPage vpage);

        void OnPDFSearchFinished(boolean found);
    }
}
