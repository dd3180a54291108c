/*
 * Stands in for the PDF library's page (com.radaee.pdf.Page): one page of a Document, taken from
 * an OpenPDF PdfReader, with the content and the rectangle, line and text-box annotations added to
 * it, which Document.Save writes onto the page.
 */
package com.radaee.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfBorderDictionary;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import java.util.ArrayList;
import java.util.List;

public class Page {
    final PdfReader reader;
    final int number;
    private final List<PageContent.Op> content = new ArrayList<>();
    private final List<Annotation> annots = new ArrayList<>();

    Page(PdfReader reader, int number) {
        this.reader = reader;
        this.number = number;
    }

    public void ObjsStart() {
    }

    public void Close() {
    }

    public ResImage AddResImage(ResImage image) {
        return image;
    }

    public ResFont AddResFont(ResFont font) {
        return font;
    }

    public boolean AddContent(PageContent content, boolean flush) {
        this.content.addAll(content.ops);
        return true;
    }

    /** rect is left, top, right, bottom in page space; colors are ARGB, alpha 0 leaving it out. */
    public boolean AddAnnotRect(float[] rect, float width, int color, int fillColor) {
        annots.add(new Annotation(rect.clone(), width, color, fillColor) {
            PdfAnnotation create(PdfCopy copy, Rectangle box) {
                return PdfAnnotation.createSquareCircle(copy, box, "", true);
            }
        });
        return true;
    }

    public boolean AddAnnotLine(Matrix matrix, float[] start, float[] end, int startStyle, int endStyle, float width, int color, int fillColor) {
        // startStyle and endStyle are ignored here, so the line gets no line endings such as
        // arrows, which the library draws from them.
        float[] xy = { start[0], start[1], end[0], end[1] };
        matrix.map(xy, 0);
        matrix.map(xy, 2);
        float[] bounds = { Math.min(xy[0], xy[2]) - width, Math.min(xy[1], xy[3]) - width,
            Math.max(xy[0], xy[2]) + width, Math.max(xy[1], xy[3]) + width };
        annots.add(new Annotation(bounds, width, color, fillColor) {
            PdfAnnotation create(PdfCopy copy, Rectangle box) {
                return PdfAnnotation.createLine(copy, box, "", xy[0], xy[1], xy[2], xy[3]);
            }
        });
        return true;
    }

    /** A free-text box whose text SetEditText gives, drawn in textColor at textSize. */
    public boolean AddAnnotEditbox(Matrix matrix, float[] rect, int lineColor, float lineWidth, int fillColor, int textColor, float textSize) {
        float[] bounds = rect.clone();
        matrix.map(bounds, 0);
        matrix.map(bounds, 2);
        annots.add(new Annotation(bounds, lineWidth, lineColor, fillColor) {
            PdfAnnotation create(PdfCopy copy, Rectangle box) {
                PdfContentByte da = new PdfContentByte(copy);
                da.setLiteral(String.format(java.util.Locale.ROOT, "/Helv %.2f Tf %.3f %.3f %.3f rg",
                    textSize, ((textColor >> 16) & 0xFF) / 255f, ((textColor >> 8) & 0xFF) / 255f, (textColor & 0xFF) / 255f));
                return PdfAnnotation.createFreeText(copy, box, "", da);
            }
        });
        return true;
    }

    public int GetAnnotCount() {
        return annots.size();
    }

    public Annotation GetAnnot(int index) {
        return annots.get(index);
    }

    /** Writes the added content and annotations onto the copied page. */
    void stamp(PdfCopy copy, PdfCopy.PageStamp stamp) throws Exception {
        PdfContentByte cb = stamp.getOverContent();
        for (PageContent.Op op : content) op.apply(cb);
        for (Annotation annot : annots) stamp.addAnnotation(annot.build(copy));
        stamp.alterContents();
    }

    /** An annotation of the page, built into an OpenPDF annotation when the document is saved. */
    public abstract static class Annotation {
        private final float[] rect;
        private final float width;
        private final int color, fillColor;
        private String text;
        private boolean locked;

        Annotation(float[] rect, float width, int color, int fillColor) {
            this.rect = rect;
            this.width = width;
            this.color = color;
            this.fillColor = fillColor;
        }

        abstract PdfAnnotation create(PdfCopy copy, Rectangle box);

        public boolean SetEditText(String text) {
            this.text = text;
            return true;
        }

        public boolean SetLocked(boolean locked) {
            this.locked = locked;
            return true;
        }

        PdfAnnotation build(PdfCopy copy) {
            Rectangle box = new Rectangle(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
                Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3]));
            PdfAnnotation annot = create(copy, box);
            putColor(annot, PdfName.C, color);
            putColor(annot, new PdfName("IC"), fillColor);
            annot.setBorderStyle(new PdfBorderDictionary(width, PdfBorderDictionary.STYLE_SOLID));
            if (text != null) annot.put(PdfName.CONTENTS, new PdfString(text, PdfObject.TEXT_UNICODE));
            annot.setFlags(PdfAnnotation.FLAGS_PRINT | (locked ? PdfAnnotation.FLAGS_LOCKED : 0));
            return annot;
        }

        private static void putColor(PdfAnnotation annot, PdfName key, int argb) {
            if ((argb >>> 24) == 0) return;
            annot.put(key, new PdfArray(new float[] { ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f }));
            annot.put(PdfName.CA, new PdfNumber((argb >>> 24) / 255f));
        }
    }
}
