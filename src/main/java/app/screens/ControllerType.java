/*
 * Three controller kinds, keyboard, midi and watch, with no fields or methods.
 */
package app.screens;

public enum ControllerType {
   keyboard,
   midi,
   watch
}
