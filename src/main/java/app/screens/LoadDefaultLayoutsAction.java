/*
 * Wraps UtilitiesFragment.loadDefaultLayouts as a one-argument Kotlin function that the utilities
 * list gives to a cell: invoke casts its argument to String, calls the bound fragment and returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A cell action to load default layouts.
 */
final class LoadDefaultLayoutsAction extends FunctionReferenceImpl implements Function1 {

	public final void invokeAction(String cellId) {
		((UtilitiesFragment) this.receiver).loadDefaultLayouts(cellId);
	}

	@Override
	public Object invoke(Object p1) {
		this.invokeAction((String) p1);
		return Unit.INSTANCE;
	}

	LoadDefaultLayoutsAction(Object receiver) {
		super(1, receiver, UtilitiesFragment.class, "loadDefaultLayouts", "loadDefaultLayouts(Ljava/lang/String;)V", 0);
	}
}
