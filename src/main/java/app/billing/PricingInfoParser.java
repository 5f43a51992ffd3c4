/*
 * Reads the pricing fields from a JSON object using opt getters, which yield empty strings or zero
 * when a key is absent.
 */
package app.billing;

import org.json.JSONObject;

public final class PricingInfoParser {
    public PricingInfoParser(JSONObject jsonObject) {
        jsonObject.optString("billingPeriod");
        jsonObject.optString("priceCurrencyCode");
        jsonObject.optString("formattedPrice");
        jsonObject.optLong("priceAmountMicros");
        jsonObject.optInt("recurrenceMode");
        jsonObject.optInt("billingCycleCount");
    }
}
