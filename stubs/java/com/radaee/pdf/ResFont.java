/*
 * Stands in for the PDF library's font resource (com.radaee.pdf.ResFont): an OpenPDF BaseFont that
 * PageContent writes and measures text with.
 */
package com.radaee.pdf;

import com.lowagie.text.pdf.BaseFont;

public class ResFont {
    final BaseFont font;

    ResFont(BaseFont font) {
        this.font = font;
    }
}
