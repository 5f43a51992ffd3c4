/*
 * Throttled progress reporter for image extraction. Each unforced report can push the percentage
 * and current file name into a web view script and request a render. Every call returns whether to
 * continue, which is true only while DeployLinuxImage.ready and started are both set.
 */
package app.deploy;

import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;

import java.io.InputStream;

import app.image.FileHeader;
import app.download.VrScene;

public final class ProgressUpdater {

    public final int prefixLength;
    public final boolean flag;
    public final VrScene scene;
    public final InputStream input;
    public final DeployLinuxImage owner;
    public long lastUpdateTime;
    /**
     * Must be set before the first unforced report that gets past the throttle, since its
     * uncompressedSize is the divisor for the percentage.
     */
    public FileHeader sizeInfo;

    public ProgressUpdater(DeployLinuxImage instance, boolean flag, VrScene scene, InputStream input, int prefixLength) {
        owner = instance;
        this.flag = flag;
        this.scene = scene;
        this.input = input;
        this.prefixLength = prefixLength;
        lastUpdateTime = System.nanoTime();
    }

    public final boolean reportProgress(long loopedBytes, String currentFile, boolean forceUpdate) {
        // A forced call skips the UI update and only returns the continue flag.
        if (forceUpdate) {
            return DeployLinuxImage.ready && DeployLinuxImage.started;
        }
        long now = System.nanoTime();
        long timeInSeconds = now - lastUpdateTime;
        // Updates at most every quarter second; timeInSeconds holds nanoseconds, hence the
        // division by 1e9.
        if ((float) timeInSeconds / 1e9F < 0.25F) {
            return DeployLinuxImage.ready && DeployLinuxImage.started;
        }
        lastUpdateTime = now;
        // E.g. 300 bytes of an uncompressedSize of 1200 gives 25.
        int percentage = (int) ((float) loopedBytes / sizeInfo.uncompressedSize * 100F);
        // The file name is cut by prefixLength and escaped before it goes into a single-quoted
        // script literal; at 95 percent or more the script jumps to the last frame, otherwise it
        // flips a frame once enough time has passed.
        owner.view.view.runScript("progressElement.style.width = progressText.textContent = '" + percentage + "%';progressFilename.textContent = '" + escapeJsString(currentFile.substring(prefixLength)) + "';let frameDuration = Date.now()-lastFlipTime;let progressBasedFrameIndex = 1 + Math.trunc(" + percentage + " / (100.0 / framesCount));if (" + percentage + " >= 95) {   if (currentFrame != framesCount) {       currentFrame = framesCount;       loadFrame(framesCount);   }} else if ((frameDuration >= maxFrameDuration) || ((frameDuration >= minFrameDuration) && (progressBasedFrameIndex > currentFrame))) {   flipframe();}");
        scene.requestRender();
        return DeployLinuxImage.ready && DeployLinuxImage.started;
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
