// Stands in for GeckoView (org.mozilla.geckoview.Autofill): the autofill delegate a session calls
// and the page node it reports.
package org.mozilla.geckoview;

import android.graphics.Rect;

public class Autofill {
    public interface Delegate {
        default void onAutofill(GeckoSession session, int notification, Node node) {
        }
    }

    public static class Node {
        private final int id;
        private final Rect dimensions;
        private final String value;

        public Node(int id, Rect dimensions, String value) {
            this.id = id;
            this.dimensions = dimensions;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public Rect getDimensions() {
            return dimensions;
        }

        public String getValue() {
            return value;
        }
    }
}
