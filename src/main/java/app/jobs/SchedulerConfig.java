/*
 * Holds a clock and per-priority values and turns them into a retry delay, with value equality
 * over both fields.
 */
package app.jobs;

import app.priority.Priority;
import app.time.Clock;
import app.time.UptimeClock;

import java.util.Map;

public final class SchedulerConfig {
    public final Clock clock;
    public final Map values;

    /**
     * Null for either argument throws NullPointerException naming the missing one, and the clock
     * is checked first.
     */
    public SchedulerConfig(Clock clock2, Map map) {
        if (clock2 != null) {
            this.clock = clock2;
            if (map != null) {
                this.values = map;
                return;
            }
            throw new NullPointerException("Null values");
        }
        throw new NullPointerException("Null clock");
    }

    public final long computeDelay(Priority priority, long j, int i) {
        long now = j - ((UptimeClock) this.clock).now();
        // The priority must be a key in the map; otherwise this is null and reading base throws.
        SchedulerValues schedulerValues = (SchedulerValues) this.values.get(priority);
        long j2 = schedulerValues.base;
        long j3 = j2 > 1 ? j2 : 2;
        int i2 = i - 1;
        // The delay is base times 3^(attempt-1), stretched by a factor of at least 1, raised to
        // the time left and capped at limit. With base 1000, attempt 2 gives 1000*3*ln10000/ln1000
        // = 4000. Attempt 1 takes the log of 0, so the factor falls back to 1 and the delay is
        // 1000.
        return Math.min(Math.max(now, ((long) (((double) j2) * Math.pow(3.0d, (double) i2) * Math.max(1.0d, Math.log(10000.0d) / Math.log((double) (j3 * i2)))))), schedulerValues.limit);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SchedulerConfig) {
            SchedulerConfig schedulerConfig = (SchedulerConfig) obj;
            if (!this.clock.equals(schedulerConfig.clock) || !this.values.equals(schedulerConfig.values)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
