// Stand-in for the Shopify buy SDK's Customer: the signed-in shop customer, which this app only holds.
package com.shopify.buy.model;

/**
 * A shop customer; the app keeps one in its session state and reads nothing from it.
 */
public class Customer {
}
