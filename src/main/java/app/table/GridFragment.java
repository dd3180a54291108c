/*
 * Lays out a grid of fixed-size cell views, grouped in sections with optional headers, inside one
 * RelativeLayout placed in the scroll view's content area. onCreate builds the RelativeLayout,
 * onViewCreated attaches it to the content view, and layoutCells rebuilds its children from the
 * headers and cells lists using absolute positions. Callers fill those lists through getHeaders
 * and getCells and set the four spacing values before layout runs. completePicking sets the
 * background and then calls layoutCells.
 */
package app.table;

import app.util.LayoutUtilsKt;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanritor.bandhelper.App;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public class GridFragment extends ScrollViewFragment {
    /**
     * Created in onCreate; layoutCells clears and refills it on each run.
     */
    private RelativeLayout contentLayout;
    /**
     * Header i belongs to section i of cells; sections past the end of this list get no header.
     */
    private ArrayList<RelativeLayout> headers = new ArrayList<>();
    /**
     * The outer list holds sections and each inner list holds one section's cells, placed in list
     * order.
     */
    private ArrayList<ArrayList<RelativeLayout>> cells = new ArrayList<>();
    /**
     * Horizontal gap added before each cell that is not first in its row.
     */
    private int cellSpacing;
    /**
     * Extra vertical gap added when a cell wraps to a new row.
     */
    private int columnSpacing;
    /**
     * Vertical gap between a header and the first row of its section.
     */
    private int rowSpacing;
    /**
     * Vertical gap before each section after the first, and before a header when anything was
     * already placed above it.
     */
    private int sectionSpacing;
    public final ArrayList<RelativeLayout> getHeaders() {
        return this.headers;
    }

    public final int getCellSpacing() {
        return this.cellSpacing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this.getContext());
        // MATCH_PARENT width and WRAP_CONTENT height inside the LinearLayout content view.
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.contentLayout = layout;
    }

    public final ArrayList<ArrayList<RelativeLayout>> getCells() {
        return this.cells;
    }

    public final void setRowSpacing(int rowSpacing) {
        this.rowSpacing = rowSpacing;
    }

    public final void setSectionSpacing(int sectionSpacing) {
        this.sectionSpacing = sectionSpacing;
    }

    public final void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
    }

    public final void setCellSpacing(int cellSpacing) {
        this.cellSpacing = cellSpacing;
    }

    public void onLayoutCells() {
    }

    // Places section headers and wraps cells into rows that fit the scroll view's width.
    public final void layoutCells() {
        RelativeLayout content = this.contentLayout;
        if (content != null) {
            content.removeAllViews();
        }

        ScrollView scrollView = this.getScrollView();
        int availableWidth;
        // With no scroll view the width is 0, and it is also 0 until the scroll view has been
        // measured, so any cell wider than 1 pixel then takes the wrap branch.
        if (scrollView == null) {
            availableWidth = 0;
        } else {
            availableWidth = scrollView.getWidth();
        }

        int currentX = 0;
        int currentY = 0;
        int currentSection = 0;
        // Height of the last cell placed, added after each section; because it is not reset, an
        // empty section still adds the previous section's value.
        int cellHeight = 0;

        Iterator sectionIterator = this.cells.iterator();

        sections:
        while(sectionIterator.hasNext()) {

            ArrayList nextCells = (ArrayList)sectionIterator.next();
            ArrayList<RelativeLayout> sectionCells = nextCells;
            // When this section has a header, place it at x 0 with its own layout size, then start
            // the cells one row spacing below it.
            if (this.headers.size() > currentSection) {
                if (currentY > 0) {
                    currentY += this.sectionSpacing;
                }

                Object header = this.headers.get(currentSection);
                Intrinsics.checkNotNullExpressionValue(header, "this.headers[currentSection]");
                RelativeLayout headerLayout = (RelativeLayout)header;
                // Header and cell sizes are read from their layout params as pixel numbers, so
                // they must hold explicit sizes rather than MATCH_PARENT or WRAP_CONTENT.
                int headerWidth = headerLayout.getLayoutParams().width;
                int headerHeight = headerLayout.getLayoutParams().height;
                LayoutUtilsKt.utils.setRelativeBounds(headerLayout, 0, currentY, headerWidth, headerHeight);
                RelativeLayout headerContainer = this.contentLayout;
                if (headerContainer != null) {
                    headerContainer.addView(headerLayout);
                }

                currentY += headerHeight + this.rowSpacing;
                currentX = 0;
            } else if (currentSection > 0) {
                currentY += this.sectionSpacing;
                currentX = 0;
            }

            Iterator cellIterator = sectionCells.iterator();

            while(true) {
                while(true) {
                    // At the end of a section, move below its last row by the last cell's height,
                    // then go on to the next section.
                    if (!cellIterator.hasNext()) {
                        currentY += cellHeight;
                        ++currentSection;
                        continue sections;
                    }

                    RelativeLayout cell = (RelativeLayout)cellIterator.next();
                    // Spacing is added before the fit test, so it counts toward the right edge.
                    if (currentX > 0) {
                        currentX += this.cellSpacing;
                    }

                    int cellWidth = cell.getLayoutParams().width;
                    cellHeight = cell.getLayoutParams().height;
                    int rightEdge = currentX + cellWidth;
                    // The +1 lets a cell overrun by one pixel. Example: with width 300, cells 100
                    // wide and spacing 10 land at x 0, 110 and 220; the fourth gets x 330, its
                    // edge 430 exceeds 301, so it wraps to x 0, one cell height plus column
                    // spacing lower. The row height used is the wrapping cell's own height, so
                    // rows assume equal heights.
                    if (rightEdge > availableWidth + 1) {
                        currentX = 0;
                        currentY += this.columnSpacing + cellHeight;
                    }

                    LayoutUtilsKt.utils.setRelativeBounds(cell, currentX, currentY, cellWidth, cellHeight);
                    RelativeLayout cellContainer = this.contentLayout;
                    if (cellContainer != null) {
                        cellContainer.addView(cell);
                    }

                    currentX += cellWidth;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        LinearLayout contentView = this.getContentView();
        if (contentView != null) {
            // A view can have only one parent, so when the view is recreated the same
            // RelativeLayout is detached from its old parent before it is added again.
            if (this.contentLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.contentLayout.getParent()).removeView(this.contentLayout);
            }
            contentView.addView(this.contentLayout);
        }

    }

    @Override
    public void completePicking() {
        super.completePicking();
        View view = this.getView();
        if (view != null) {
            View target = view;

            boolean backgroundSet;
            background: {
                // setBackground needs API 16; older devices fall through to the color.
                if (Build.VERSION.SDK_INT >= 16) {
                    Drawable drawable = null;
                    BitmapDrawable bitmapDrawable = App.Companion.getInstance().getBackgroundDrawable();
                    if (bitmapDrawable != null) {
                        Drawable.ConstantState constantState = bitmapDrawable.getConstantState();
                        if (constantState != null) {
                            // newDrawable gives this view its own Drawable built from the shared
                            // bitmap state, instead of one instance shared between views.
                            drawable = constantState.newDrawable();
                        }
                    }

                    Drawable backgroundDrawable = drawable;
                    if (drawable != null) {
                        target.setBackground(backgroundDrawable);
                        backgroundSet = true;
                        break background;
                    }
                }

                // Reached when the API is below 16 or no drawable could be made.
                backgroundSet = false;
            }

            if (!backgroundSet) {
                // The fallback background is the color int returned by App's getMaxZoom.
                target.setBackgroundColor(App.Companion.getInstance().getMaxZoom());
            }
        }

        // Layout runs after the background is set, so the grid is rebuilt each time picking
        // completes.
        this.layoutCells();
    }

}
