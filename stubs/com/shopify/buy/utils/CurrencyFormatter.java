// Stand-in for the Shopify buy SDK's CurrencyFormatter: money in a currency, written for a locale.
package com.shopify.buy.utils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * A currency format of the locale set to the shop's currency.
 */
public final class CurrencyFormatter {

    private CurrencyFormatter() {
    }

    public static NumberFormat getFormatter(Locale locale, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(Currency.getInstance(currencyCode));
        return format;
    }
}
