/*
 * Holds one fixed reference to an a0_2 instance, set at construction.
 */
package androidx.lifecycle;

public final class z_2 {
    public final a0_2 a;

    public z_2(a0_2 processLifecycleState) {
        this.a = processLifecycleState;
    }
}
