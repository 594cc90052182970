/*
 * Carries an order's id and token, the same pair consumeOrder also accepts as separate arguments.
 */
package com.taptap.payment.api.bean;

public class Order {
    public String id;
    public String token;
}
