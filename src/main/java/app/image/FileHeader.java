/*
 * Holds an archive's version and uncompressed size, which callers set on the fields directly. For
 * example, version 2 and size 100 print as version:2;uncompressedSize:100;
 */
package app.image;

/**
 * Header of a Linux image archive: its version and the size of its uncompressed entry stream.
 * The text form is the first section of a deployment checkpoint (see ArchiveCheckpoint).
 */
public final class FileHeader {
    public String version;
    public long uncompressedSize;

    public FileHeader(int kind) {
    }

    @Override
    public final String toString() {
        return "version:" + version + ";uncompressedSize:" + uncompressedSize + ";";
    }
}
