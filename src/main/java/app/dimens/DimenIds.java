/*
 * Holds three fixed integer identifiers as compile-time constants for other code.
 */
package app.dimens;

public final class DimenIds {
    public static final int first = 2131165731;
    public static final int second = 2131165732;
    public static final int third = 2131165733;
}
