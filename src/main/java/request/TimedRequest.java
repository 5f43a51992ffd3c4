/*
 * Request with a timeout that always passes a count of 1 and rejects a null tag.
 */
package request;

import data.PageHost;
import data.RawSource;

import media.RequestTag;

public abstract class TimedRequest extends AbstractRequest {
    public final long timeout;

    public TimedRequest(
            RawSource src, PageHost owner,
            RequestTag tag, int mode, Object payload,
            long offset, long length, long timeout) {
        super(src, owner, 1, tag, mode, payload, offset, length);
        // The check runs after the superclass constructor, so a WrappedSource is already built
        // when a null tag throws.
        if (tag == null) {
            throw new NullPointerException();
        }
        this.timeout = timeout;
    }
}
