/*
 * Stands in for the PDF library's in-memory stream (com.radaee.util.PDFMemStream): holds the bytes
 * of a PDF that a Document opens with OpenStream, and takes the new bytes when it saves.
 */
package com.radaee.util;

public class PDFMemStream {
    public byte[] data;

    public PDFMemStream(byte[] data) {
        this.data = data;
    }

    public byte[] get_data() {
        return data;
    }
}
