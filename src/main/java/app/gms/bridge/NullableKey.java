/*
 * Option key wrapping a single string that may be null. equals and hashCode both depend only on
 * that string, so keys with equal values act as the same map key. EMPTY is the instance with a
 * null value.
 */
package app.gms.bridge;

import api.ClientOptions;
import common.Preconditions;
import java.util.Arrays;

public final class NullableKey implements ClientOptions {

    public final String value;

    public NullableKey(String str) {
        this.value = str;
    }

    @Override
    public final boolean equals(Object o) {
        if(o == this) return true;
        if(! (o instanceof NullableKey)) return false;
        final NullableKey other = (NullableKey)o;
        return Preconditions.areEqual(this.value, other.value);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] {this.value});
    }

    public static final NullableKey EMPTY = new NullableKey((String) null);
}
