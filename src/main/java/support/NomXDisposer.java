/*
 * Holds one window reference, fixed at construction, for the code that later processes it.
 */
package support;

/**
 * A closed NomX window whose X screen is to be given back (MultiRoleTask kind 24, on the GL thread).
 */
public final class NomXDisposer {
    public final Object window;

    public NomXDisposer(Object window) {
        this.window = window;
    }
}
