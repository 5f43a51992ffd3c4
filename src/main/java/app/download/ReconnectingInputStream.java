/*
 * Wraps an HTTP response body as an InputStream that reopens the connection after a read failure
 * and resumes where it stopped. It resumes by sending a Range request from the count of bytes
 * already delivered, guarded by If-Range. The constructor tries each URL with one attempt and
 * keeps the first one that opens and that the callback's installLinuxImage accepts.
 * read(byte[],int,int) forwards to the current body and counts bytes. When that read throws,
 * reconnect is tried up to six times, and the call returns 0 so the caller reads again, or -1 if
 * every attempt failed. If a resumed response is not a ranged 206, or is a 416, the callback's
 * installer is cancelled and shown a Clean prompt.
 */
package app.download;

import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import app.gms.bridge.DesktopHandler;
import app.touch.AppLog;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class ReconnectingInputStream extends InputStream {
/**
 * Built by the first reconnect call and reused for every later attempt.
 */
public OkHttpClient httpClient;
/**
 * Current response and its body stream. Both are null between a failed attempt and the next
 * successful one.
 */
public Response    response;
public InputStream stream;

     public final DesktopHandler callback;

     /**
      * Expected total length. 0 makes available() defer to the body stream.
      */
     public final long   contentLength;
     /**
      * Bytes handed to callers so far across all connections. It is also the start offset of each
      * resumed Range request.
      */
     public       long   bytesRead;
     public       URL    url;
     /**
      * Validators taken from the last accepted response. They are sent back as If-Range so that a
      * resumed request only continues the same file.
      */
     public       String etag;
     public       String lastModified;

     /**
      * Set only by the constructor, once a URL has opened and the callback has accepted it.
      */
     public       boolean connected;

     @Override
     public int available() throws IOException {
         if (contentLength == 0) {
             return stream.available();
         }

         // The cast to int wraps when the remainder is beyond int range. For example,
         // contentLength 5000000000 with bytesRead 0 casts to 705032704, which is below the
         // remainder, so Integer.MAX_VALUE is reported.
         final var remaining = contentLength - bytesRead;
         final var result = (int) remaining;
         return result < remaining? Integer.MAX_VALUE : result;
     }

     @Override
     public void close() throws IOException {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "Got closed!");
         AppLog.warn("sdf", "==============================");
         // stream is null after a failed reconnect or when no URL connected.
         if (stream != null)
             stream.close();
     }

     @Override
     public void mark(int readlimit) {
         // Only logs and dumps the stack; no position is recorded, in line with markSupported
         // returning false.
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "mark! " + readlimit);
         AppLog.warn("sdf", "==============================");
         Thread.dumpStack();
     }

     @Override
     public boolean markSupported() {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "markSupported!");
         AppLog.warn("sdf", "==============================");
         Thread.dumpStack();
         return false;
     }

     /**
      * Reused by read() so that single-byte reads allocate no buffer.
      */
     public final byte[] singleByte = new byte[1];

     @Override
     public int read() {
         // Keep trying until something is successfully read.
         while (true) {
             // The local count shadows the field. A 0 from the three-argument read means a
             // reconnect succeeded without copying data, so the loop reads again. A negative count
             // maps to -1, and a byte is masked into 0..255.
             final var bytesRead = this.read(this.singleByte, 0, 1);
             if (bytesRead != 0) {
                 return bytesRead < 0 ? -1 : singleByte[0] & 0xff;
             }
         }
     }

     @Override
     public byte[] readAllBytes() {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "readAllBytes()!");
         AppLog.warn("sdf", "==============================");
         // Returns null without reading anything.
         return null;
     }

     @Override
     public int readNBytes(byte[] b, int off, int len) throws IOException {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "readNBytes(byte[] b, int off, int len)!");
         AppLog.warn("sdf", "==============================");
         // Reads until len bytes or the end, as the contract asks; the 0 after a reconnect loops.
         return super.readNBytes(b, off, len);
     }

     @Override
     public synchronized void reset() {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "reset!");
         AppLog.warn("sdf", "==============================");
         // Logs only; the read position is not moved back.
         Thread.dumpStack();
     }

     @Override
     public long skip(long n) {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "skip(long n)!");
         AppLog.warn("sdf", "==============================");
         // Skipping is not supported and always throws.
         throw new RuntimeException("Stub!");
     }

     /**
      * Discards any current body and response, then makes up to maxAttempts requests. It returns
      * true as soon as one yields an open body stream. Errors while closing are ignored because
      * the old connection is dropped either way.
      */
     public boolean reconnect(int maxAttempts) {
         try {
             if (stream != null)
                 stream.close();
         } catch (Exception ignored) {
         }

         stream = null;

         try {
             if (response != null)
                 response.close();
         } catch (Exception ignored) {
         }

         response = null;

         // The client is created once with 5 s connect and read timeouts. Its pool keeps zero idle
         // connections, so each attempt opens a fresh socket instead of reusing one that may be
         // dead.
         if (httpClient == null) {
             {
                 final var unit = TimeUnit.MILLISECONDS;

                 final var builder = new OkHttpClient.Builder();
                 builder.connectTimeout(5000L, unit);
                 builder.readTimeout(5000L, unit);
                 builder.retryOnConnectionFailure(true);

                 builder.connectionPool(new ConnectionPool(0, 1L, TimeUnit.SECONDS));

                 httpClient = builder.build();
             }
         }

         // Each failed attempt is followed by a 5 s sleep, including the last one. For example,
         // reconnect(6) failing every time makes six requests and sleeps about 30 s before
         // returning false.
         for (var i = 0; i < maxAttempts; i += 1) {
             try {
                 final var requestBuilder = new Request.Builder();

                 {
                     final var url_str = url.toString();
                     requestBuilder.url(HttpUrl.get(url_str));

                     // Disable compression.
                     requestBuilder.header("Accept-Encoding", "identity");

                     // The Range header is sent only once some bytes have been delivered. For
                     // example, bytesRead 1048576 sends "bytes=1048576-", asking for everything
                     // from that offset. If-Range uses the ETag if known, otherwise Last-Modified,
                     // and is omitted if neither is known. Because Accept-Encoding asks for the
                     // unencoded body, bytesRead counts the same bytes that Range offsets refer
                     // to.
                     if (bytesRead > 0) {
                         requestBuilder.header("Range", "bytes="+bytesRead+"-");
                         if (etag == null) {
                             if (lastModified != null)
                                 requestBuilder.header("If-Range", lastModified);
                         } else
                             requestBuilder.header("If-Range", etag);
                     }
                 }

                 final var requestForClient = requestBuilder.build();

                 {
                     response = httpClient.newCall(requestForClient).execute();
                 }

                 final int http_code = response.code();

                 if (http_code == 200 || http_code == 206) {
                     // 200 Means the server ignored our range, and 206 means the server supports ranges.
                     // But the client might not have done a ranged request in the first place.

                     if (bytesRead > 0) {
                         // A resumed request is accepted only as a 206 carrying Content-Range. A
                         // 200 body starts again at byte 0 rather than at bytesRead, which is what
                         // a server sends when If-Range no longer matches.
                         final var contentRange = response.header("Content-Range");
                         if (http_code == 206 && contentRange != null) {
                             // Range OK
                         }
                         else {
                             AppLog.error("sdf", "Server ignored range request.");
                             // Clears the static started flag and cancels the target's downloader
                             // if there is one. It then shows the incompatible-image prompt with a
                             // Clean button.
                             if (callback != null) {
                                 DeployLinuxImage.started = false;
                                 {
                                     final var d = (DeployLinuxImage) callback.target;
                                     if (d.downloader != null) {
                                         d.downloader.cancelled = true;
                                     }

                                     d.prompt.title = "Installing Linux: incompatible image";
                                     d.prompt.message = "The system image hosted on the servers has changed since you started this download. " +
                                                  "We'll remove any existing data, then please try again.";
                                     d.prompt.setSize(460, 210);
                                     d.prompt.addButton( "Clean" );
                                     d.updatePrompt(d.prompt);
                                 }
                             }
                             // Thrown inside the attempt's try block, so the catch below closes
                             // the response and the loop counts this as a failed attempt.
                             throw new IOException("HTTP Server ignored range request.");
                         }
                     }

                     {
                         // Validators are refreshed from every accepted response, so a rejected one
                         // (another file) cannot be resumed on the retry; a missing header keeps the
                         // earlier value.
                         final var etag = response.header("ETag");
                         if (etag != null)
                             this.etag = etag;
                     }

                     {
                         final var lastModified = response.header("Last-Modified");
                         if (lastModified != null)
                             this.lastModified = lastModified;
                     }

                     // A 200 or 206 without a body is treated as a failed attempt too.
                     final ResponseBody responseBody = response.body();
                     if (responseBody == null)
                         throw new IOException("Empty response body.");

                     // A non-null stream is what the check after the catch treats as success.
                     stream = responseBody.byteStream();
                 } else {
                     // A 416 triggers the same cancel-and-prompt path as an ignored range. Any
                     // other status is only logged. Both then throw into the catch.
                     if (http_code == 416) {
                         // 416 Range Not Satisfiable
                         AppLog.error("sdf", "Server rejected range request (416).");

                         if (callback != null) {
                             DeployLinuxImage.started = false;
                             {
                                final var d = (DeployLinuxImage) callback.target;
                                if (d.downloader != null) {
                                    d.downloader.cancelled = true;
                                }

                                d.prompt.title = "Installing Linux: incompatible image";
                                d.prompt.message = "The system image hosted on the servers has changed since you started this download. " +
                                             "We'll remove any existing data, then please try again.";
                                d.prompt.setSize(460, 210);
                                d.prompt.addButton( "Clean" );
                                d.updatePrompt(d.prompt);
                            }
                         }
                     } else {
                        AppLog.error("sdf", "Unexpected HTTP code: "+http_code);
                     }
                     throw new IOException("HTTP "+http_code);
                 }
             } catch (Exception ex) {
                 // Any failure in this attempt, including a thrown status, closes the response and
                 // nulls both references. That null stream is the signal that this attempt failed.
                 ex.printStackTrace();
                 try {
                     if (response != null)
                         response.close();
                 } catch (Exception ignored) {
                 }
                 response = null;
                 stream = null;
             }

             if (stream != null) {
                 AppLog.error("sdf", "Connected to: " + url);
                 return true;
             }

             // The attempt number logged is zero-based.
             AppLog.error("sdf", "Unable to reconnect, retrying (attempt #" + i + ")...");
             try {
                 Thread.sleep(5000);
             } catch (InterruptedException e) {
                 // Keeps the interrupt and stops retrying.
                 Thread.currentThread().interrupt();
                 break;
             }
         }

         AppLog.error("sdf", "Couldn't reconnect. Download failed.");
         return false;
     }

     @Override
     public int read(byte[] b) {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "read(byte[] b)!");
         AppLog.warn("sdf", "==============================");
         // Delegates to the three-argument read, so it gets the same reconnect behaviour.
         return read(b, 0, b.length);
     }

     @Override
     public byte[] readNBytes(int len) {
         AppLog.warn("sdf", "==============================");
         AppLog.error("sdf", "readNBytes(int len)!");
         AppLog.warn("sdf", "==============================");
         return null;
     }

     @Override
     public int read(byte[] b, int off, int len) {
         try {
             final int bytes_read = stream.read(b, off, len);
             // Only positive counts are added, so the -1 at end of stream leaves bytesRead
             // unchanged.
             if (bytes_read > 0)
                 bytesRead += bytes_read;
             return bytes_read;
         } catch (Exception ex) {
             AppLog.error("sdf", "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
             AppLog.warn("sdf", "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
             AppLog.info("sdf", "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
             AppLog.error("sdf", "Reconnecting...");
             // Any exception triggers this, including the NullPointerException raised when stream
             // is still null after an earlier failed reconnect. The new connection resumes from
             // bytesRead.
             if (!reconnect(6)) {
                 return -1;
             }
             AppLog.info("sdf", "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
             AppLog.warn("sdf", "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
             AppLog.error("sdf", "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
             // 0 tells the caller that nothing was copied but the stream is open again. read()
             // loops on this value.
             return 0;
         }
     }

     /**
      * Tries the URLs in order and stops at the first one accepted. If none is accepted, connected
      * stays false.
      */
     public ReconnectingInputStream(String[] urls, long contentLength, DesktopHandler callback) {
         // Attempt to connect to each URL.
         this.callback = callback;
         this.contentLength = contentLength;

         for (String url_str : urls) {
             try {
                 AppLog.error("sdf", "Connecting to: " + url_str);
                 url = new URL(url_str);

                 // Only one attempt is made per URL. callback must be non-null here: a null
                 // callback throws once a connection opens, and that URL is skipped by the catch.
                 if (reconnect(/* try just once */ 1) &&
                     callback.installLinuxImage(this)) {
                     connected = true;
                     break;
                 }
                 url = null;
                 // Closes the connection that the callback rejected.
                 if (response != null)
                     response.close();
                 // Clears the stream and byte count so that the next URL starts from byte 0.
                 stream = null;
                 bytesRead = 0L;
                 AppLog.error("sdf", "Couldn't connect to: " + url_str);
             } catch (Exception ex) {
                 // An exception, such as a malformed URL, moves straight on to the next URL.
                 continue;
             }
         }
     }
}
