/*
 * Handles playback messages for a PlaybackController on its looper. Message 1 acknowledges
 * dispatches and, once none remain, publishes changed metadata; message 0 acknowledges operations
 * and, once none remain, normalises the position info and applies it through applyUpdate. Other
 * kinds fall through to Handler's default handling.
 */
package app.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.playback.DownloadTask;
import app.playback.PlaybackController;
import app.playback.PositionInfo;
import app.transport.CctBackendTask;

public class MessageHandler extends Handler {
    /**
     * The value 3 selects playback handling; any other value uses Handler's default.
     */
    public final int kind;
    public final Object owner;

    public MessageHandler(PlaybackController controller, Looper looper) {
        super(looper);
        this.kind = 3;
        this.owner = controller;
    }

    public MessageHandler(Looper uiThreadLooper, Handler.Callback layerPadding, int i) {
        super(uiThreadLooper, layerPadding);
        this.kind = i;
        this.owner = Looper.getMainLooper();
    }

    public MessageHandler(Looper uiThreadLooper, int padding) {
        super(uiThreadLooper);
        this.kind = padding;
        this.owner = Looper.getMainLooper();
    }

    @Override
    public void handleMessage(Message message) {
        switch (this.kind) {
            case 3: {
                PlaybackController playbackController = (PlaybackController) this.owner;
                playbackController.getClass();
                int messageType = message.what;
                boolean z = false;
                // Only what values 0 and 1 are accepted; anything else throws.
                if (messageType != 0) {
                    if (messageType != 1) {
                        throw new IllegalStateException();
                    }
                    DownloadTask downloadTask = (DownloadTask) message.obj;
                    if (message.arg1 != 0) {
                        z = true;
                    }
                    if (z) {
                        playbackController.pendingDispatches--;
                    }
                    // Example: pendingDispatches 1 and arg1 nonzero gives 0, so a DownloadTask
                    // differing from the stored one is stored and dispatched with code 18.
                    if (playbackController.pendingDispatches == 0 && !playbackController.metadataData.equals(downloadTask)) {
                        playbackController.metadataData = downloadTask;
                        playbackController.dispatch(new CctBackendTask(downloadTask, 18));
                    }
                } else {
                    PositionInfo playbackInfo = (PositionInfo) message.obj;
                    int questCode = message.arg1;
                    int hintSourceArg = message.arg2;
                    // An arg2 of -1 leaves the flag false; arg2 is still passed on unchanged.
                    if (message.arg2 != -1) {
                        z = true;
                    }
                    // arg1 counts acknowledged operations: pendingOps 3 minus 2 leaves 1, so the
                    // update is held back.
                    playbackController.pendingOps -= questCode;
                    if (playbackController.pendingOps == 0) {
                        // A start position of Long.MIN_VALUE + 1 is replaced with 0.
                        if (playbackInfo.startPositionUs == -9223372036854775807L) {
                            playbackInfo = playbackInfo.withPosition(playbackInfo.mediaPeriodId, 0L, playbackInfo.contentPositionUs, playbackInfo.bufferedDurationUs);
                        }
                        // When the timeline goes from non-empty to empty, the stored indices and
                        // position reset to 0.
                        if (!playbackController.state.timeline.isEmpty() && playbackInfo.timeline.isEmpty()) {
                            playbackController.windowIndex = 0;
                            playbackController.periodIndex = 0;
                            playbackController.positionUs = 0L;
                        }
                        // Both flags are read, then cleared, so each affects only this one update.
                        int i = playbackController.pendingPlayerResync ? 0 : 2;
                        boolean hintRefreshPendingArg = playbackController.resetPending;
                        playbackController.pendingPlayerResync = false;
                        playbackController.resetPending = false;
                        playbackController.applyUpdate(playbackInfo, z, hintSourceArg, i, hintRefreshPendingArg);
                    }
                }
                return;
            }
            default:
                super.handleMessage(message);
        }
    }
}
