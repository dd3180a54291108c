/*
 * Wraps UtilitiesFragment.renameDefaultLayouts as a one-argument Kotlin function for a cell
 * action: invoke casts its argument to String, calls the method on the bound fragment and returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

final class RenameDefaultLayoutsAction extends FunctionReferenceImpl implements Function1 {

	public final void invokeAction(String cellId) {
		((UtilitiesFragment) this.receiver).renameDefaultLayouts(cellId);
	}

	@Override
	public Object invoke(Object p1) {
		this.invokeAction((String) p1);
		return Unit.INSTANCE;
	}

	RenameDefaultLayoutsAction(Object receiver) {
		super(1, receiver, UtilitiesFragment.class, "renameDefaultLayouts", "renameDefaultLayouts(Ljava/lang/String;)V", 0);
	}
}
