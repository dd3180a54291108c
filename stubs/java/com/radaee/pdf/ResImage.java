/*
 * Stands in for the PDF library's image resource (com.radaee.pdf.ResImage): an OpenPDF Image that
 * PageContent draws.
 */
package com.radaee.pdf;

import com.lowagie.text.Image;

public class ResImage {
    final Image image;

    ResImage(Image image) {
        this.image = image;
    }
}
