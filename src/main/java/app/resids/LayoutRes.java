/*
 * Exposes one integer resource identifier as a public static final constant.
 */
package app.resids;

public final class LayoutRes {
   public static final int layoutRes = 2131558748;
}
