/*
 * One class plays several small roles, told apart by kind: a PAT section reader that registers a
 * program map reader per program, a parser wrapper, a reference counter with a callback, a texture
 * releaser and a version and tags pair. payload and extra are untyped, so each method casts them
 * to its own kind's types, and a call on the wrong kind throws.
 */
package app.download;

// The library kinds (media parsing, crypto info, refcount) split off from TaggedHolder; nothing in
// the app builds them, so this file stays out of the build (OUT.md).

import android.media.MediaCodec;
import android.net.Uri;
import android.opengl.GLES20;

import app.bytes.ByteStreamBuffer;
import app.extractor.ExtractorOutput;
import app.loading.InputSource;
import app.loading.Parser;
import app.manifest.Manifest;
import app.media.PatReader;
import app.media.ProgramMapReader;
import app.media.SectionConsumer;
import app.media.TrackIdGenerator;
import app.media.TsExtractor;
import app.playlist.ParserFactory;
import app.playlist.Playlist;
import app.util.BitReader;
import app.util.MediaSource;
import app.versioning.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The meaning of payload and extra depends on kind: 0 delegate, 3 crypto info, 4 PAT reader, 6
 * parser wrapper, 9 refcount, 10 empty, 11 version/tags. Methods cast to their own kind's types.
 */
public final class MediaHolder implements SectionConsumer, Parser, ParserFactory {
    /**
     * Only release3 and toString switch on kind; the other methods assume it already matches.
     */
    public int kind;
    public Object payload;
    public Object extra;

    public MediaHolder() {
        // Kind 10 skips the stream allocation.
        this(10);
    }

    /**
     * Writes the low 32 bits big-endian and drops higher bits, e.g. 0x100000002 writes 00 00 00
     * 02.
     */
    public static void writeUInt32(DataOutputStream dataOutputStream, long paramLong) throws IOException
    {
     // Each shift moves one byte to the low end and the mask keeps it, most significant first; the
     // bytes written match writeInt((int) paramLong).
     dataOutputStream.writeByte((int)(paramLong >>> 24) & 0xFF);
     dataOutputStream.writeByte((int)(paramLong >>> 16) & 0xFF);
      dataOutputStream.writeByte((int)(paramLong >>> 8) & 0xFF);
      dataOutputStream.writeByte((int)paramLong & 0xFF);
    }

    /**
     * payload must be a ParserFactory; the new wrapper shares this holder's extra list rather than
     * copying it.
     */
    @Override
  public final Parser createParser(Playlist playlist)
    {
        // Wraps the new parser and keeps the same extra list.
        return new MediaHolder(6, ((ParserFactory)this.payload).createParser(playlist), (List) this.extra);
    }

    /**
     * Empty, so no state is set up for any kind.
     */
    @Override
  public final void init(MediaSource timestampSource, ExtractorOutput output, TrackIdGenerator idGenerator) {

    }

    /**
     * Reads the entries of one PAT section into the BitReader's 4-byte buffer and registers a
     * program map reader on the extractor for each nonzero program number's PID.
     */
    @Override
  public final void consume(ByteStreamBuffer byteStreamBuffer)
    {
        // A nonzero first byte makes the whole section ignored.
        if (byteStreamBuffer.readByte() != 0)
        {
        return;
        }

      // After the first byte and these 7, the position is 8, where the entries begin.
      byteStreamBuffer.skipBytes(7);

      // Entries are 4 bytes each, so 12 remaining bytes give 3 entries. A tail under 4 bytes is
      // ignored.
      int j = (byteStreamBuffer.limit - byteStreamBuffer.position) / 4; // Кол-во программ

      for (int i = 0; i < j; ++i)
      {
        BitReader bitReader = (BitReader)this.payload;
        byteStreamBuffer.readBytes(bitReader.data, 0, 4);

        // The array is reused for every entry, so the reader must go back to bit 0 after each
        // refill.
        bitReader.setPosition(0);

        // Each entry is a 16-bit program number, 3 skipped bits and a 13-bit PID. Program number 0
        // registers no reader.
        int firstProgram = ((BitReader)this.payload).readBits(16);

        ((BitReader)this.payload).skipBits(3);


        if (firstProgram == 0) {
          ((BitReader)this.payload).skipBits(13);
        } else {
          // put replaces any reader already registered for the same PID.
          int programMapPID = ((BitReader)this.payload).readBits(13);
          ((TsExtractor)this.extra).payloadReaders.put(programMapPID, new PatReader(new ProgramMapReader((TsExtractor)this.extra, programMapPID)));

          ((TsExtractor)this.extra).getClass();
        }
      }

      ((TsExtractor)this.extra).getClass();
    }

