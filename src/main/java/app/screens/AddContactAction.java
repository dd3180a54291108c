/*
 * Bound Kotlin function reference to ModuleListFragment.addContact, which onLayoutCells hands to
 * createHeaderRow as a click action; invoke calls addContact on the stored receiver and returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddContactAction extends FunctionReferenceImpl implements Function0 {
   AddContactAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addContact", "addContact()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addContact();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
