/*
 * Runnable that shuts down a DeployLinuxImage: action 0 stops the whole deployment and clears the
 * shared instance, while any other action only closes the image.
 */
package app.deploy;

import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;

import app.download.ImageExtractor;

public final class DeployStopTask implements Runnable {
    public final int action;
    public final DeployLinuxImage image;

    public DeployStopTask(DeployLinuxImage image, int action) {
        this.action = action;
        this.image = image;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                String[] mirrorUrls = DeployLinuxImage.MIRROR_URLS;
                // Clearing started and ready makes ProgressUpdater.reportProgress return false;
                // the extractor, if one exists, is flagged cancelled before the image is closed
                // and DeployLinuxImage.instance is cleared.
                DeployLinuxImage.started = false;
                ImageExtractor extractToSDCardTask = this.image.downloader;
                if (extractToSDCardTask != null) {
                    extractToSDCardTask.cancelled = true;
                }
                DeployLinuxImage.ready = false;
                this.image.close();
                DeployLinuxImage.instance = null;
                return;
            default:
                String[] urls = DeployLinuxImage.MIRROR_URLS;
                this.image.close();
                return;
        }
    }
}
