/*
 * Turns each buffer handed to consume into one timed SCTE-35 sample on an extractor track, and
 * separately lets drainQueue hand queued callbacks to their executors. The three untyped fields
 * are reused across roles. init stores the timestamp source in handle and the track output in
 * target, while drainQueue locks on handle and reads target as its queue. init must run before
 * consume, because consume casts both fields back without checking them.
 */
package app.gms.bridge;

// The library kinds (SCTE-35 section reader, task queue drain) split off from DesktopHandler;
// nothing in the app builds them, so this file stays out of the build (OUT.md).

import androidx.fragment.app.MultiRoleHolder;
import androidx.lifecycle.MultiRoleProvider;
import app.billing.DispatchTask;
import app.billing.EglBaseImpl;
import app.bridge.ErrorDialog;
import app.bytes.ByteStreamBuffer;
import app.deploy.ProgressUpdater;
import app.download.ImageExtractor;
import app.download.VrScene;
import app.media.SectionReader;
import app.media.TrackIdGenerator;
import app.touch.AppLog;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import extract.OutputSink;
import extract.SampleOutput;
import format.SampleFormat;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import server.Header;
import server.RequestHandler;
import source.ExtractorSession;
import tasks.Outcome;
import tasks.QueuedCallback;
import tasks.Task;
import timing.MediaSource;
import ui.support.MultiRoleDelegate;

/**
 * Kind picks the role and what handle, target and active hold. Kinds 0 and 2 keep their
 * constructor arguments, kind 3 starts an HTTP server thread, and kind 6 clears everything. init
 * and consume treat handle as a timestamp source and target as a sample output.
 */
public final class SectionHandler implements SectionReader
{
    // what handle, target and active hold depends on kind
    public final int kind;
    /**
     * Kind 0 stores the name here and the int constructor stores a lock object. init then replaces
     * it with the timestamp source.
     */
    public Object handle;
    /**
     * Kind 0 stores the package name and init stores the track output. The int constructor leaves
     * it null, so drainQueue on such an object returns at once until a queue is assigned.
     */
    public Object target;
    /**
     * For consume this records whether the format with the offset has gone out. For drainQueue it
     * records whether a drain is running.
     */
    public boolean active;

    /**
     * Kind 0 always puts the gms package name in target. The name goes in handle and the flag in
     * active.
     */
    public SectionHandler(String name, boolean disableToast)
    {
        this.kind = 0;
        this.target = "com.google.android.gms";
        this.handle = name;
        this.active = disableToast;
    }

    /**
     * Kind 6 leaves handle, target and active null or false. Every kind except 5 and 6 gets a
     * fresh Object in handle, which drainQueue synchronizes on.
     */
    public SectionHandler(int kind) {
        this.kind = kind;

        switch(kind) {
            // Kind 5 assigns nothing, so all three fields keep their defaults.
            case 5:

                break;
            case 6:
                this.handle = null;
                this.active = false;
                this.target = null;
                break;
            default:
                this.handle = new Object();
                break;
        }
    }

    @Override
    public final void init(MediaSource adjuster, OutputSink output, TrackIdGenerator idGenerator) {
        // handle becomes the timestamp source and target the track output, which is what consume
        // casts them back to.
        this.handle = adjuster;
        // The id must be generated before trackId and formatId are read. checkInitialized runs
        // before each read.
        idGenerator.generateNewId();
        idGenerator.checkInitialized();
        int trackId = idGenerator.trackId;
        // The session is asked for the track under the id just generated, and the output it
        // returns receives the format and every later sample.
        SampleOutput trackOutput = ((ExtractorSession) output).track(trackId, 4);
        this.target = trackOutput;
        idGenerator.checkInitialized();
        // This first format carries only the id and the MIME type. consume later sends a second
        // one that adds the offset.
        trackOutput.format(SampleFormat.create(idGenerator.formatId, "application/x-scte35"));
    }

    @Override
    public final void consume(ByteStreamBuffer data) {
        boolean formatSent = this.active;
        // marks an unset time
        long unset = -9223372036854775807L;
        // Until the source reports an offset, incoming data is dropped. Once the format carrying
        // the offset is sent, active stays true, so it is sent only once.
        if (!formatSent) {
            if (((MediaSource) this.handle).getOffset() == -9223372036854775807L) {
                return;
            }
            ((SampleOutput) this.target).format(SampleFormat.createWithOffset("application/x-scte35", ((MediaSource) this.handle).getOffset()));
            this.active = true;
        }
        // The whole readable part of the buffer is one sample. For example, position 3 and limit
        // 20 give a 17-byte sample.
        int size = data.limit - data.position;
        ((SampleOutput) this.target).sampleData(size, data);
        SampleOutput trackOutput = (SampleOutput) this.target;
        MediaSource adjuster = (MediaSource) this.handle;
        long timeUs;
        // With a previous timestamp, the time is base offset plus that timestamp. Otherwise the
        // first timestamp is used, and Long.MAX_VALUE is mapped to the unset marker.
        if (adjuster.lastSampleTimestamp != -9223372036854775807L) {
            // For example, baseOffset 1000000 and lastSampleTimestamp 40000 give a sample time of
            // 1040000.
            timeUs = adjuster.baseOffset + adjuster.lastSampleTimestamp;
        } else {
            timeUs = adjuster.firstSampleTimestamp;
            if (timeUs == Long.MAX_VALUE) {
                timeUs = unset;
            }
        }
        // The size and offset 0 tie this metadata to the bytes written just above.
        trackOutput.sampleMetadata(timeUs, 1, size, 0, null);
    }

    /**
     * A null queue returns at once. active lets only one caller drain at a time, and any others
     * return immediately.
     */
    public final void drainQueue(Outcome outcome) {
        synchronized(this.handle) {
            if (((Queue) this.target) == null || this.active) {
                return;
            } else this.active = true;
        }
        // Each pass polls under the lock and dispatches outside it, so the lock is held only for
        // the poll.
        while (true) {
            QueuedCallback queued;
            synchronized(this.handle) {
                queued = (QueuedCallback)((Queue) this.target).poll();
                // active is cleared in the same locked block that finds the queue empty, so a new
                // drain can start only after this one has stopped.
                if (queued == null) {
                    this.active = false;
                    return;
                }
            }

            // Every polled item is cast to Task, so the queue must hold only Task objects.
            Task entry = (Task) queued;
            // Entries with a null callback are skipped. Dispatch runs on each entry's own
            // executor, outside both locks.
            synchronized(entry.lock) {
                if (entry.callback == null) continue;
            }
            Executor executor = entry.executor;
            // Every entry in one drain receives the same outcome.
            Runnable dispatch = new DispatchTask(entry, outcome, 10);
            executor.execute(dispatch);
        }
    }

}
