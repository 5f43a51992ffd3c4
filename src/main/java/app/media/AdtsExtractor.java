/*
 * Detects and reads a raw stream of frames marked by the 16-bit word 2935 (0x0B77). sniff skips
 * leading ID3 tags and then needs four such frames back to back. init registers the AdtsReader's
 * tracks, and each read call hands up to 2786 input bytes to that reader.
 */
package app.media;

import app.bytes.ByteStreamBuffer;
import app.cache.AppSupport;
import app.extractor.Extractor;
import app.extractor.ExtractorInput;
import app.player.ExtractorSession;
import java.io.IOException;

public final class AdtsExtractor implements Extractor {
    public final ByteStreamBuffer buffer;
    public final AdtsReader adtsReader;
    public boolean started;

    public AdtsExtractor() {
        adtsReader = new AdtsReader(null);
        buffer = new ByteStreamBuffer( 2786);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        ByteStreamBuffer packetBuffer = new ByteStreamBuffer(10);
        int startPos = 0;
        // Skip any leading ID3 tags.
        while (true) {
            input.peekFully((byte[]) packetBuffer.data, 0, 10, false);
            packetBuffer.setPosition(0);
            // 4801587 is the three bytes 'ID3'. The tag size comes after 3 version and flag bytes,
            // and the 10-byte header plus the tag body are added to startPos.
            if (packetBuffer.readUnsignedInt24() != 4801587) {
                break;
            }

            packetBuffer.skipBytes(3);
            int tagSize = packetBuffer.readVarInt();
            startPos += tagSize + 10;
            input.advancePeekPosition(tagSize, false);
        }

        input.peekPosition = 0;
        input.advancePeekPosition(startPos, false);
        int validObjectCount = 0;
        int searchPos = startPos;
        while (true) {
            input.peekFully((byte[]) packetBuffer.data, 0, 6, false);
            packetBuffer.setPosition(0);
            // On a mismatch the count resets and the scan restarts one byte further past the tags,
            // giving up after 8192 offsets.
            if (packetBuffer.readUnsignedShort() != 2935) {
                validObjectCount = 0;
                input.peekPosition = 0;
                ++searchPos;
                if (searchPos - startPos >= 8192) {
                    return false;
                }

                input.advancePeekPosition(searchPos, false);
            } else {
                ++validObjectCount;
                if (validObjectCount >= 4) {
                    return true;
                }

                byte[] frameData = (byte[]) packetBuffer.data;
                // The top five bits of byte 5 choose the size rule. Above 10, bytes 2 and 3 hold
                // an 11-bit count of 2-byte words minus one, so 0x01 and 0xFF give (511+1)*2 =
                // 1024 bytes. Otherwise AppSupport works it out from the top two and low six bits
                // of byte 4.
                int frameSize = frameData.length < 6 ? -1 : (frameData[5] & 248) >> 3 > 10 ? (((frameData[2] & 7) << 8 | frameData[3] & 255) + 1) * 2 : AppSupport.computeFrameSize((frameData[4] & 192) >> 6, frameData[4] & 63);
                if (frameSize == -1) {
                    return false;
                }

                // The 6 header bytes were already peeked, so only the rest of the frame is
                // skipped.
                frameSize -= 6;
                input.advancePeekPosition(frameSize, false);
            }
        }
    }

    @Override
    public void init(ExtractorSession output) {
        TrackIdGenerator idGenerator = new TrackIdGenerator();
        adtsReader.createTracks(output, idGenerator);
        output.endTracks();
    }

    @Override
    public int read(ExtractorInput input) throws IOException, InterruptedException {
        int bytesRead = input.read((byte[]) buffer.data, 0, 2786);
        if (bytesRead == -1) {
            return -1;
        }

        buffer.setPosition(0);
        buffer.setLimit(bytesRead);
        // The reader's time is set to zero only before the first data it sees.
        if (!started) {
            adtsReader.timeUs = 0L;
            started = true;
        }

        adtsReader.consume(buffer);
        return 0;
    }
}
