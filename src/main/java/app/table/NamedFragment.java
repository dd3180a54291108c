/*
 * Item editor fragment that tracks unsaved edits. Any field change sets saveNeeded and refreshes
 * the buttons. completePicking does nothing while edits are pending; otherwise it reloads and
 * restores the picker title to the name. The name and wrapper must be set before getName2 or
 * getWrapper is read.
 */
package app.table;

import com.lanritor.bandhelper.superclasses.MoveResizeRotate;

import kotlin.jvm.internal.Intrinsics;

public class NamedFragment extends ItemEditFragment {
    private NamedFragment.Callback listener2;
    public String name;
    public MoveResizeRotate wrapper;
    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    @Override
    public void onPickerHidden() {
        this.setPickerTitle(this.getName2());
    }

    @Override
    public boolean resetEditor() {
        return true;
    }

    public final void setWrapper(MoveResizeRotate wrapper) {
        Intrinsics.checkNotNullParameter(wrapper, "<set-?>");
        this.wrapper = wrapper;
    }

    @Override
    public void completePicking() {
        // While edits are unsaved the whole call is skipped, including the base completePicking.
        if (this.getSaveNeeded()) {
            return;
        }
        super.completePicking();
        this.reload(true, false);
        // onPickerHidden puts the name back as the picker title after the reload.
        this.onPickerHidden();
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    public final NamedFragment.Callback getListener2() {
        return this.listener2;
    }

    public final String getName2() {
        String name = this.name;
        if (name == null) {
            // Throws UninitializedPropertyAccessException when setName was never called;
            // getWrapper behaves the same way for the wrapper.
            Intrinsics.throwUninitializedPropertyAccessException("name");
        }

        return name;
    }

    public final MoveResizeRotate getWrapper() {
        MoveResizeRotate wrapper = this.wrapper;
        if (wrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("wrapper");
        }

        return wrapper;
    }

    public final void setListener2(NamedFragment.Callback listener) {
        this.listener2 = listener;
    }

    /**
     * Receives either the edited fragment or a MoveResizeRotate; an instance is stored through
     * setListener2.
     */
    public interface Callback {
        void onFragmentChanged(NamedFragment fragment);
        void onWrapperChanged(MoveResizeRotate wrapper);
    }
}
