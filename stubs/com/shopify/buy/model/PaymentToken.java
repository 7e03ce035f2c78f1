// Stand-in for the Shopify buy SDK's PaymentToken: a payment session token, which this app only holds.
package com.shopify.buy.model;

/**
 * A payment token; the app keeps one in its session state and reads nothing from it.
 */
public class PaymentToken {
}
