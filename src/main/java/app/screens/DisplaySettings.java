/*
 * Builds and saves a settings form for a wrapper's display options. loadData fills three sections
 * from the wrapper's stored values and falls back to defaults when a value is null. onFieldChanged
 * reacts to the "showInitially" and "presentation" fields by locking or unlocking dependent
 * switches through updateSectionEnabled. resetEditor copies the fields back to the wrapper and
 * notifies the listener, but only when a save is needed. The full-screen button goes through
 * ExpandToFullScreenHandler to onCellSelected, which asks the wrapper's delegate to fit the
 * wrapper to the screen when that delegate is a MainScreen.
 */
package app.screens;

import android.view.View;

import app.table.NamedFragment;
import app.table.SectionData;

import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.MoveResizeRotate;

import kotlin.jvm.internal.Intrinsics;

public final class DisplaySettings extends NamedFragment {

    @Override // app.table.NamedFragment
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // The sender is either a field id string or the changed view, whose id findFieldId looks
        // up. Any other type leaves the id empty, so only the superclass handling runs.
        String fieldId = "";
        if (sender instanceof String) {
            fieldId = (String) sender;
        } else if (sender instanceof View) {
            fieldId = findFieldId((View) sender);
        }
        // The dependency rules are applied before super.onFieldChanged, so the superclass handling
        // runs after the dependent switches have already been adjusted.
        if (Intrinsics.areEqual(fieldId, "showInitially") || Intrinsics.areEqual(fieldId, "presentation")) {
            updateSectionEnabled(fieldId);
        }
        super.onFieldChanged(sender);
    }

    /**
     * sender is the id of the field that triggered the update, or null during loadData. Its only
     * effect is deciding whether hideLyricsSections is cleared when presentation is not "2".
     */
    public final void updateSectionEnabled(String sender) {
        // Showing the wrapper initially turns off and locks "cover top toolbar"
        if (isSwitchChecked("showInitially")) {
            setSwitchState("coverTopToolbar", false);
            View covView2 = getFieldView("coverTopToolbar");
            // Each view lookup is null-checked, so a switch state is still set even when no view
            // comes back for that field.
            if (covView2 != null) {
                covView2.setEnabled(false);
            }
        } else {
            View covView3 = getFieldView("coverTopToolbar");
            if (covView3 != null) {
                covView3.setEnabled(true);
            }
        }
        // Presentation "2" forces lyrics sections hidden and locks the switch
        if (Intrinsics.areEqual(getRadioValue("presentation"), "2")) {
            setSwitchState("hideLyricsSections", true);
            View hilsView3 = getFieldView("hideLyricsSections");
            if (hilsView3 != null) {
                hilsView3.setEnabled(false);
            }
        } else {
            // For example, moving presentation from "2" to "1" clears the forced
            // hideLyricsSections. On load (sender null) or on a showInitially change, the current
            // value is kept and only unlocked.
            if (Intrinsics.areEqual(sender, "presentation")) {
                setSwitchState("hideLyricsSections", false);
            }
            View hilsView4 = getFieldView("hideLyricsSections");
            if (hilsView4 != null) {
                hilsView4.setEnabled(true);
            }
        }
    }

    @Override // app.table.NamedFragment
    public void loadData() {
        // Every addCell call passes getSectionCount() right after its section is added. The order
        // of addSection and addCell calls therefore decides which section each cell is placed
        // with, and reordering them moves cells.
        addSection(new SectionData("expandToFullScreen"));
        ListItem item = new ListItem("expandToFullScreen");
        item.setItemType(ListItem.ItemType.cellButton);
        String string = getContext().getString(R.string.EXPAND_TO_FULL_SCREEN);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R…ng.EXPAND_TO_FULL_SCREEN)");
        item.setLabel(string);
        // Selecting this button runs onCellSelected on this fragment through the handler. The
        // button carries no stored value.
        item.setOnSelected(new ExpandToFullScreenHandler(this));
        item.setEnabled(true);
        addCell(getSectionCount(), item);
        addSection(new SectionData("wrapperSettings"));
        ListItem item2 = new ListItem("showInitially");
        item2.setItemType(ListItem.ItemType.switchInput);
        String string2 = getContext().getString(R.string.SHOW_INITIALLY);
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.SHOW_INITIALLY)");
        item2.setLabel(string2);
        String showInitially = getWrapper().getShowInitially();
        // Null stored values get fixed defaults: showInitially "1", coverTopToolbar "0",
        // hideLyricsSections "0" and wrapLines "1".
        item2.setValue(showInitially == null ? "1" : showInitially);
        addCell(getSectionCount(), item2);
        ListItem cover = new ListItem("coverTopToolbar");
        cover.setItemType(ListItem.ItemType.switchInput);
        String string3 = getContext().getString(R.string.COVER_TOP_TOOLBAR);
        Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(R.string.COVER_TOP_TOOLBAR)");
        cover.setLabel(string3);
        String coverTopToolbar = getWrapper().getCoverTopToolbar();
        cover.setValue(coverTopToolbar == null ? "0" : coverTopToolbar);
        addCell(getSectionCount(), cover);
        addSection(new SectionData("general"));
        ListItem presentation = new ListItem("presentation");
        presentation.setItemType(ListItem.ItemType.segmentedButton);
        String string4 = getContext().getString(R.string.DOCUMENT_PRESENTATION);
        Intrinsics.checkNotNullExpressionValue(string4, "this.context.getString(R…ng.DOCUMENT_PRESENTATION)");
        presentation.setLabel(string4);
        presentation.setOptions(App.Companion.getInstance().getDocumentViewerContentLabels());
        String presentationString = getWrapper().getPresentation();
        // An unset presentation is shown as an empty string, and "1" is supplied separately as the
        // default value. The alignment cell below follows the same rule.
        presentation.setValue(presentationString != null ? presentationString : "");
        presentation.setDefaultValue("1");
        addCell(getSectionCount(), presentation);
        ListItem hide = new ListItem("hideLyricsSections");
        hide.setItemType(ListItem.ItemType.switchInput);
        String string5 = getContext().getString(R.string.HIDE_LYRICS_SECTIONS);
        Intrinsics.checkNotNullExpressionValue(string5, "this.context.getString(R…ing.HIDE_LYRICS_SECTIONS)");
        hide.setLabel(string5);
        String hideLyricsSections = getWrapper().getHideLyricsSections();
        hide.setValue(hideLyricsSections == null ? "0" : hideLyricsSections);
        addCell(getSectionCount(), hide);
        ListItem item3 = new ListItem("wrapLines");
        item3.setItemType(ListItem.ItemType.switchInput);
        String string6 = getContext().getString(R.string.WRAP_LYRICS_LINES);
        Intrinsics.checkNotNullExpressionValue(string6, "this.context.getString(R.string.WRAP_LYRICS_LINES)");
        item3.setLabel(string6);
        String wrapLines = getWrapper().getWrapLines();
        item3.setValue(wrapLines == null ? "1" : wrapLines);
        addCell(getSectionCount(), item3);
        ListItem alignment = new ListItem("alignment");
        alignment.setItemType(ListItem.ItemType.segmentedButton);
        String string7 = getContext().getString(R.string.ALIGNMENT);
        Intrinsics.checkNotNullExpressionValue(string7, "this.context.getString(R.string.ALIGNMENT)");
        alignment.setLabel(string7);
        alignment.setOptions(App.Companion.getInstance().getAlignmentDirectionLabels());
        String alignString = getWrapper().getAlignment();
        alignment.setValue(alignString != null ? alignString : "");
        alignment.setDefaultValue("1");
        addCell(getSectionCount(), alignment);
        ListItem mirror = new ListItem("mirrorImage");
        mirror.setItemType(ListItem.ItemType.switchInput);
        String string8 = getContext().getString(R.string.MIRROR_IMAGE);
        Intrinsics.checkNotNullExpressionValue(string8, "this.context.getString(R.string.MIRROR_IMAGE)");
        mirror.setLabel(string8);
        // The switch reads the stored text directly; a missing or empty mirror value shows "0".
        mirror.setValue(TextHelper.Helpers.isNullOrEmpty(getWrapper().getMirrorImage()) ? "0" : getWrapper().getMirrorImage());
        addCell(getSectionCount(), mirror);
        // Applies the lock rules once after all cells exist. The null sender keeps the stored
        // hideLyricsSections value unless presentation is "2".
        updateSectionEnabled(null);
    }

    /**
     * cellId is ignored. Fitting happens only when the wrapper's delegate is a MainScreen; any
     * other or missing delegate leaves the wrapper unchanged.
     */
    public final void onCellSelected(String cellId) {
        MoveResizeRotate.MoveResizeRotateListener wrDelegate = getWrapper().getDelegate();
        if (!(wrDelegate instanceof MainScreen)) {
            wrDelegate = null;
        }
        MainScreen vc = (MainScreen) wrDelegate;
        if (vc != null) {
            vc.fitWrapperToScreen(getWrapper());
        }
    }

    @Override // app.table.NamedFragment
    public boolean resetEditor() {
        // When nothing changed, the method returns true without writing to the wrapper or calling
        // the listener.
        if (!getSaveNeeded()) {
            return true;
        }
        // Switch fields are written as strings from getSwitchString, and the two segmented fields
        // take their selected value from getRadioValue.
        getWrapper().setShowInitially(getSwitchString("showInitially"));
        getWrapper().setCoverTopToolbar(getSwitchString("coverTopToolbar"));
        getWrapper().setPresentation(getRadioValue("presentation"));
        getWrapper().setHideLyricsSections(getSwitchString("hideLyricsSections"));
        getWrapper().setWrapLines(getSwitchString("wrapLines"));
        getWrapper().setAlignment(getRadioValue("alignment"));
        // Mirror is written as "1" when checked, matching the mapping used on load.
        getWrapper().setMirrorImage(isSwitchChecked("mirrorImage") ? "1" : "0");
        // The listener is told only after every field has been written, so it sees the fully
        // updated wrapper. The superclass reset follows, and the result is always true.
        NamedFragment.Callback listener = getListener2();
        if (listener != null) {
            listener.onWrapperChanged(getWrapper());
        }
        super.resetEditor();
        return true;
    }
}
