package androidx.fragment.app;

/**
 * Only a type: callers pass (IdentityMarker) null to pick the identity-matrix constructor of MultiRoleHolder.
 */
public final class IdentityMarker {
}
