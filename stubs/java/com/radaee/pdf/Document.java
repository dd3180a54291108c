/*
 * Stands in for the PDF library's document (com.radaee.pdf.Document): opens a PDF from a file,
 * bytes or a PDFMemStream with OpenPDF's PdfReader, keeps its pages as a list that pages of other
 * documents can be imported into and removed from, and on Save writes every page, with the content
 * and annotations added to it, into a new PDF (OpenPDF's PdfCopy) in the stream or file it came from.
 * NewFontCID gives Helvetica, whose widths match Arimo's; text is written in WinAnsi encoding.
 */
package com.radaee.pdf;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.radaee.util.PDFMemStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Document {
    private final List<Page> pages = new ArrayList<>();
    private PDFMemStream stream;
    private String path;

    /** Pages of a source document, for ImportPage. */
    public static class ImportContext {
        final Document source;

        ImportContext(Document source) {
            this.source = source;
        }

        /**
         * Empty here because the stub holds no native context, whereas the library frees the
         * import context's resources.
         */
        public void Destroy() {
        }
    }

    /** Returns 0 once the file is open, -1 when it can't be read as a PDF. */
    public int Open(String path, String password) {
        // Every failure gives -1 here, a damaged file as much as a wrong password, whereas the
        // library returns other negative codes for failures that are not a password problem.
        this.path = path;
        try {
            File file = new File(path);
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            return OpenMem(data, password);
        } catch (Exception e) {
            return -1;
        }
    }

    public int OpenMem(byte[] data, String password) {
        try {
            PdfReader reader = new PdfReader(data, password == null ? null : password.getBytes());
            for (int i = 1; i <= reader.getNumberOfPages(); i++) pages.add(new Page(reader, i));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int OpenStream(PDFMemStream stream, String password) {
        this.stream = stream;
        return OpenMem(stream.data, password);
    }

    public void SetCache(String path) {
    }

    public int GetPageCount() {
        return pages.size();
    }

    public float GetPageWidth(int pageno) {
        Page page = pages.get(pageno);
        return page.reader.getPageSize(page.number).getWidth();
    }

    public float GetPageHeight(int pageno) {
        Page page = pages.get(pageno);
        return page.reader.getPageSize(page.number).getHeight();
    }

    public boolean SetPageRotate(int pageno, int degree) {
        Page page = pages.get(pageno);
        page.reader.getPageN(page.number).put(PdfName.ROTATE, new PdfNumber(degree));
        return true;
    }

    public Page GetPage(int pageno) {
        return pages.get(pageno);
    }

    public boolean RemovePage(int pageno) {
        pages.remove(pageno);
        return true;
    }

    public ImportContext ImportStart(Document source) {
        return new ImportContext(source);
    }

    /** Inserts page srcno of the context's document at dstno. */
    public boolean ImportPage(ImportContext context, int srcno, int dstno) {
        Page page = context.source.pages.get(srcno);
        pages.add(dstno, new Page(page.reader, page.number));
        return true;
    }

    public ResImage NewImageJPEG(String path) {
        try {
            return new ResImage(Image.getInstance(path));
        } catch (Exception e) {
            return null;
        }
    }

    public ResFont NewFontCID(String name, int style) {
        try {
            return new ResFont(BaseFont.createFont());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean Save() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            com.lowagie.text.Document document = new com.lowagie.text.Document();
            PdfCopy copy = new PdfCopy(document, out);
            copy.setRotateContents(false);
            document.open();
            for (Page page : pages) {
                PdfImportedPage imported = copy.getImportedPage(page.reader, page.number);
                page.stamp(copy, copy.createPageStamp(imported));
                copy.addPage(imported);
            }
            document.close();
            if (stream != null) {
                stream.data = out.toByteArray();
            } else if (path != null) {
                try (FileOutputStream file = new FileOutputStream(path)) {
                    out.writeTo(file);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void Close() {
        pages.clear();
    }
}
