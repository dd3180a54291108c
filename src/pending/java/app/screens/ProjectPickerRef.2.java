package app.screens;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// ProjectPickerRef - Internal class definition used to provide function reference
final class ProjectPickerRef extends FunctionReferenceImpl implements Function1 {
    /**
     * Forwards the tapped cell's string to the fragment's openProjectPicker; null is rejected.
     */
    public final void selectProject(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((SetNameEditFragment) this.receiver).openProjectPicker(p0);
    }

    @Override
    public Object invoke(Object obj) {
        // The picker call returns nothing, so the Kotlin function contract is met with Unit.
        selectProject((String) obj);
        return Unit.INSTANCE;
    }

    /**
     * Binds openProjectPicker on the given fragment as a one-argument function reference.
     */
    ProjectPickerRef(Object setNameEditFragment) {
        super(1, setNameEditFragment, SetNameEditFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }
}
