/*
 * Installs a packed system image from a stream into a folder. A plain header gives a signature, a
 * version and the uncompressed size. The version must not be newer than the build, and it must
 * match any saved checkpoint. Free space is checked next, and progress prompts and start or resume
 * reports are raised through the ProgressUpdater. The rest of the stream is gzip-compressed and
 * holds flagged entries: files, directories, symlinks and checkpoint markers, read in order. Every
 * read goes through readBytes into one shared buffer, which also counts bytes and watches the
 * cancelled flag.
 */
package app.download;

import app.cache.AppSupport;
import app.deploy.ProgressUpdater;
import app.deploy.StateReportTask;
import app.image.FileHeader;
import app.jobs.InputEventHandler;
import app.input.MessageFormat;
import app.touch.AppLog;
import app.touch.SettingsStore;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import com.garsanix.vr_desktop.NativeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class ImageExtractor {
    /**
     * Scratch space reused by every read. It grows to the largest size requested and never
     * shrinks. Text must be decoded into a String before the next read overwrites it.
     */
    public byte[] buffer = new byte[4];
    public InputStream input;

    /**
     * Reset at the start of extract and checked by readBytes after each read. Once it is true,
     * reads report failure and extract returns 3 rather than 2.
     */
    public boolean cancelled;
    /**
     * Bytes written into destination files so far. It is saved in checkpoints and subtracted from
     * the image size in the free-space check.
     */
    public long totalWriteSize;

    /**
     * Counts every byte readBytes consumes, header bytes included. It ends the main loop and
     * supplies the checkpoint offsets.
     */
    public long totalReadSize;
    public FileHeader imageHeader;

    /**
     * Returns 1 when every entry was extracted and 2 when the stream ended early or an entry did
     * not check out. It returns 3 on cancel, on a user abort through progress, or after a stopping
     * prompt: incompatible version, changed image, unknown free space or too little space. A bad
     * destination or a wrong signature throws instead.
     */
    public int extract(final InputStream inputStream, String destinationFolderPath, ProgressUpdater progressUpdater) throws Exception {
        boolean compatible = false;
        cancelled = false;
        File destinationFolder = new File(destinationFolderPath);
        // mkdirs does not throw on failure, so existence and folder type are checked afterwards.
        destinationFolder.mkdirs();
        if (!destinationFolder.exists()) {
            throw new Exception("Couldn't extract, destination folder doesn't exist: " + destinationFolder.getAbsolutePath());
        }
        if (!destinationFolder.isDirectory()) {
            throw new Exception("Couldn't extract, destination isn't a folder: " + destinationFolder.getAbsolutePath());
        }
        input = inputStream;
        // Counters start from zero so an extractor can be used for more than one run.
        totalWriteSize = totalReadSize = 0L;
        imageHeader = new FileHeader(1);
        // The header is read from the raw stream before any decompression. It holds the signature
        // bytes, then a little-endian int length, that many version bytes, and an 8-byte
        // little-endian uncompressed size.
        byte[] signature = "OrbitSuite".getBytes(StandardCharsets.UTF_8);
        if (!this.readBytes(inputStream, signature.length)) {
            this.imageHeader = null;
        } else {
            String foundSignature = new String(this.buffer, 0, signature.length, StandardCharsets.UTF_8);
            if (!"OrbitSuite".equals(foundSignature)) {
                throw new Exception("Wrong signature: ".concat(foundSignature));
            }
            // A failed readInt gives -1, which readBytes treats as failure, so the header is
            // dropped and 2 or 3 is returned.
            int versionLength = readInt(inputStream);
            if (!this.readBytes(inputStream, versionLength)) {
                this.imageHeader = null;
            } else {
                this.imageHeader.version = new String(this.buffer, 0, versionLength, StandardCharsets.UTF_8);
                AppLog.error("sdf", "Version: " + this.imageHeader.version);
                if (!this.readBytes(inputStream, 8)) {
                    this.imageHeader = null;
                } else {
                    // Size is stored little-endian
                    for (int i = 0; i < 64; i += 8) {
                        // Byte k lands at bit 8k. For example, bytes 00 10 00 00 00 00 00 00 give
                        // 0x1000, which is 4096.
                        this.imageHeader.uncompressedSize |= (long) (this.buffer[i >> 3] & 255) << i;
                    }
                    AppLog.error("sdf", "Total uncompressed size: " + AppSupport.formatBytes(this.imageHeader.uncompressedSize));
                }
            }
        }
        if (this.imageHeader == null) {
            // The stream ended inside the header.
            return this.cancelled ? 3 : 2;
        }
        progressUpdater.sizeInfo = this.imageHeader;
        // A checkpoint saved by an interrupted run, or null when there is none, which means a
        // fresh install.
        ArchiveCheckpoint archiveCheckpoint = ArchiveCheckpoint.fromString(SettingsStore.prefs.getString("Linux deployment checkpoint", null));
        // Only the part before the first hyphen is compared, split on dots into numeric parts. A
        // non-numeric part makes Integer.parseInt throw NumberFormatException out of extract.
        String buildVersion = "1.9.4-nightly".split("-", 2)[0];
        String imageVersion = (String) this.imageHeader.version;
        String[] buildParts = buildVersion.split("\\.");
        String[] imageParts = imageVersion.split("\\.");
        int commonLength = buildParts.length < imageParts.length ? buildParts.length : imageParts.length;
        // Compatible when the build version is not older than the image version
        for (int i = 0; ; ++i) {
            // Worked cases: build 2.1 against image 1.9 is compatible at the first part. Build 1.9
            // against image 1.10 stops at 9 < 10 with false. Build 2.3 against image 2.3.1 matches
            // every common part, then fails because the build list is shorter.
            if (i >= commonLength) {
                compatible = buildParts.length >= imageParts.length;
                break;
            }
            int imagePart;
            int buildPart = Integer.parseInt(buildParts[i]);
            if (buildPart > (imagePart = Integer.parseInt(imageParts[i]))) {
                compatible = true;
                break;
            }
            // Equal parts move on to the next pair; a smaller build part stops with compatible
            // still false.
            if (buildPart >= imagePart) continue;
            break;
        }
        if (!compatible) {
            AppLog.error("sdf", "Incompatible image, build version: " + buildVersion + ", image version: " + this.imageHeader.version);
            progressUpdater.owner.prompt.title = "Installing Linux: incompatible image";
            progressUpdater.owner.prompt.message = "The installed version of Orbit Suite is outdated. Please update the application before installing Linux.";
            DeployLinuxImage owner = progressUpdater.owner;
            owner.updatePrompt(owner.prompt);
            return 3;
        } else if (archiveCheckpoint != null && !archiveCheckpoint.metadata.toString().equals(this.imageHeader.toString())) {
            // Metadata is compared in string form, so a resume continues only when the current
            // header matches the one saved with the checkpoint.
            AppLog.error("sdf", "Incompatible metadata. Checkpoint: " + archiveCheckpoint.metadata + ", found: " + this.imageHeader);
            progressUpdater.owner.prompt.title = "Installing Linux: incompatible image";
            progressUpdater.owner.prompt.message = "The system image hosted on the servers has changed since you started this download. We'll remove any existing data, then please try again.";
            progressUpdater.owner.prompt.setSize(460, 210);
            progressUpdater.owner.prompt.addButton("Clean");
            DeployLinuxImage owner = progressUpdater.owner;
            owner.updatePrompt(owner.prompt);
            return 3;
        } else {
            // When this flag is set, the space check, progress prompt, start or resume report and
            // checkpoint restore are all skipped, and extraction begins at once.
            boolean skipChecks = progressUpdater.flag;
            long usableSpace = 0L;
            if (!skipChecks) {
                long requiredSpace;
                long uncompressedSize = this.imageHeader.uncompressedSize;
                long alreadyWritten = archiveCheckpoint != null ? archiveCheckpoint.totalWriteSize : 0L;
                // Only bytes still to be written count. A 5 GB image with 2 GB already written
                // needs 3 GB plus the 1 GB margin below, so 4 GB must be usable.
                requiredSpace = uncompressedSize - alreadyWritten;
                try {
                    long queriedSpace = progressUpdater.scene.activity.getFilesDir().getUsableSpace();
                    usableSpace = queriedSpace;
                }
                catch (SecurityException securityException) {
                    // getUsableSpace throws SecurityException when access is denied. The user is
                    // asked whether to proceed, and this call returns 3.
                    progressUpdater.owner.prompt.title = "Installing Linux: unable to query free space";
                    progressUpdater.owner.prompt.message = "Unable to detect the amount of free storage available for installation. We need at least " + AppSupport.formatBytes(requiredSpace) + " + 1 extra GB for proper operation. Proceed anyway?";
                    progressUpdater.owner.prompt.addButton("Proceed");
                    progressUpdater.owner.prompt.addButton("Later");
                    DeployLinuxImage owner = progressUpdater.owner;
                    owner.updatePrompt(owner.prompt);
                    // Buttons are cleared once the prompt is shown, so later prompts built on the
                    // same shared prompt object start without them.
                    progressUpdater.owner.prompt.buttons.clear();
                    return 3;
                }
                if (usableSpace >= requiredSpace + 1000000000L) {
                    progressUpdater.owner.prompt.callback = new InputEventHandler(3, progressUpdater.owner, progressUpdater.scene);
                    progressUpdater.owner.prompt.title = "Installing Linux: downloading and extracting...";
                    progressUpdater.owner.prompt.addStyle("iframe {   margin-bottom: 13px;}.progress-container {   position: relative; width: 100%; height: 25px;   line-height: 25px;    background: var(--base-color-3);    border-radius: 6px;    overflow: hidden; }.progress-shadow {   position: absolute; top: 0px; width: 100%; height: 100%;   border-radius: 6px;    box-shadow:inset 1px 1px 2px 2px #000000; }.progress {   display: inline-block; height: 100%;   background: var(--base-color-8);}.progress-text {   position: absolute; top: 0px; width: 100%; height: 100%;   text-align: center; vertical-align: middle;}.progress-filename {   text-align: center; vertical-align: middle;   white-space: nowrap;   overflow: hidden;   text-overflow: ellipsis;}");
                    progressUpdater.owner.prompt.message = "<iframe id='carousel' src='../linuxInstaller/1.html' width='530px' height='150px'></iframe><br><div class='progress-container'>   <div class='progress' id='progressElement'></div>   <div class='progress-text' id='progressText'></div>   <div class='progress-shadow'></div></div><div class='progress-filename' id='progressFilename'></div>";
                    progressUpdater.owner.prompt.addButton("Stop");
                    progressUpdater.owner.prompt.setSize(600, 360);
                    DeployLinuxImage owner = progressUpdater.owner;
                    owner.updatePrompt(owner.prompt);
                    progressUpdater.owner.prompt.buttons.clear();
                    // The cast requires the updater's input to be a ReconnectingInputStream; any
                    // other stream throws ClassCastException here.
                    String mirrorUrl = ((ReconnectingInputStream)progressUpdater.input).url.toString();
                    // A fresh download is reported with code 0. A resume reports code 1 and
                    // restores the stream position and counters from the checkpoint.
                    if (archiveCheckpoint == null) {
                        Thread thread = new Thread(progressUpdater.owner.threadGroup, new StateReportTask(mirrorUrl, progressUpdater.scene, 0), "reportDownloadStartedThread");
                        thread.start();
                    } else {
                        Thread thread = new Thread(progressUpdater.owner.threadGroup, new StateReportTask(mirrorUrl, progressUpdater.scene, 1), "reportDownloadResumedThread");
                        thread.start();
                        ((ReconnectingInputStream)progressUpdater.input).bytesRead = archiveCheckpoint.compressedStreamOffset;
                        ((ReconnectingInputStream)progressUpdater.input).reconnect(6);
                        // Header and counters are restored on the owner's downloader, from the
                        // values written into the checkpoint string below.
                        ImageExtractor imageExtractor = progressUpdater.owner.downloader;
                        imageExtractor.input = progressUpdater.input;
                        imageExtractor.totalReadSize = archiveCheckpoint.totalReadSize;
                        imageExtractor.totalWriteSize = archiveCheckpoint.totalWriteSize;
                        imageExtractor.imageHeader = archiveCheckpoint.metadata;
                    }
                    DeployLinuxImage.started = true;
                    DeployLinuxImage.mirrorsChecked = true;
                } else {
                    progressUpdater.owner.prompt.title = "Installing Linux: insufficient space";
                    progressUpdater.owner.prompt.message = "There's " + AppSupport.formatBytes(usableSpace) + " of free space on your device. We need at least " + AppSupport.formatBytes(requiredSpace) + " + 1 extra GB for proper operation.";
                    progressUpdater.owner.prompt.setSize(460, 200);
                    DeployLinuxImage owner = progressUpdater.owner;
                    owner.updatePrompt(owner.prompt);
                    return 3;
                }
            }
            boolean success = true;
            // Set when the progress callback asks to stop
            boolean aborted = false;
            // Entries after the header are gzip-compressed and read over the same input that
            // supplied the header.
            GZIPInputStream in = new GZIPInputStream(this.input);
            try {
                // Each entry starts with an int of flags. The loop ends once totalReadSize reaches
                // the header's uncompressed size, or at the first failed entry.
                readLoop:
                while (totalReadSize < this.imageHeader.uncompressedSize) {
                    int entryFlags = this.readInt(in);
                    // -1 means the stream ended, or reading was cancelled, before a full flags
                    // field arrived.
                    if (entryFlags == -1) {
                        AppLog.error("sdf", "Failed to read. totalReadSize: " + totalReadSize + ", uncompressedSize: " + this.imageHeader.uncompressedSize);
                        success = false;
                        break;
                    }
                    // 0x1000: checkpoint entry, 0x200: symbolic link, 0x400: directory, otherwise a regular file
                    if ((entryFlags & 4096) != 0) {
                        // The checkpoint offset counts from before the flags field
                        long offsetBeforeEntry = this.totalReadSize - 4L;
                        // The recorded offset must equal totalReadSize after its own 8 bytes are
                        // counted. That proves the reader is in step with the writer; a mismatch
                        // fails the extraction.
                        long chunkOffset = this.readLong(in);
                        if (chunkOffset == -1L) {
                            success = false;
                        } else {
                            AppLog.warn("sdf", "New chunk, chunkOffset: " + chunkOffset);
                            if (chunkOffset != totalReadSize) {
                                AppLog.error("sdf", "ERROR: chunkOffset != totalReadSize. chunkOffset: " + chunkOffset + ", totalReadSize: " + totalReadSize);
                                success = false;
                            } else {
                                // Position in the compressed stream that a resume hands back to
                                // the ReconnectingInputStream as bytesRead.
                                long compressedOffset = this.readLong(in);
                                if (compressedOffset == -1L) {
                                    success = false;
                                } else {
                                    // Saved under the key read at the start, so
                                    // ArchiveCheckpoint.fromString can rebuild the header, the
                                    // compressed offset, the read count from before this entry,
                                    // and bytes written.
                                    String checkpointData = this.imageHeader + "|compressedStreamOffset:" + compressedOffset + ";totalReadSize:" + offsetBeforeEntry + ";totalWriteSize:" + this.totalWriteSize + ";";
                                    SettingsStore.putString("Linux deployment checkpoint", checkpointData);
                                    AppLog.info("sdf", "Checkpoint: " + checkpointData);
                                }
                            }
                        }
                    } else {
                        // Every non-checkpoint entry begins with a length-prefixed UTF-8 name
                        // relative to the destination folder.
                        int length = this.readInt(in);
                        if (!this.readBytes(in, length)) {
                            success = false;
                        } else {
                            // Decoded now, because the next readBytes reuses the buffer.
                            String fileName = new String(this.buffer, 0, length, StandardCharsets.UTF_8);
                            AppLog.error("sdf", destinationFolder + "/" + fileName);
                            if ((entryFlags & 512) != 0) {
                                // Symlink entries carry a second length-prefixed string, the link
                                // target. It is passed through as read; only the link's own path
                                // goes through resolveEntry.
                                length = this.readInt(in);
                                if (!this.readBytes(in, length)) {
                                    success = false;
                                } else {
                                    String linkTarget = new String(this.buffer, 0, length, StandardCharsets.UTF_8);
                                    File linkFile = resolveEntry(destinationFolder, fileName);
                                    NativeUtils.nativeSymlink(linkTarget, linkFile.getAbsolutePath());
                                }
                            } else if ((entryFlags & 1024) != 0) {
                                File destinationFile = resolveEntry(destinationFolder, fileName);
                                // mkdir on an existing folder just returns false, so a repeated
                                // directory entry only reapplies its permissions.
                                destinationFile.mkdir();
                                entryFlags &= 0x1c1ff;
                                NativeUtils.nativeChmod(destinationFile.getAbsolutePath(), entryFlags);
                            } else {
                                // The masked flags become the mode passed to nativeChmod once the
                                // file is written.
                                entryFlags &= 0x1c1ff;
                                File destinationFile = resolveEntry(destinationFolder, fileName);
                                // Progress is reported before the file is opened. A false return
                                // counts as an abort, so the result becomes 3.
                                success = progressUpdater.reportProgress(totalReadSize, destinationFile.getAbsolutePath(), false);
                                if (!success) {
                                    aborted = true;
                                    break;
                                }
                                RandomAccessFile randomAccessFile = null;
                                // Each file entry names a byte offset in its destination file, so
                                // a file can be written starting away from its beginning.
                                long fileOffset = this.readLong(in);
                                if (fileOffset == -1L) {
                                    success = false;
                                    break;
                                }
                                // Data is copied in slices of at most 1 MiB, which keeps the
                                // shared buffer bounded.
                                int chunkSize = 1048576;
                                try {
                                    // Mode "rw" creates a missing file and keeps an existing one's
                                    // contents, so seeking to fileOffset writes into the file
                                    // without truncating it.
                                    randomAccessFile = new RandomAccessFile(destinationFile, "rw");
                                    if (fileOffset > 0L) {
                                        randomAccessFile.seek(fileOffset);
                                    }
                                }
                                catch (Exception exception) {
                                    if (randomAccessFile != null) {
                                        randomAccessFile.close();
                                    }
                                    exception.printStackTrace();
                                    success = false;
                                    break;
                                }
                                try {
                                    // A length of zero or less skips copying and creates an empty
                                    // file.
                                    int remainingBytes = this.readInt(in);
                                    if (remainingBytes > 0) {
                                        while (remainingBytes != 0) {
                                            // For example, 2,500,000 bytes are read as 1,048,576,
                                            // then 1,048,576, then 402,848.
                                            if (remainingBytes <= chunkSize) {
                                                chunkSize = remainingBytes;
                                            }
                                            if (!this.readBytes(in, chunkSize)) {
                                                if (randomAccessFile != null) {
                                                    randomAccessFile.close();
                                                }
                                                success = false;
                                                // A short read ends the whole extraction, not just
                                                // this file.
                                                break readLoop;
                                            }
                                            remainingBytes -= chunkSize;
                                            if (randomAccessFile != null) {
                                                randomAccessFile.write(this.buffer, 0, chunkSize);
                                            }
                                            this.totalWriteSize += (long)chunkSize;
                                            success = progressUpdater.reportProgress(totalReadSize, destinationFile.getAbsolutePath(), remainingBytes == 0);
                                            if (success) continue;
                                            aborted = true;
                                            // This break leaves only the copy loop; the success
                                            // check after the entry then leaves the main loop.
                                            break;
                                        }
                                        if (randomAccessFile != null) {
                                            randomAccessFile.close();
                                        }
                                    }
                                    else {
                                        destinationFile.createNewFile();
                                        if (randomAccessFile != null) {
                                            randomAccessFile.close();
                                        }
                                        success = progressUpdater.reportProgress(totalReadSize, destinationFile.getAbsolutePath(), true);
                                        if (!success) {
                                            aborted = true;
                                        }
                                    }
                                } finally {
                                    // Also on an exception from the download or the disk.
                                    if (randomAccessFile != null) {
                                        randomAccessFile.close();
                                    }
                                }
                                NativeUtils.nativeChmod(destinationFile.getAbsolutePath(), entryFlags);
                            }
                        }
                    }
                    // Stops the main loop after any failed entry, including aborts raised inside
                    // the copy loop.
                    if (!success) {
                        break;
                    }
                }
            } finally {
                // Both streams are closed even when an exception leaves the loop.
                in.close();
                this.input.close();
            }
            DeployLinuxImage.mirrorsChecked = false;
            if (success) {
                progressUpdater.owner.prompt.title = "Installing Linux: installation complete!";
                progressUpdater.owner.prompt.message = "Congratulations, system deployed successfully!";
                progressUpdater.owner.prompt.setSize(460, 165);
                DeployLinuxImage owner = progressUpdater.owner;
                owner.updatePrompt(owner.prompt);
                // Persisted as a flag in SettingsStore once every entry was extracted.
                SettingsStore.putBoolean("Linux image deployed", true);
                String mirrorUrl = ((ReconnectingInputStream)progressUpdater.input).url.toString();
                AppLog.error("sdf", "File mirror: " + mirrorUrl);
                Thread thread = new Thread(progressUpdater.owner.threadGroup, new StateReportTask(mirrorUrl, progressUpdater.scene, 2), "reportDownloadCompletedThread");
                thread.start();
            }
            int result = success ? 1 : (this.cancelled || aborted ? 3 : 2);
            AppLog.error("sdf", "==============================");
            AppLog.error("sdf", "Finished extracting: ".concat(MessageFormat.describe(result)));
            AppLog.error("sdf", "==============================");
            return result;
        }
    }

    /**
     * Builds the entry under base, and throws IOException when its canonical parent is neither
     * base nor inside it, or when the name is "..". For example, base /data/x with name a/../../y
     * has parent /data and is rejected. The separator suffix keeps /data/xy from passing as inside
     * /data/x.
     */
    private static File resolveEntry(File base, String name) throws IOException {
        File entry = new File(base, name);
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File parent = entry.getParentFile();
        String parentPath = parent != null ? parent.getCanonicalPath() : "";
        if ((!parentPath.equals(basePath) && !parentPath.startsWith(prefix)) || "..".equals(entry.getName())) {
            throw new IOException("Entry outside destination folder: " + name);
        }
        return entry;
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 1 + 2*256 = 513. Returns -1 when fewer than 4 bytes
     * arrive or reading was cancelled.
     */
    public int readInt(InputStream in) throws IOException {
        if (!this.readBytes(in, 4)) {
            return -1;
        }
        return this.buffer[0] & 255 | (this.buffer[1] & 255) << 8 | (this.buffer[2] & 255) << 16 | (this.buffer[3] & 255) << 24;
    }

    /**
     * Same byte order as readInt, spread over 8 bytes; -1 signals a failed read.
     */
    public long readLong(GZIPInputStream in) throws IOException {
        if (!this.readBytes(in, 8)) {
            return -1L;
        }
        return (long)(this.buffer[0] & 255) | (long)(this.buffer[1] & 255) << 8 | (long)(this.buffer[2] & 255) << 16 | (long)(this.buffer[3] & 255) << 24 | (long)(this.buffer[4] & 255) << 32 | (long)(this.buffer[5] & 255) << 40 | (long)(this.buffer[6] & 255) << 48 | (long)(this.buffer[7] & 255) << 56;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. Each chunk adds to
     * totalReadSize even if the call ends up failing.
     */
    public boolean readBytes(InputStream inputStream, int size) throws IOException {
        // -1 is readInt's failure value, so a failed length read also fails the read that depends
        // on it.
        if (size == -1) {
            return false;
        }
        if (buffer.length < size) {
            buffer = new byte[size];
        }
        int offset = 0;
        while (true) {
            int bytesRead = inputStream.read(buffer, offset, size - offset);
            if (bytesRead == -1) {
                return false;
            }
            offset += bytesRead;
            totalReadSize += (long)bytesRead;
            if (offset >= size) {
                // A cancel during the final chunk still makes the read report failure.
                return !cancelled;
            }
            // Cancellation is noticed only between read calls.
            if (cancelled) break;
        }
        return false;
    }
}
