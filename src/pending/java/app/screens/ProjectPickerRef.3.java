package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to ChecklistEditFragment2.openProjectPicker
final class ProjectPickerRef extends FunctionReferenceImpl implements Function1 {
    /**
     * Takes one string cell id and forwards it to openProjectPicker on the bound fragment. Nothing
     * is returned.
     */
    public final void callOpenProjectPicker(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "p0");
        ((ChecklistEditFragment2)this.receiver).openProjectPicker(cellId);
    }

    @Override
    public Object invoke(Object cellId) {
        this.callOpenProjectPicker((String)cellId);
        return Unit.INSTANCE;
    }

    /**
     * Binds to the given fragment as a one-argument reference to openProjectPicker.
     */
    ProjectPickerRef(Object receiver) {
        super(1, receiver, ChecklistEditFragment2.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }
}
