/*
 * Subtracts one with no range check, so 0 gives -1.
 */
package app.tasks;

/**
 * Turns a 1-based mode or action number into its 0-based index, e.g. input mode 1 (touch) gives 0
 * and 4 (stylus) gives 3.
 */
public final class ToolModeResolver {
    public static int resolve(int value) {
        return value - 1;
    }
}
