// Stands in for GeckoView (org.mozilla.geckoview.AllowOrDeny): the answer to a load request.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
