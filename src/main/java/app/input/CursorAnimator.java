/*
 * Runs an eased scroll animation. startMove arms it and queues it on the cursor's frame sender.
 * Each run() integrates velocity over the time since the last frame and sends the distance gained
 * to the host as a signed scroll event aimed at targetPoint. It then re-queues itself until it
 * finishes. It runs undamped until tryFinish has been called once; after that every frame is
 * damped toward a range and checked for the end, and state returns to 1 when it stops.
 */
package app.input;

import android.view.Choreographer;

import app.projection.Point2F;

public final class CursorAnimator implements Runnable {
    public final VirtualCursor cursor;
    public final Point2F targetPoint;
    public long startTime;
    public float distance;
    public float velocity;
    /**
     * Scales both the range to travel and the damping. Each startMove in the same direction during
     * a run raises it by one.
     */
    public int multiplier;
    public int state;
    public boolean needsRedraw;
    public boolean reverse;
    public boolean active;

    public CursorAnimator(VirtualCursor virtualCursor) {
        cursor = virtualCursor;
        Choreographer.getInstance();
        targetPoint = new Point2F();
        state = 1;
    }

    public final void startMove(float x, float y, boolean reverse) {
        Point2F point = targetPoint;
        point.x = x;
        point.y = y;

        // The same direction while already running extends the current run instead of restarting
        // it, so a second call doubles the range.
        if (this.reverse == reverse) {
            if (state == 6) {
                multiplier++;
                return;
            }
        }

        this.reverse = reverse;
        state = 6;
        multiplier = 1;
        startTime = System.nanoTime();
        distance = 0.0F;
        VirtualCursor vc = cursor;
        velocity = CursorMotionProfile.initialVelocityFor(6);
        needsRedraw = false;
        active = true;
        vc.sender.enqueue(this);
    }

    public final boolean tryFinish() {
        float dist = distance;
        float threshold;
        if (state == 2) {
            threshold = 0.0F;
        } else {
            float mult = multiplier;
            // For example, multiplier 2 in state 5 gives 2 × screenHeight × 0.49, and state 2 ends
            // at any distance.
            threshold = mult * (this.state == 5 ?
                    (((InputController) cursor.host.data).host.screenHeight * 0.7F) * 0.7F : CursorMotionProfile.rangeFor(this.state));
        }
        // The 1-unit allowance ends the run just short of the exact range. Otherwise needsRedraw
        // switches run() into damped mode.
        if (dist > threshold - 1.0F) {
            this.state = 1;
            active = false;
            cursor.sender.runNow(this);
            return true;
        }
        needsRedraw = true;
        return false;
    }

    /**
     * Ends a running animation at once, as a finished tryFinish does, without sending more steps.
     */
    public final void stop() {
        this.state = 1;
        active = false;
        cursor.sender.runNow(this);
    }

    @Override
    public final void run() {

        long now = System.nanoTime();
        float dt = (now - startTime) / 1e9f; // delta in seconds
        float stepDelta = 0f;

        // Frames less than 1 ms apart send nothing and keep startTime, so the elapsed time adds up
        // until the next frame.
        if (!(dt < 0.001f)) {
            startTime = now;
            float dampFactor = 1f;

            // Velocity after this frame's acceleration
            float v0 = velocity;
            float v1 = v0 + CursorMotionProfile.accelerationFor(this.state) * dt;

            // Use mid-point velocity for distance accumulation
            float avgVelocity = 0.5f * (v0 + v1);

            float thr;
            if (state == 2) {
                thr = 0f;
            } else {
                float mult = multiplier;
                thr = mult * (state == 5 ?
                        (((InputController) cursor.host.data).host.screenHeight * 0.7f) * 0.7f : CursorMotionProfile.rangeFor(state));
            }

            // Damping falls with the square of progress: multiplier 1 at half the range gives 1 −
            // 0.25 = 0.75, and it reaches 0 at the range.
            if (thr != 0f && needsRedraw) {
                double ratio = distance / thr;
                dampFactor = multiplier * (1f - (float) Math.pow(ratio, 2));
            }

            velocity = v1;                              // persist updated velocity

            // Distance added this very frame (dP)
            float dP = avgVelocity * dampFactor * dt;

            stepDelta = 2f * Math.abs(dP) * 0.451224f * 0.005f;

            CursorMotionState event = cursor.event;
            float dx = reverse ? -stepDelta : stepDelta;
            event.action = 1;
            event.toolMode = 2;
            long sequence = CursorMotionState.sequence += 10000L;
            event.startTime = 0L;
            event.eventTime = sequence;
            event.scroll = dx;
            // The shared event is aimed at targetPoint only for this call and pointed back at the
            // cursor position right after, because VirtualCursor sends the same object.
            event.coordinates = targetPoint;
            cursor.host.handleEvent(event);
            cursor.event.coordinates = cursor.position;

            distance += Math.abs(dP);                   // accumulate distance
        }

        // The finish check runs only once needsRedraw is set; before that the animator re-queues
        // unconditionally.
        if (!needsRedraw || !tryFinish()) {
            cursor.sender.enqueue(this);
        }
    }

}
