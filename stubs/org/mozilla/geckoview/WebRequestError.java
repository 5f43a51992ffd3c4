// Stands in for GeckoView (org.mozilla.geckoview.WebRequestError): why a load failed. The
// stand-in fetches nothing, so only whoever plays the page makes one.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        this.code = code;
        this.category = category;
    }
}
