package androidx.fragment.app;

/**
 * Only a type: callers pass (h_2) null to pick the identity-matrix constructor of i_2.
 */
public final class h_2 {
}
