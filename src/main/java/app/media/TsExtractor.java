/*
 * Demultiplexes an MPEG transport stream of 188-byte packets that each start with the sync byte
 * 'G'. sniff needs five such packets in a row at one offset. Each read call refills a 9400-byte
 * buffer, finds the next sync byte and hands the packet body, with payload-start and random-access
 * flags, to the reader registered for its PID; at first only PID 0 has one, a PAT reader. Once
 * started, read builds a PromptValidator from a known duration, and while that holds a seek, read
 * binary-searches byte positions by PCR time instead of parsing. read returns 0 to be called
 * again, -1 at end of input, or the result of seekToPosition.
 */
package app.media;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import app.bytes.ByteStreamBuffer;
import app.config.StreamConfig;
import app.download.TaggedHolder;
import app.extractor.Extractor;
import app.extractor.ExtractorInput;
import app.extractor.ExtractorOutput;
import app.extractor.SearchState;
import app.extractor.SeekResult;
import app.parser.ParserException;
import app.player.ExtractorSession;
import app.player.MediaConstants;
import app.source.MediaSource;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class TsExtractor implements Extractor {
    public final List<MediaSource> sources;
    public final SparseArray<TsPayloadReader> payloadReaders;
    public final SparseBooleanArray pmtPids;
    public final SparseBooleanArray seenPids;
    public final ByteStreamBuffer tsBuffer;
    public final StreamConfig config;
    public final TimestampAdjuster timestamps;
    public boolean started;
    public PromptValidator pendingSeek;
    public int skippedBytes;

    public ExtractorOutput output;
    public TsPayloadReader sectionReader;
    public int pcrPid;
    public boolean outputReady;

    public TsExtractor(
            MediaSource source,
            StreamConfig cfg) {
        this.config = cfg;
        this.sources = Collections.singletonList(source);
        // Holds 50 packets (9400 bytes). read compacts it when less than one packet of room is
        // left at the end, and sniff borrows the same array for its 940-byte peek.
        this.tsBuffer = new ByteStreamBuffer(new byte[50 * 188], 0);
        this.seenPids = new SparseBooleanArray();
        this.pmtPids = new SparseBooleanArray();
        this.payloadReaders = new SparseArray<>();
        SparseIntArray continuityCounters = new SparseIntArray();
        this.timestamps = new TimestampAdjuster();
        // -1 stands for no PCR PID and is passed as is to the PromptValidator.
        this.pcrPid =  -1;
        this.seenPids.clear();
        this.payloadReaders.clear();
        SparseArray<TsPayloadReader> initialReaders =
                new SparseArray<>();

        int initialCount = initialReaders.size();
        for (int i = 0; i < initialCount; i++) {
            payloadReaders.put(initialReaders.keyAt(i), initialReaders.valueAt(i));
        }

        // PID 0 gets the PAT reader, which is given this extractor through a TaggedHolder.
        payloadReaders.put(0, new PatReader(new TaggedHolder(this)));
        sectionReader = null;
    }

    @Override
    public int read(ExtractorInput input) throws IOException, InterruptedException {
        AtomicInteger atomic = MediaConstants.COUNTER;
        long streamLength = input.length;
        if (started) {
            if (!outputReady) {
                outputReady = true;
                // -9223372036854775807 marks an unknown duration. Without a duration no
                // PromptValidator is made, so the PCR search below is never entered. outputReady
                // makes this block run once.
                if (timestamps.durationUs != -9223372036854775807L) {
                    pendingSeek = new PromptValidator(
                            timestamps.adjuster,
                            timestamps.durationUs,
                            streamLength,
                            pcrPid);
                }
            }

            PromptValidator pendingSeek = this.pendingSeek;
            // Each pass of the search loop narrows the floor and ceiling byte bounds held in the
            // SearchState.
            if (pendingSeek != null && pendingSeek.seekOperation != null) {
                // Binary search over the stream for the PCR closest to the seek target.
                PcrTimestampSeeker seeker = (PcrTimestampSeeker) pendingSeek.timestampSeeker;
                long targetPosition;
                searchLoop:
                while (true) {
                    SearchState state = (SearchState) pendingSeek.seekOperation;
                    long floorPosition = state.floorBytePosition;
                    long ceilingPosition = state.ceilingBytePosition;
                    targetPosition = state.nextSearchBytePosition;
                    // Once the bounds are within minimumSearchRange bytes, the search ends and the
                    // input is sent to the floor position.
                    if (ceilingPosition - floorPosition <= pendingSeek.minimumSearchRange) {
                        pendingSeek.markSeekOperationFinished();
                        return PromptValidator.seekToPosition(input, floorPosition);
                    }

                    long bytesToSkip = targetPosition - input.position;
                    // Backward jumps, and jumps of more than 262144 bytes, are not done by
                    // skipping. The loop breaks and read returns seekToPosition for the next
                    // search position, so the caller moves the input and calls read again with the
                    // same SearchState.
                    if (bytesToSkip < 0L || bytesToSkip > 262144L) {
                        break;
                    }
                    input.skipFully((int) bytesToSkip);

                    input.peekPosition = 0;
                    long searchStart = input.position;
                    // Peeks at most 112800 bytes (600 packets), fewer near the stream's end,
                    // without consuming them.
                    int bytesToSearch = (int) Math.min(112800L, input.length - searchStart);
                    ByteStreamBuffer packetBuffer = seeker.packetBuffer;
                    packetBuffer.resetWithLimit(bytesToSearch);
                    input.peekFully((byte[]) packetBuffer.data, 0, bytesToSearch, false);
                    int bufferLimit = packetBuffer.limit;
                    long lastPacketEnd = -1L;
                    long lastPcrPacketStart = -1L;
                    long lastPcrTimeUs = -9223372036854775807L;
                    while (true) {
                        int packetStart = packetBuffer.position;
                        SeekResult result;
                        search:
                        {
                            if (packetBuffer.limit - packetStart >= 188) {
                                byte[] packetData = (byte[]) packetBuffer.data;
                                // Resyncs on the next 'G'. A packet is parsed only if all 188
                                // bytes from there lie inside the peeked window.
                                while (packetStart < bufferLimit && packetData[packetStart] != 'G') {
                                    packetStart++;
                                }
                                int packetEnd = packetStart + 188;
                                if (packetEnd <= bufferLimit) {
                                    packetBuffer.setPosition(packetStart);
                                    // Read the PCR from the adaptation field of a packet on the PCR PID.
                                    long pcrValue = -9223372036854775807L;
                                    if (packetBuffer.limit - packetBuffer.position >= 5) {
                                        int header = packetBuffer.readInt();
                                        // A packet is checked only if three things hold: the error
                                        // bit (8388608, 0x800000) is clear, the PID in bits 8 to
                                        // 20 (mask 2096896, 0x1FFF00) is the seeker's PCR PID, and
                                        // an adaptation field is present (bit 32).
                                        if ((header & 8388608) == 0 && (header & 2096896) >> 8 == seeker.pcrPid
                                                && (header & 32) != 0) {
                                            // The adaptation field must be at least 7 bytes long,
                                            // and its flags byte must have the PCR bit (16) set.
                                            if (packetBuffer.readByte() >= 7
                                                    && packetBuffer.limit - packetBuffer.position >= 7
                                                    && (packetBuffer.readByte() & 16) == 16) {
                                                byte[] pcrBytes = new byte[6];
                                                packetBuffer.readBytes(pcrBytes, 0, 6);
                                                // Builds the 33-bit PCR base from the first four
                                                // bytes and the top bit of the fifth. For example,
                                                // bytes 00 00 00 01 80 give (1 << 1) | 1 = 3. The
                                                // 9-bit extension is not used.
                                                pcrValue = (pcrBytes[0] & 0xffL) << 25
                                                        | (pcrBytes[1] & 0xffL) << 17
                                                        | (pcrBytes[2] & 0xffL) << 9
                                                        | (pcrBytes[3] & 0xffL) << 1
                                                        | (pcrBytes[4] & 0xffL) >> 7;
                                            }
                                        }
                                    }

                                    pcrCheck:
                                    {
                                        if (pcrValue != -9223372036854775807L) {
                                            long pcrTimeUs = seeker.adjuster.adjustTsTimestamp(pcrValue);
                                            long resultPosition;
                                            // A positive adjusted time with no earlier candidate
                                            // in this window gives type -1, which makes this time
                                            // and searchStart the new ceiling. After a candidate,
                                            // it gives type 0 at that candidate's packet.
                                            if (pcrTimeUs > 0L) {
                                                if (lastPcrTimeUs == -9223372036854775807L) {
                                                    result = new SeekResult(-1, pcrTimeUs, searchStart);
                                                    break search;
                                                }
                                                resultPosition = searchStart + lastPcrPacketStart;
                                            } else {
                                                // A time 100000 or more below zero is kept as the
                                                // latest candidate and the scan goes on. A time less
                                                // than 100000 below zero, or zero itself, is found
                                                // at this packet. For example, -150000 is kept,
                                                // while -40000 ends the search here.
                                                if (pcrTimeUs + 100000L <= 0L) {
                                                    lastPcrPacketStart = packetStart;
                                                    lastPcrTimeUs = pcrTimeUs;
                                                    break pcrCheck;
                                                }
                                                resultPosition = searchStart + packetStart;
                                            }
                                            result = new SeekResult(0, -9223372036854775807L, resultPosition);
                                            break search;
                                        }
                                    }

                                    packetBuffer.setPosition(packetEnd);
                                    lastPacketEnd = packetEnd;
                                    continue;
                                }
                            }

                            // When the window runs out, a kept candidate gives type -2, raising
                            // the floor to its time and to the byte after the last whole packet
                            // scanned. With no candidate, NOT_FOUND is returned.
                            if (lastPcrTimeUs != -9223372036854775807L) {
                                result = new SeekResult(-2, lastPcrTimeUs, searchStart + lastPacketEnd);
                            } else {
                                result = SeekResult.NOT_FOUND;
                            }
                        }

                        int resultType = result.type;
                        // Type -3 ends the search and sends the input to the position being
                        // searched.
                        if (resultType == -3) {
                            pendingSeek.markSeekOperationFinished();
                            return PromptValidator.seekToPosition(input, targetPosition);
                        }

                        long resultTimeUs = result.timestampToUpdate;
                        targetPosition = result.bytePositionToUpdate;
                        // Each narrowing interpolates the next search position between the updated
                        // floor and ceiling, by their times and bytes, and loops again.
                        if (resultType == -2) {
                            state.floorTimePosition = resultTimeUs;
                            state.floorBytePosition = targetPosition;
                            state.nextSearchBytePosition = SearchState.calculateNextSearchBytePosition(
                                    0L, resultTimeUs, state.ceilingTimePosition,
                                    targetPosition, state.ceilingBytePosition, 0L);
                            continue searchLoop;
                        }

                        if (resultType == -1) {
                            state.ceilingTimePosition = resultTimeUs;
                            state.ceilingBytePosition = targetPosition;
                            state.nextSearchBytePosition = SearchState.calculateNextSearchBytePosition(
                                    0L, state.floorTimePosition, resultTimeUs,
                                    state.floorBytePosition, targetPosition, 0L);
                            continue searchLoop;
                        }

                        // Any type other than 0, -1, -2 or -3 is rejected.
                        if (resultType != 0) {
                            throw new IllegalStateException("Invalid case");
                        }

                        pendingSeek.markSeekOperationFinished();
                        long bytesToResult = targetPosition - input.position;
                        // For type 0 the search ends. The input skips straight to the found packet
                        // when it lies 0 to 262144 bytes ahead, and seekToPosition is still
                        // returned with that position.
                        if (bytesToResult >= 0L && bytesToResult <= 262144L) {
                            input.skipFully((int) bytesToResult);
                        }
                        break searchLoop;
                    }
                }

                return PromptValidator.seekToPosition(input, targetPosition);
            }
        }

        ByteStreamBuffer tsBuffer = this.tsBuffer;
        byte[] tsData = (byte[]) tsBuffer.data;
        int position = tsBuffer.position;
        int PACKET_SIZE = 188;
        // When less than one packet of room remains after the read position, the unread bytes are
        // copied to the front. For example, position 9300 with limit 9400 moves 100 bytes.
        if (9400 - position < PACKET_SIZE) {
            int remaining = tsBuffer.limit - position;
            if (remaining > 0) {
                System.arraycopy(tsData, position, tsData, 0, remaining);
            }

            tsBuffer.reset(tsData, remaining);
        }

        while (true) {
            // Reads until at least one whole packet is buffered. A -1 from the input ends
            // extraction, even with a partial packet left.
            int limit = tsBuffer.limit;
            if ((limit - tsBuffer.position) >= PACKET_SIZE) {
                break;
            }
            int read = input.read(tsData, limit, 9400 - limit);
            if (read == -1) {
                return -1;
            }

            tsBuffer.setLimit(limit + read);
        }

        int startOfData = tsBuffer.position;
        int limit = tsBuffer.limit;

        byte[] data = (byte[]) tsBuffer.data;
        int startOfPacket;
        // Bytes before the next 'G' are dropped.
        for (startOfPacket = startOfData; startOfPacket < limit; ++startOfPacket) {
            if (data[startOfPacket] == 'G') {
                break;
            }
        }

        tsBuffer.setPosition(startOfPacket);
        int endOfPacket = startOfPacket + 188;
        // Bytes skipped while no whole packet fits are added up across calls. More than 376 (two
        // packets) raises ParserException, and finding a whole packet resets the count.
        if (endOfPacket > limit) {
            skippedBytes += (startOfPacket - startOfData);
            if (skippedBytes > 2 * 188) {
                throw new ParserException("Cannot find sync byte. Most likely not a Transport Stream.");
            }
        } else {
            skippedBytes = 0;
        }

        int endOfData = tsBuffer.limit;
        // A partial packet stays in the buffer for the next call.
        if (endOfPacket > endOfData) {
            return 0;
        }

        int tsPacketHeader = tsBuffer.readInt();
        // Packets with the error bit set are skipped whole.
        if ((8388608 & tsPacketHeader) != 0) {
            tsBuffer.setPosition(endOfPacket);
            return 0;
        }

        // Bit 1: payload unit start, bit 2: random access indicator.
        int packetFlags = (4194304 & tsPacketHeader) != 0 ? 1 : 0;
        // The 13-bit PID comes from header bits 8 to 20.
        int pid =  (2096896 & tsPacketHeader) >> 8;
        boolean adaptationFieldExists = (32 & tsPacketHeader) != 0;

        TsPayloadReader payloadReader;
        boolean hasPayload = (16 & tsPacketHeader) != 0;

        // Readers are looked up only for packets that carry a payload (bit 16). Other packets are
        // stepped over.
        if (hasPayload) {
            payloadReader = payloadReaders.get(pid);
        } else {
            payloadReader = null;
        }

        if (payloadReader != null) {
            if (adaptationFieldExists) {
                int adaptationFieldLength = tsBuffer.readByte();
                // Only the flags byte after the length is read, and its bit 64 is the
                // random-access flag. The remaining length - 1 bytes are skipped.
                packetFlags |= (tsBuffer.readByte() & 64) != 0 ? 2 : 0;
                tsBuffer.skipBytes(adaptationFieldLength - 1);
            }

            // Narrowing the limit to the packet end keeps the reader inside this packet. The full
            // limit is restored afterwards.
            tsBuffer.setLimit(endOfPacket);
            payloadReader.consume(packetFlags, tsBuffer);
            tsBuffer.setLimit(endOfData);
        }

        // The position moves to the packet end whatever the reader consumed.
        tsBuffer.setPosition(endOfPacket);
        return 0;
    }

    @Override
    public boolean sniff(ExtractorInput input)
            throws IOException, InterruptedException {
        byte[] headerBuffer = (byte[]) tsBuffer.data;
        // Needs 940 bytes. The peek fills tsBuffer's array without touching its position or limit.
        input.peekFully(headerBuffer, 0, 5 * 188, false);

        // Look for an offset where five consecutive packets start with the sync byte.
        for (int jIndex = 0; jIndex < 188; jIndex++) {
            boolean isSyncPoint = true;
            for (int nIndex = 0; nIndex < 5; nIndex++) {
                // Offset j is a sync point when bytes j, j+188, ..., j+752 are all 'G'. For
                // example, j=3 checks 3, 191, 379, 567 and 755. The first matching offset is
                // skipped, so reading starts on a packet.
                if (headerBuffer[jIndex + nIndex * 188] != 'G') {
                    isSyncPoint = false;
                    break;
                }
            }
            if (isSyncPoint) {
                input.skipFully(jIndex);
                return true;
            }
        }

        return false;
    }

    @Override
    public void init(ExtractorSession frameworkSession) {
        // Only keeps the session as the output; no tracks are made here.
        output = frameworkSession;
    }
}