    @Override
    public final Object parse(Uri uri, InputSource source) throws IOException {
        // payload must be a Parser whose result is a Manifest, or the cast throws.
        Manifest item = (Manifest)((Parser)this.payload).parse(uri, source);
        // The manifest is copied only for a non-empty list; otherwise it is returned as parsed.
        if ((this.extra != null) && (!((List)this.extra).isEmpty())) {
            return (Manifest)item.copy((List)this.extra);
        }
        return item;
    }

    /**
     * The default branch needs extra to hold at least 3 texture ids and a current GL context on
     * this thread. Nulling extra prevents a second delete.
     */
    public final void release3() {
        // Every kind except 9 takes the default path, which clears payload and deletes the
        // textures in extra.
        switch (this.kind) {
            default:
                this.payload = null;
                if (this.extra != null) {
                    // Deletes exactly 3 names starting at index 0; any further ids in the array
                    // are left alone.
                    GLES20.glDeleteTextures(3, (int[])this.extra, 0);
                    this.extra = null;
                }
                break;
            case 9:
                // Kind 9: the counter stays decremented even when this throws. The callback runs
                // once, when the count reaches exactly 0.
                int refs = ((AtomicInteger)this.payload).decrementAndGet();
                // Worked: a count of 1 drops to 0 and runs the callback; a second call drops to -1
                // and throws.
                if (refs < 0) {
                    throw new IllegalStateException("release() called on an object with refcount < 1");
                }
                if (refs == 0)
                {
                    Runnable callback = (Runnable)this.extra;
                    if (callback != null) {
                        callback.run();
                    }
                }
        }
    }

  /**
   * From 1 the count goes to 2 and passes; from 0 it reaches 1, fails the check and throws.
   */
  public final void retain2()
    {
  // Retaining after the count reached 0 throws, but the counter is still incremented.
  if (((AtomicInteger)payload).incrementAndGet() < 2)
    {
        throw new IllegalStateException("retain() called on an object with refcount < 1");
    }

    }

    @Override
  public final String toString() {
        switch (this.kind) {
            case 11:
                // Only kind 11 has a custom format.
                return String.format("VersionTagsTuple<%s, %s>", (Version) this.payload, (Map) this.extra);
            default:
                return super.toString();
        }
    }

    @Override
  public final Parser createParser()
    {
    return new MediaHolder(6, ((ParserFactory)payload).createParser(), (List) extra);
    }


  /**
   * Stores both objects without checks, so the caller must match them to the kind.
   */
  public MediaHolder(int paramInt, Object first, Object second)
    {
        kind = paramInt;
     payload = first;
     extra = second;
      }

    /**
     * Every kind other than 10 gets a byte buffer (initial capacity 512) in payload and a
     * DataOutputStream writing into it in extra.
     */
    public MediaHolder(int kind) {
        this.kind = kind;
        // Kind 10 leaves both fields null.
        if (kind != 10) {
            this.payload = new ByteArrayOutputStream(512);
            this.extra = new DataOutputStream((ByteArrayOutputStream)this.payload);
        }
    }

    public MediaHolder(MediaCodec.CryptoInfo cryptoInfo) {
        this.kind = 3;
        this.payload = cryptoInfo;
        // Starts with an empty 0/0 pattern.
        this.extra = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    public MediaHolder(MediaCodec.CryptoInfo cryptoInfo, int kind) {
        // The kind argument is ignored; the kind is always 3.
        this(cryptoInfo);
    }

    /**
     * payload stays null.
     */
    public MediaHolder(Object value, int kind) {
        this.kind = kind;
        this.extra = value;
    }

    /**
     * The callback may be null; then reaching zero runs nothing.
     */
    public MediaHolder(Runnable callback) {
        this.kind = 9;
        // Starts holding one reference.
        this.payload = new AtomicInteger(1);
        this.extra = callback;
    }

    public MediaHolder(TsExtractor tsExtractor) {
        this.kind = 4;
        this.extra = tsExtractor;
        // The 4-byte buffer holds one PAT entry.
        this.payload = new BitReader(new byte[4]);
    }

    /**
     * With the same object in both fields, either one can be read as the delegate.
     */
    public MediaHolder(PromptDelegate container) {
        this.kind = 0;
        this.extra = container;
        // The same object is stored in both fields.
        this.payload = container;
    }
}
