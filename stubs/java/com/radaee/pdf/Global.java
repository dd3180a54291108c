/*
 * Stands in for the PDF library's global set-up (com.radaee.pdf.Global): keeps the view mode and
 * the folder for temporary files, which Init points at the app's cache folder.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static int def_view;
    public static String tmp_path = System.getProperty("java.io.tmpdir");

    public static void Init(Context context) {
        tmp_path = context.getCacheDir().getAbsolutePath();
    }
}
