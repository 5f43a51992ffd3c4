/*
 * One class serves many callback interfaces, and a method reads kind only where it has several
 * bodies. apply kind 0 posts a gzip-compressed JSON batch to the request URL and turns the reply
 * into a BackendResponse holding the status, an optional redirect URL and the server's
 * next-request wait. apply's other kinds group event metadata rows by context. execute runs store
 * jobs: old-event cleanup, an upload job's store operation, reading dropped-event counts into
 * ClientMetrics, and scheduling each pending context. The remaining methods forward playback
 * settings, store a checked setting, create ViewBounds, filter cursor events and pass purchase
 * results on.
 */
package app.transport;

// The library kinds (datatransport uploads and store, player events, billing query) split off
// from CctBackendTask; nothing in the app builds them, so this file stays out of the build (OUT.md).

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.billing.BillingResponse;
import app.collection.LogSourceTable;
import app.common.LogUtil;
import app.common.PurchaseManager;
import app.desktop.input.DesktopTask;
import app.desktop.input.DesktopWindow;
import app.factory.InstanceFactory;
import app.input.CursorEventFilter;
import app.input.CursorMotionState;
import app.input.MessageFormat;
import app.media.ListenerEvent;
import app.media.PlaybackSettings;
import app.media.PlayerListener;
import app.metrics.ClientMetrics;
import app.projection.Point2F;
import app.scene.DialogButtonListener;
import app.download.LicenseManager;
import app.download.TaggedHolder;
import app.download.ViewBounds;
import app.download.VrScene;
import app.time.UptimeClock;
import app.touch.AppLog;
import app.touch.Pool;
import app.touch.SettingsStore;
import app.transport.context.TransportContext;
import app.transport.encoding.EncoderException;
import app.transport.format.Encoding;
import app.transport.json.ServerResponse;
import app.transport.mapping.StoreCallback;
import app.transport.query.StoreQuery;
import app.transport.scheduling.UploadJob;
import app.transport.scheduling.WorkInitializer;
import app.transport.scheduling.WorkScheduler;
import app.transport.store.CleanupFunction;
import app.transport.store.EventDatabase;
import app.transport.store.EventMetadata;
import app.transport.store.EventStore;
import app.transport.store.MetricsSource;
import app.transport.store.StoreFunction;
import app.transport.store.StoreOperation;
import app.transport.sync.GuardedSection;
import app.ui.CheckedListener;
import app.util.ActionTypes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebExtension;

/**
 * The kind field picks which callback body runs, and target is cast to the type that body expects.
 * A kind paired with the wrong target type fails with ClassCastException.
 */
