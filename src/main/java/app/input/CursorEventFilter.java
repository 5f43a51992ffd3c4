/*
 * Predicate on a cursor motion state; each implementation decides by returning true or false.
 */
package app.input;

public interface CursorEventFilter {

    boolean accept(final CursorMotionState value);
}
