/*
 * Bound Kotlin function reference to ModuleListFragment.addSong, the action of the third
 * repertoire header row; invoke casts the receiver, calls addSong and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddSongAction extends FunctionReferenceImpl implements Function0 {
   AddSongAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addSong", "addSong()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addSong();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
