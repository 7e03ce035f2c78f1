// Stand-in for the Shopify buy SDK's BuyClientError: a failed shop request.
package com.shopify.buy.dataprovider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP status and body of a refused request, or the exception of one that got no answer. The
 * shop lists line item errors as errors.checkout.line_items[i].field = [{code, message}, ...].
 */
public class BuyClientError extends Exception {

    private final int mStatus;
    private final String mBody;

    BuyClientError(int status, String body, Throwable cause) {
        super(cause != null ? cause.toString() : "HTTP " + status + ": " + body, cause);
        mStatus = status;
        mBody = body;
    }

    /** The response body, or for a request that got none the reason. */
    public String getRetrofitErrorBody() {
        return mBody != null ? mBody : getMessage();
    }

    /**
     * For each line item of the checkout, the errors on the field as code to message, or null
     * where that line item has none; null when the answer names no line item errors.
     */
    public List<Map<String, String>> getLineItemErrors(String field) {
        JsonArray lines;
        try {
            JsonObject errors = JsonParser.parseString(mBody).getAsJsonObject().getAsJsonObject("errors");
            lines = errors.getAsJsonObject("checkout").getAsJsonArray("line_items");
        } catch (RuntimeException e) {
            // No body, not JSON, or no line item errors in it.
            return null;
        }
        if (lines == null) {
            return null;
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (JsonElement line : lines) {
            Map<String, String> messages = null;
            if (line.isJsonObject() && line.getAsJsonObject().has(field)) {
                messages = new LinkedHashMap<>();
                for (JsonElement error : line.getAsJsonObject().getAsJsonArray(field)) {
                    JsonObject e = error.getAsJsonObject();
                    messages.put(e.get("code").getAsString(), e.get("message").getAsString());
                }
            }
            result.add(messages);
        }
        return result;
    }
}
