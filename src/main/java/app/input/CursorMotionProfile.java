/*
 * Lookups keyed by animator state. Only state 6 gets a speed and a range, and acceleration is
 * always zero, so a 221.62 px step at a constant 1500 px/s takes about 0.148 s.
 */
package app.input;

/**
 * Speed (px/s), acceleration (px/s²) and length (px) of the cursor's animated moves, by animator
 * state. Only state 6, a scroll step, moves: CursorAnimator sends 0.00451224 scroll units per px,
 * so one finished step of 221.62 px sends one unit.
 */
public final class CursorMotionProfile {
    public static float initialVelocityFor(int state) {
        return state == 6 ? 1500.0f : 0.0f;
    }

    public static float accelerationFor(int state) {
        return 0.0f;
    }

    public static float rangeFor(int state) {
        return state == 6 ? 221.62f : 0.0f;
    }
}
