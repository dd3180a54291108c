/*
 * Holds one integer resource identifier as a public compile-time constant.
 */
package app.resids;

public final class IconRes {
   public static final int iconRes = 2130837599;
}
