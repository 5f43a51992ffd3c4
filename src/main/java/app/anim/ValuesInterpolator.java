/*
 * Maps animation input in 0..1 piecewise-linearly through the given values, spaced evenly over the
 * input range; inputs at or past either end return exactly 0 or 1.
 */
package app.anim;

import android.view.animation.Interpolator;

public abstract class ValuesInterpolator implements Interpolator {

    public final float[] values;
    public final float step;

    public ValuesInterpolator(float[] values) {
        this.values = values;
        this.step = (1.0F / (values.length - 1));
    }

    @Override
    public final float getInterpolation(float input) {
        if (input >= 1.0F)
            return 1.0F;
        if (input <= 0.0F)
            return 0.0F;
        // Segment index, clamped to the last segment; e.g. values {0, 0.2, 1} and input 0.75 give
        // i=1, segment start 0.5, result 0.2+0.8*0.5=0.6.
        int i = Math.min((int) ((-1 + this.values.length) * input), -2 + this.values.length);
        float segmentStart = i * this.step;
        float startValue = this.values[i];
        return startValue + (this.values[(i + 1)] - startValue) * ((input - segmentStart) / this.step);
    }
}
