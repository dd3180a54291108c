/*
 * Mutable description of one list section: header and footer texts, optional custom views, click
 * callbacks, its items and layout numbers. equals and hashCode use only the id, so two sections
 * with the same id compare equal whatever their other fields hold. Many accessors are second names
 * for the same fields, so writing through one name changes what the other returns.
 */
package app.table;

import android.view.View;

import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SectionData {
    /**
     * Read by both getCollapsed and isCollapsed.
     */
    private boolean collapsed;
    /**
     * Fixed at construction; the only field used by equals, hashCode and toString.
     */
    private final String id;
    /**
     * The String fields start empty, and their setters reject null through checkNotNullParameter.
     */
    private String key = "";
    private int rowCount;
    private String header = "";
    private String subtitle = "";
    private String label = "";
    /**
     * Same field as getFooterContent and setFooterContent.
     */
    private View footerView;
    private String description = "";
    /**
     * Stored with a wildcard type so that a callback accepting any supertype of String fits; the
     * getters cast it to Function1<String, Unit>, which holds because such a callback accepts any
     * String.
     */
    private Function1<? super String, Unit> headerCallback;
    /**
     * Same field as getCustomView and setCustomView.
     */
    private View sectionView;
    private String footer = "";
    /**
     * Set only through setOnClick; read by getFooterCallback and getOnClick.
     */
    private Function1<? super String, Unit> footerCallback;
    /**
     * The setter replaces the list, and the getter returns the same instance, so changes made
     * through it show here.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private int columns;
    /**
     * Written by setTextHeight and read by getRowHeight.
     */
    private int rowHeight;

    public SectionData(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        Intrinsics.checkNotNullParameter(key, "<set-?>");
        this.key = key;
    }

    public final String getHeader() {
        return this.header;
    }

    public final void setHeader(String header) {
        Intrinsics.checkNotNullParameter(header, "<set-?>");
        this.header = header;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final void setSubtitle(String subtitle) {
        Intrinsics.checkNotNullParameter(subtitle, "<set-?>");
        this.subtitle = subtitle;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    public final View getFooterView() {
        return this.footerView;
    }

    public final void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        Intrinsics.checkNotNullParameter(description, "<set-?>");
        this.description = description;
    }

    public final Function1<String, Unit> getHeaderCallback() {
        return (Function1<String, Unit>) this.headerCallback;
    }

    public final void setHeaderCallback(Function1<? super String, Unit> headerCallback) {
        this.headerCallback = headerCallback;
    }

    public final View getSectionView() {
        return this.sectionView;
    }

    public final void setSectionView(View sectionView) {
        this.sectionView = sectionView;
    }

    public final String getFooter() {
        return this.footer;
    }

    public final void setFooter(String footer) {
        Intrinsics.checkNotNullParameter(footer, "<set-?>");
        this.footer = footer;
    }

    public final Function1<String, Unit> getFooterCallback() {
        return (Function1<String, Unit>) this.footerCallback;
    }

    public final ArrayList<ListItem> getItems() {
        return this.items;
    }

    public final void setItems(ArrayList<ListItem> items) {
        Intrinsics.checkNotNullParameter(items, "<set-?>");
        this.items = items;
    }

    public final int getColumns() {
        return this.columns;
    }

    public final boolean getCollapsed() {
        return this.collapsed;
    }

    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public final int getRowCount() {
        return this.rowCount;
    }

    public final void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public final boolean isCollapsed() {
        return this.collapsed;
    }

    /**
     * The title is the header, the custom view the section view, and the footer content the footer
     * view under their other names.
     */
    public final String getTitle() {
        return this.header;
    }

    /**
     * Goes through setHeader, so null is rejected; setDetailText, setFooterTitle and
     * setFooterSubtitle do the same for subtitle, footer and description.
     */
    public final void setTitle(String title) {
        this.setHeader(title);
    }

    public final void setDetailText(String text) {
        this.setSubtitle(text);
    }

    public final View getCustomView() {
        return this.sectionView;
    }

    public final void setCustomView(View customView) {
        // The view setters take null and assign it directly.
        this.sectionView = customView;
    }

    public final View getFooterContent() {
        return this.footerView;
    }

    public final void setFooterContent(View footerContent) {
        this.footerView = footerContent;
    }

    public final String getFooterTitle() {
        return this.footer;
    }

    public final void setFooterTitle(String footerTitle) {
        this.setFooter(footerTitle);
    }

    public final String getFooterSubtitle() {
        return this.description;
    }

    public final void setFooterSubtitle(String footerSubtitle) {
        this.setDescription(footerSubtitle);
    }

    /**
     * A tap on the section header runs the header callback; the footer button runs the footer
     * callback.
     */
    public final Function1<String, Unit> getClickAction() {
        return this.getHeaderCallback();
    }

    public final void setClickAction(Function1<? super String, Unit> clickAction) {
        // Given null, this clears the header callback; getClickAction and getAction both read it
        // back.
        this.headerCallback = clickAction;
    }

    public final Function1<String, Unit> getAction() {
        return this.getHeaderCallback();
    }

    public final Function1<String, Unit> getOnClick() {
        return this.getFooterCallback();
    }

    public final void setOnClick(Function1<? super String, Unit> onClick) {
        this.footerCallback = onClick;
    }

    public final int getRowHeight() {
        return this.rowHeight;
    }

    public final void setTextHeight(int height) {
        this.rowHeight = height;
    }

    @Override
    public String toString() {
        return "SectionData(id=" + this.id + ')';
    }

    @Override
    public int hashCode() {
        // The hash follows the id alone, so changing other fields leaves a section findable in a
        // HashMap or HashSet.
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SectionData)) {
            return false;
        } else {
            SectionData section = (SectionData)other;
            // Example: new SectionData("a") with header "x" equals new SectionData("a") with
            // header "y".
            return Intrinsics.areEqual(this.id, section.id);
        }
    }
}
