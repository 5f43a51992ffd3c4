/*
 * Holds one of several unrelated payloads, chosen by constructor and recorded in kind: a 4x4 float
 * matrix worked through android.opengl.Matrix, or a pool of Rects treated as a damage region. The
 * matrix methods and the region methods each cast k to their own type, so calling one role's
 * method on the other role's holder throws ClassCastException. Region rects live in the pool's
 * delegate list, and only its first used entries count.
 */
package androidx.fragment.app;

import android.graphics.Rect;
import android.opengl.Matrix;

import java.util.ArrayList;

import ui.support.MultiRoleDelegate;

/**
 * The app's merged holder. Its roles, by constructor:
 * (IdentityMarker) and (22): a 4x4 GL matrix, column-major float[16] in k, starting as identity;
 * (MultiRoleDelegate pool): a damage region, whose rects are the pool's rects in use;
 * (l, k, kind): two values for the owner of that kind (23 Linux window, 25 prompt, 29 toast host).
 */
public final class MultiRoleHolder {
    public final int kind;
    public Object k;
    public Object l;

    public MultiRoleHolder(IdentityMarker unused) {
        this(22);
    }

    public MultiRoleHolder(int kind) {
        this.kind = kind;
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        this.k = m;
    }

    public MultiRoleHolder(MultiRoleDelegate pool) {
        this.kind = 16;
        this.k = pool;
    }

    public MultiRoleHolder(Object l, Object k, int kind) {
        this.kind = kind;
        this.l = l;
        this.k = k;
    }

    /** Translates the matrix by (tx, ty). */
    public final void translate(float tx, float ty) {
        Matrix.translateM((float[]) k, 0, tx, ty, 0.0f);
    }

    /** out = this x b; out may be b. */
    public final void multiply(MultiRoleHolder b, MultiRoleHolder out) {
        // The product goes to a temporary first, so out may be this or b without multiplyMM
        // reading half-written values.
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, (float[]) k, 0, (float[]) b.k, 0);
        System.arraycopy(result, 0, (float[]) out.k, 0, 16);
    }

    /**
     * Perspective projection for an eye at the origin looking down -z: x and y are scaled by the
     * focal values (negative, as PerspectiveProjection.focalScale is) and divided by the distance.
     */
    public final void setPerspective(float focalX, float focalY) {
        float[] m = (float[]) k;
        float near = 1.0f, far = 1000.0f;
        java.util.Arrays.fill(m, 0.0f);
        m[0] = -focalX;
        m[5] = -focalY;
        // With near 1 and far 1000 this is -1001/999, about -1.002, and m[14] below is -2000/999,
        // about -2.002.
        m[10] = -(far + near) / (far - near);
        m[11] = -1.0f;
        m[14] = -2.0f * far * near / (far - near);
    }

    /** Adds a copy of r to the damaged rects. */
    public final void add(Rect r) {
        // Empty rects are dropped, so they never take a pool slot.
        if (r.isEmpty()) return;
        ((MultiRoleDelegate) k).obtain().set(r);
    }

    /** True when r meets a damaged rect. */
    public final boolean intersects(Rect r) {
        MultiRoleDelegate pool = (MultiRoleDelegate) k;
        ArrayList<Rect> rects = (ArrayList<Rect>) pool.delegate;
        // Only the first used entries count; list entries past used are not part of the region.
        for (int i = 0; i < pool.used; i++) {
            if (Rect.intersects(rects.get(i), r)) return true;
        }
        return false;
    }

    /** Clips r to the damaged area: the union of r with each damaged rect; empty when none. */
    public final void clip(Rect r) {
        MultiRoleDelegate pool = (MultiRoleDelegate) k;
        ArrayList<Rect> rects = (ArrayList<Rect>) pool.delegate;
        Rect out = new Rect();
        Rect part = new Rect();
        for (int i = 0; i < pool.used; i++) {
            // Each overlap of r with a damaged rect is unioned into out. For example, r
            // (0,0,10,10) and damaged (5,5,20,20) give (5,5,10,10). With no overlap at all, r ends
            // as the empty rect (0,0,0,0).
            if (part.setIntersect(r, rects.get(i))) out.union(part);
        }
        r.set(out);
    }
}
