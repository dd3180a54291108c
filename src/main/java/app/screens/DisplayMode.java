/*
 * Names five display modes, one of them none, with no fields or behaviour.
 */
package app.screens;

public enum DisplayMode {
    none,
    songList,
    buttonsAndFields,
    documentViewer,
    backgrounds
}
