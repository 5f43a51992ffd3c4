package app.transport;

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
public final class CctBackendTask implements GuardedSection, StoreFunction, GeckoResult.OnValueListener, Pool,
        CheckedListener, DialogButtonListener, CursorEventFilter, ListenerEvent, InstanceFactory {

    // Selects which of the callback bodies below this instance runs.
    public final int kind;
    public final Object target;

    public CctBackendTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onButtonClicked(String s) {
        switch (this.kind) {
            case 11:
                ((Runnable) this.target).run();
                return;
            default:
                TaggedHolder taggedHolder = (TaggedHolder) this.target;
                // Only this exact label turns off future prompts. Any other button just dismisses
                // the current one.
                if (s.equals("DON'T REMIND ME")) {
                    SettingsStore.putBoolean("Should show connect input device dialog", false);
                }
                ((LicenseManager) taggedHolder.extra).prompt.setDismissed(true);
                ((LicenseManager) taggedHolder.extra).refresh();
                return;
        }
    }

    @Override
    public final void invoke(PlayerListener listener) {
        listener.onPlaybackParametersChanged((PlaybackSettings) this.target);
    }

    @Override
    public final Object apply(Object obj) {
        // Every Throwable, checked ones included, leaves apply unchanged through sneakyThrow, so
        // callers see the original exception type.
        try {
            switch (this.kind) {
                case 0: {
                    CctTransportBackend cctTransportBackend = (CctTransportBackend) this.target;
                    BackendRequest backendRequest = (BackendRequest) obj;
                    URL url = backendRequest.url;
                    if (Log.isLoggable(LogUtil.tag("CctTransportBackend"), 4)) {
                        String.format("Making request to: %s", url);
                    }

                    HttpURLConnection httpURLConnection = (HttpURLConnection) backendRequest.url.openConnection();
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(cctTransportBackend.readTimeout);
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed here. A 301, 302 or 307 is handed back with its
                    // Location URL so the caller decides where to retry.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.8"));
                    // Must match the gzip wrapping of the body below. Accept-Encoding lets the
                    // server reply compressed, and that is handled when reading.
                    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    String str = backendRequest.apiKey;
                    if (str != null) {
                        httpURLConnection.setRequestProperty("X-Goog-Api-Key", str);
                    }
                    // Closing the gzip stream writes its trailer before getResponseCode asks for
                    // the status.
                    try (OutputStream outputStream = httpURLConnection.getOutputStream();
                            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream)) {
                        cctTransportBackend.encoder.encode(backendRequest.payload,
                                new BufferedWriter(new OutputStreamWriter(gZIPOutputStream)));
                    } catch (ConnectException | UnknownHostException e) {
                        LogUtil.tag("CctTransportBackend");
                        return new BackendResponse(500, null, 0L);
                    } catch (EncoderException | IOException e) {
                        LogUtil.tag("CctTransportBackend");
                        return new BackendResponse(400, null, 0L);
                    }
                    int responseCode = httpURLConnection.getResponseCode();
                    Integer valueOf = responseCode;
                    if (Log.isLoggable(LogUtil.tag("CctTransportBackend"), 4)) {
                        String.format("Status Code: %d", valueOf);
                    }
                    LogUtil.debug("CctTransportBackend", "Content-Type: %s",
                            httpURLConnection.getHeaderField("Content-Type"));
                    LogUtil.debug("CctTransportBackend", "Content-Encoding: %s",
                            httpURLConnection.getHeaderField("Content-Encoding"));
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
                EventStore eventStore = (EventStore) ((EventDatabase) this.target);
                // The cutoff is the current clock time minus the maximum age. For example, time
                // 100000 with maxAgeMillis 30000 gives 70000. The transaction result is returned
                // as an int.
                long cutoff = ((UptimeClock) eventStore.clock).getTime() - eventStore.config.maxAgeMillis;
                return ((Integer) eventStore.inTransaction(new CleanupFunction(eventStore, cutoff))).intValue();
            }
            case 2: {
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
            default:
                DesktopWindow desktopWindow = (DesktopWindow) this.target;
                boolean devBuild = DesktopWindow.IS_DEV_BUILD;
                switch (ActionTypes.ordinal(motionState.action)) {
                    case 0:
                        float scroll = motionState.scroll;
                        desktopWindow.scrollDelta += Math.abs(scroll);
                        if (desktopWindow.gestureTimeoutTask == null) {
                            desktopWindow.gestureTimeoutTask = new DesktopTask(desktopWindow, 1);
                        }
                        // Cancelling and then scheduling again means the task runs only 250 ms
                        // after the last scroll event.
                        VrScene.handler.cancel(desktopWindow.gestureTimeoutTask);
                        VrScene.handler.schedule(desktopWindow.gestureTimeoutTask,
                                "calculateMouseVerticalScrollFactor", 250L);

                        float scrollFactor = desktopWindow.verticalScrollFactor;
                        // A factor above 10 is reset to 1, both in memory and in settings.
                        if (scrollFactor > 10) {
                            scrollFactor = 1.0f;
                            desktopWindow.verticalScrollFactor = 1.0f;
                            SettingsStore.putFloat("LinuxApplicationWindow verticalScrollFactor", 1.0f);
                        }
                        // On a change of direction, leftover fraction is dropped so it cannot eat
                        // into the first steps the other way.
                        if (Math.signum(desktopWindow.scrollOffset) != Math.signum(scroll)) {
                            desktopWindow.scrollOffset = 0.0f;
                        }
                        // With a redraw requested and no burst pending, the offset starts at one
                        // full unit in the scroll direction. For example, 1 + 0.3 already yields
                        // one step.
                        if (!(desktopWindow.scrollPending) & (desktopWindow.redrawRequested)) {
                            desktopWindow.scrollOffset = Math.signum(scroll);
                            desktopWindow.scrollPending = true;
                            desktopWindow.redrawRequested = false;
                        }

                        // Only whole steps are sent, and the fraction carries over. For example,
                        // 0.4 + 0.5 × 2 = 1.4 sends 1 and keeps 0.4. The cast truncates toward
                        // zero, so -1.4 sends -1 and keeps -0.4.
                        desktopWindow.scrollOffset += scroll * scrollFactor;
                        int scrollSteps = (int) desktopWindow.scrollOffset;
                        if (scrollSteps != 0) {
                            desktopWindow.queueEvent(4, scrollSteps, 0, 0, 0);
                            desktopWindow.scrollOffset -= scrollSteps;
                            if (desktopWindow.hapticTask == null) {
                                desktopWindow.hapticTask = new DesktopTask(desktopWindow, 2);
                            }
                            VrScene.handler.cancel(desktopWindow.hapticTask);
                            // Debounced like the factor task. It runs 150 ms after the last
                            // emitted step.
                            VrScene.handler.schedule(desktopWindow.hapticTask, "scrollingBrakes", 150L);
                        }
                        break;
                    case 3:
                        desktopWindow.queueEvent(1, 1, 0, 0, 0);
                        break;
                    case 4:
                        desktopWindow.queueEvent(2, 1, 0, 0, 0);
                        break;
                    case 5:
                        desktopWindow.queueEvent(1, 3, 0, 0, 0);
                        break;
                    case 6:
                        desktopWindow.queueEvent(2, 3, 0, 0, 0);
                        break;
                    case 7:
                        desktopWindow.queueEvent(7, 0, 0, 0, 0);
                        break;
                    case 8:
                    case 10:
                        desktopWindow.longPressDetector.scheduleFullScreen();
                        break;
                    case 9:
                    case 11:
                        VrScene.handler.schedule((Runnable) desktopWindow.longPressDetector.removeToggleTask,
                                "removeToggleFullScreenTask", 500L);
                        break;
                    case 1:
                    case 2:
                        float scaleX = desktopWindow.pointerHandler.scaleX();
                        float scaleY = desktopWindow.pointerHandler.scaleY();
                        // Motion keeps sub-pixel remainders the same way. For example, 0.6 + 0.7 =
                        // 1.3 sends 1 and keeps 0.3.
                        desktopWindow.pointerScaleX += motionState.dx * scaleX;
                        desktopWindow.pointerScaleY += motionState.dy * scaleY;
                        int moveX = (int) desktopWindow.pointerScaleX;
                        int moveY = (int) desktopWindow.pointerScaleY;
                        desktopWindow.pointerScaleX -= moveX;
                        desktopWindow.pointerScaleY -= moveY;
                        // A zero move is dropped only while panning with sendZeroMotion off. In
                        // every other case an event is queued.
                        if ((!desktopWindow.host.settings.mouse.sendZeroMotion) && (desktopWindow.isPanning)) {
                            if (moveX == 0 && moveY == 0) break;
                        }

                        Point2F coordinates = (Point2F) motionState.coordinates;
                        // The absolute position uses the same scale factors as the deltas.
                        desktopWindow.queueEvent(3, (int) (coordinates.x * scaleX),
                                (int) (coordinates.y * scaleY), moveX, moveY);

                        break;
                }
                // Every action, including unmatched ordinals, is reported as consumed.
                return true;
        }
    }


    public final void handlePurchases(BillingResponse result, List list) {
        PurchaseManager purchaseManager = (PurchaseManager) this.target;
        Handler handler = PurchaseManager.handler;
        // A non-zero code is only logged, and the list is handed on only on success.
        if (result.responseCode != 0) {
            AppLog.error("IAP", "Problem getting purchases: " + result.debugMessage);
        } else {
            purchaseManager.onPurchases(list, purchaseManager.callback);
        }
    }

    @Override
    public final GeckoResult onValue(Object obj) {
        GeckoRuntime geckoRuntime = (GeckoRuntime) this.target;
        for (WebExtension webExtension : (List<WebExtension>) obj) {
            // Both id and version must match. Any other installed version counts as absent, and
            // the built-in copy is installed.
            if (webExtension.id.equals("messaging@example.com") && webExtension.metaData.version.equals("1.0")) {
                AppLog.error("sdf", "Extension FOUND!!!!!!!!!!!");
                return GeckoResult.fromValue(webExtension);
            }
        }
        return geckoRuntime.getWebExtensionController().installBuiltIn("resource://android/assets/messaging/");
    }

    // Rethrows checked exceptions from apply without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this throws the original object. The RuntimeException return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
