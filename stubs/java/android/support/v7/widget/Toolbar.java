/*
 * Stand-in for the support library's android.support.v7.widget.Toolbar. The framework's
 * android.widget.Toolbar does the work; its Toolbar.LayoutParams serve as this class's.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The framework's Toolbar under the support library's name. */
public class Toolbar extends android.widget.Toolbar {

    /**
     * Extends the framework Toolbar here, while the support library's Toolbar extends ViewGroup.
     */
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
