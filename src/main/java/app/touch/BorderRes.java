/*
 * Holds one integer constant, assigned once in a static initializer.
 */
package app.touch;

public abstract class BorderRes {
    public static final int border;

    static {
        border = 2131034112;
    }
}
