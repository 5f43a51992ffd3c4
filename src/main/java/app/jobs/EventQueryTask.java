/*
 * Runs one EventStore query for a transport context and picks one of two EventQueryAction modes by
 * id.
 */
package app.jobs;

import app.store.EventQueryAction;
import app.store.EventStore;
import app.store.ResultProvider;
import app.transport.TransportContext;

public final class EventQueryTask implements ResultProvider {
    public final PageHost store;
    public final TransportContext context;
    public final int id;

    public EventQueryTask(PageHost pageHost, TransportContext transportContext, int i) {
        this.id = i;
        this.store = pageHost;
        this.context = transportContext;
    }

    @Override
    public final Object provide() {
        int i = this.id;
        TransportContext transportContext = this.context;
        PageHost pageHost = this.store;
        // Any nonzero id runs mode 1 and returns its result as an Iterable; id 0 runs mode 0 and
        // returns a Boolean.
        if (i != 0) {
            EventStore eventStore = (EventStore) pageHost.database;
            eventStore.getClass();
            return (Iterable) eventStore.execute(new EventQueryAction(eventStore, transportContext, 1));
        }
        EventStore eventStore2 = (EventStore) pageHost.database;
        eventStore2.getClass();
        // Unboxing and then reboxing means a null result from the store throws
        // NullPointerException here.
        return Boolean.valueOf(((Boolean) eventStore2.execute(new EventQueryAction(eventStore2, transportContext, 0))).booleanValue());
    }
}
