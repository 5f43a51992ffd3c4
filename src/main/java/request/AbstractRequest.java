/*
 * Base for requests that carry their own WrappedSource built around the given raw source, plus an
 * owner, count, tag, mode, payload and byte offset and length, all fixed at construction.
 */
package request;

import data.PageHost;
import data.PromptCallback;
import data.RawSource;
import data.WrappedSource;

import media.RequestTag;

public abstract class AbstractRequest implements PromptCallback {
    public final WrappedSource wrapped;
    public final PageHost owner;
    public final int count;
    public final RequestTag tag;
    public final int mode;
    public final Object payload;
    public final long offset;
    public final long length;

    public AbstractRequest(
            RawSource src, PageHost owner, int count,
            RequestTag tag, int mode, Object payload, long offset, long length) {
        this.wrapped = new WrappedSource(src);
        this.owner = owner;
        this.count = count;
        this.tag = tag;
        this.mode = mode;
        this.payload = payload;
        this.offset = offset;
        this.length = length;
    }
}
