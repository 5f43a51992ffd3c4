/*
 * Input kinds for the numpad; in NUMBER mode NumpadKeyListener refuses a leading zero.
 */
package app.pairing;

public enum InputMode {
    CODE,
    NUMBER
}
