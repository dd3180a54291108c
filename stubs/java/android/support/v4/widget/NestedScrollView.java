/*
 * Stand-in for the support library's android.support.v4.widget.NestedScrollView: the framework's
 * ScrollView with nested scrolling switched on, so it scrolls inside another scrolling view.
 */
package android.support.v4.widget;

import android.content.Context;
import android.widget.ScrollView;

/** A vertical ScrollView that takes part in nested scrolling. */
public class NestedScrollView extends ScrollView {

    /**
     * Extends ScrollView here, while the support library's NestedScrollView extends FrameLayout.
     */
    public NestedScrollView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }
}
