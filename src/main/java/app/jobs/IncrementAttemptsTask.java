/*
 * Adds one to the attempt count of a batch of events, then sets the next attempt time for a
 * transport context, both through the EventStore held by the PageHost.
 */
package app.jobs;

import app.store.EventStore;
import app.store.RawSqlTask;
import app.store.ResultProvider;
import app.store.ScheduleNextAttempt;
import app.time.UptimeClock;
import app.transport.TransportContext;

public final class IncrementAttemptsTask implements ResultProvider {
    public final PageHost store;
    public final Iterable events;
    public final TransportContext context;
    public final long delayMillis;

    public IncrementAttemptsTask(PageHost pageHost, Iterable iterable, TransportContext transportContext, long j) {
        this.store = pageHost;
        this.events = iterable;
        this.context = transportContext;
        this.delayMillis = j;
    }

    @Override
    public final Object provide() {
        PageHost pageHost = this.store;
        EventStore eventStore = (EventStore) pageHost.database;
        eventStore.getClass();
        Iterable iterable = this.events;
        // The update runs only when the batch has at least one event; the same RawSqlTask carries
        // a per-transport count of events with 16 or more attempts.
        if (iterable.iterator().hasNext()) {
            eventStore.execute(new RawSqlTask(eventStore, "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + EventStore.buildIdList(iterable), "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", 2));
        }
        // This runs even for an empty batch: with the clock at 5000 and delayMillis 30000, the
        // next attempt is 35000.
        eventStore.execute(new ScheduleNextAttempt(((UptimeClock) pageHost.clock).now() + this.delayMillis, this.context));
        return null;
    }
}
