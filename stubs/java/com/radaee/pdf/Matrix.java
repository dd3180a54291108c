/*
 * Stands in for the PDF library's matrix (com.radaee.pdf.Matrix): the six numbers a b c d e f of a
 * PDF transformation, either given whole or as a scale and an offset.
 */
package com.radaee.pdf;

public class Matrix {
    final float a, b, c, d, e, f;

    public Matrix(float scaleX, float scaleY, float x, float y) {
        this(scaleX, 0, 0, scaleY, x, y);
    }

    public Matrix(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /** Maps the point at index i of xy (x, y pairs) in place. */
    void map(float[] xy, int i) {
        float x = xy[i], y = xy[i + 1];
        xy[i] = a * x + c * y + e;
        xy[i + 1] = b * x + d * y + f;
    }
}