public final class TransportTask implements GuardedSection, StoreFunction, GeckoResult.OnValueListener, Pool,
        CheckedListener, DialogButtonListener, CursorEventFilter, ListenerEvent, InstanceFactory {

    // Selects which of the callback bodies below this instance runs.
    public final int kind;
    /**
     * Each method casts this to the type its body needs, such as CctTransportBackend for apply
     * kind 0 or a String settings key for onChecked.
     */
    public final Object target;

    /**
     * The target comes first and the kind second.
     */
    public TransportTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void invoke(PlayerListener listener) {
        // No kind is read here; the target must be the PlaybackSettings given to every listener.
        listener.onPlaybackParametersChanged((PlaybackSettings) this.target);
    }

    @Override
    public final Object apply(Object obj) {
        // Every Throwable, checked ones included, leaves apply unchanged through sneakyThrow, so
        // callers see the original exception type.
        try {
            switch (this.kind) {
                case 0: {
                    // target is the backend that supplies the read timeout and encoder; obj is the
                    // request with its URL, optional API key and payload.
                    CctTransportBackend cctTransportBackend = (CctTransportBackend) this.target;
                    BackendRequest backendRequest = (BackendRequest) obj;
                    URL url = backendRequest.url;
                    if (Log.isLoggable(LogUtil.tag("CctTransportBackend"), 4)) {
                        String.format("Making request to: %s", url);
                    }

                    // A URL that does not open an HttpURLConnection fails this cast, and the
                    // ClassCastException leaves through the outer catch.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) backendRequest.url.openConnection();
                    // Connecting waits at most 30 seconds; the read limit comes from the backend.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(cctTransportBackend.readTimeout);
                    // Without doOutput, HttpURLConnection refuses getOutputStream, so the body
                    // could not be sent.
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed here. A 301, 302 or 307 is handed back with its
                    // Location URL so the caller decides where to retry.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("POST");
                    // Every request is a JSON POST with the same datatransport User-Agent.
                    httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.8"));
                    // Must match the gzip wrapping of the body below. Accept-Encoding lets the
                    // server reply compressed, and that is handled when reading.
                    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    // The API key header is added only when the request carries a key.
                    String str = backendRequest.apiKey;
                    if (str != null) {
                        httpURLConnection.setRequestProperty("X-Goog-Api-Key", str);
                    }
                    // Closing the gzip stream writes its trailer before getResponseCode asks for
                    // the status.
                    try (OutputStream outputStream = httpURLConnection.getOutputStream();
                            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream)) {
                        // getOutputStream inside this try opens the connection, so failures to
                        // reach the host are caught by the clauses below.
                        cctTransportBackend.encoder.encode(backendRequest.payload,
                                new BufferedWriter(new OutputStreamWriter(gZIPOutputStream)));
                    } catch (ConnectException | UnknownHostException e) {
                        LogUtil.tag("CctTransportBackend");
                        return new BackendResponse(500, null, 0L);
                    } catch (EncoderException | IOException e) {
                        LogUtil.tag("CctTransportBackend");
                        return new BackendResponse(400, null, 0L);
                    }
                    // Failures from here on are not mapped to a status; as IOExceptions they leave
                    // apply through sneakyThrow.
                    int responseCode = httpURLConnection.getResponseCode();
                    Integer valueOf = responseCode;
                    if (Log.isLoggable(LogUtil.tag("CctTransportBackend"), 4)) {
                        String.format("Status Code: %d", valueOf);
                    }
                    LogUtil.debug("CctTransportBackend", "Content-Type: %s",
                            httpURLConnection.getHeaderField("Content-Type"));
                    LogUtil.debug("CctTransportBackend", "Content-Encoding: %s",
                            httpURLConnection.getHeaderField("Content-Encoding"));
                    // A redirect keeps its status and carries the Location URL. If that header is
                    // absent, new URL(null) throws MalformedURLException, which leaves apply the
                    // same way.
                    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                        String headerField = httpURLConnection.getHeaderField("Location");
                        return new BackendResponse(responseCode, new URL(headerField), 0L);
                    } else if (responseCode != 200) {
                        return new BackendResponse(responseCode, null, 0L);
                    }
                    // The body is decompressed only when the server labels it gzip. Otherwise the
                    // raw stream is parsed.
                    try (InputStream inputStream = httpURLConnection.getInputStream();
                            InputStream gZIPInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))
                                    ? new GZIPInputStream(inputStream) : inputStream) {
                        // Only nextRequestWaitMillis is kept from the parsed reply, and it is
                        // returned together with status 200.
                        long nextRequestWaitMillis = ServerResponse.parse(
                                new BufferedReader(new InputStreamReader(gZIPInputStream))).nextRequestWaitMillis;
                        return new BackendResponse(responseCode, null, nextRequestWaitMillis);
                    }
                }
                // Groups rows by context id. Column 0 is the id, and columns 1 and 2 form one
                // metadata entry. The map is filled in place, and the cursor is read to its end
                // but not closed here.
                default: {
                    Map map = (Map) this.target;
                    Cursor cursor = (Cursor) obj;
                    Encoding encoding = EventStore.DEFAULT_ENCODING;
                    while (cursor.moveToNext()) {
                        long contextId = cursor.getLong(0);
                        // Keys are boxed Longs on both put and get, so lookups match.
                        Set set = (Set) map.get(contextId);
                        if (set == null) {
                            set = new HashSet();
                            map.put(contextId, set);
                        }
                        set.add(new EventMetadata(cursor.getString(1), cursor.getString(2)));
                    }
                    return null;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void onChecked(boolean checked) {
        // Only a checked box is stored. Unchecking never writes false back.
        String str = (String) this.target;
        if (checked) {
            SettingsStore.putBoolean(str, true);
        }
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 1: {
                // target is the EventDatabase, cast on to EventStore for its clock, config and
                // transactions.
                EventStore eventStore = (EventStore) ((EventDatabase) this.target);
                // The cutoff is the current clock time minus the maximum age. For example, time
                // 100000 with maxAgeMillis 30000 gives 70000. The transaction result is returned
                // as an int.
                long cutoff = ((UptimeClock) eventStore.clock).getTime() - eventStore.config.maxAgeMillis;
                return ((Integer) eventStore.inTransaction(new CleanupFunction(eventStore, cutoff))).intValue();
            }
            case 2: {
                // target is the upload job. A StoreOperation with kind 0 runs in a transaction on
                // the job's store, and its result is dropped, so execute returns null.
                EventStore jobStore = (EventStore) ((UploadJob) this.target).eventStore;
                jobStore.inTransaction(new StoreOperation(jobStore, 0));
                return null;
            }
            case 3: {
                EventStore metricsStore = (EventStore) ((MetricsSource) this.target);
                int marker = ClientMetrics.MARKER;
                LogSourceTable sourceTable = new LogSourceTable(1);
                HashMap map = new HashMap<>();
                SQLiteDatabase database = metricsStore.getDatabase();
                // endTransaction in finally commits only if setTransactionSuccessful was reached.
                // Otherwise, as when the query throws, the transaction rolls back.
                database.beginTransaction();
                ClientMetrics metrics;
                try {
                    // Each row of log_source, reason and events_dropped_count is offered to a
                    // StoreCallback built with the store, the empty map and the source table. What
                    // tryWithCursor returns is the ClientMetrics result.
                    metrics = (ClientMetrics) EventStore.tryWithCursor(database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            new String[0]), new StoreCallback(metricsStore, map, sourceTable, 4));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            default:
                // target carries both the store queried below and the scheduler that receives each
                // context.
                WorkInitializer workInitializer = (WorkInitializer) this.target;
                EventStore pendingStore = (EventStore) workInitializer.store;
                // Each context from the query is passed to the scheduler in turn. An empty result
                // schedules nothing.
                Iterator it = ((Iterable) pendingStore.inTransaction(new StoreQuery(5))).iterator();
                while (it.hasNext()) {
                    ((WorkScheduler) workInitializer.scheduler).schedule((TransportContext) it.next(), 1, false);
                }
                return null;
        }
    }

    @Override
    public final Object create() {
        // Every call returns a new ViewBounds, whatever the kind; nothing is cached.
        return new ViewBounds();
    }

    @Override
    public final boolean accept(CursorMotionState motionState) {
        switch (this.kind) {
            case 14:
                MessageFormat.check(this.target);
                throw null;

            case 15:
                MessageFormat.check(this.target);
                throw null;
            // Any kind other than 14 and 15 rejects every cursor event.
            default:
                return false;
        }
    }


    public final void handlePurchases(BillingResponse result, List list) {
        // target is the PurchaseManager whose onPurchases receives the list.
        PurchaseManager purchaseManager = (PurchaseManager) this.target;
        Handler handler = PurchaseManager.handler;
        // A non-zero code is only logged, and the list is handed on only on success.
        if (result.responseCode != 0) {
            AppLog.error("IAP", "Problem getting purchases: " + result.debugMessage);
        } else {
            // The list is passed on together with the manager's own callback field.
            purchaseManager.onPurchases(list, purchaseManager.callback);
        }
    }

    // Rethrows checked exceptions from apply without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this throws the original object. The RuntimeException return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
