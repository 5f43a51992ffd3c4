package app.download;

/**
 * The meaning of payload and extra depends on kind: 1 the scene's resource holder (extra is the
 * LicenseManager, payload the busy-loop task of the settings page), 2 the phantom-process guide's
 * handler.
 */
public final class TaggedHolder {
    public int kind;
    public Object payload;
    public Object extra;

    /**
     * payload stays null.
     */
    public TaggedHolder(Object value, int kind) {
        this.kind = kind;
        this.extra = value;
    }
}
