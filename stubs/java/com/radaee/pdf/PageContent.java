/*
 * Stands in for the PDF library's page content builder (com.radaee.pdf.PageContent): records
 * graphics-state, image and text operations, which Page.AddContent takes over and Document.Save
 * writes onto the page through OpenPDF's PdfContentByte.
 */
package com.radaee.pdf;

import com.lowagie.text.pdf.PdfContentByte;

import java.util.ArrayList;
import java.util.List;

public class PageContent {
    interface Op {
        void apply(PdfContentByte cb) throws Exception;
    }

    final List<Op> ops = new ArrayList<>();

    public void Create() {
        ops.clear();
    }

    public void Destroy() {
        ops.clear();
    }

    public void GSSave() {
        ops.add(PdfContentByte::saveState);
    }

    public void GSRestore() {
        ops.add(PdfContentByte::restoreState);
    }

    public void GSSetMatrix(Matrix m) {
        ops.add(cb -> cb.concatCTM(m.a, m.b, m.c, m.d, m.e, m.f));
    }

    /** Draws the image into the unit square of the current matrix. */
    public void DrawImage(ResImage image) {
        ops.add(cb -> cb.addImage(image.image, 1, 0, 0, 1, 0, 0));
    }

    public void SetStrokeColor(int color) {
        ops.add(cb -> cb.setRGBColorStroke((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
    }

    public void TextBegin() {
        ops.add(PdfContentByte::beginText);
    }

    public void TextEnd() {
        ops.add(PdfContentByte::endText);
    }

    public void TextSetFont(ResFont font, float size) {
        ops.add(cb -> cb.setFontAndSize(font.font, size));
    }

    public void TextMove(float x, float y) {
        ops.add(cb -> cb.moveText(x, y));
    }

    public void DrawText(String text) {
        ops.add(cb -> cb.showText(text));
    }

    /** Width and height of text in font at the given size and spacing. */
    public float[] TextGetSize(ResFont font, String text, float width, float height, float charSpace, float wordSpace) {
        int spaces = text.length() - text.replace(" ", "").length();
        return new float[] { font.font.getWidthPoint(text, width) + charSpace * text.length() + wordSpace * spaces, height };
    }
}
