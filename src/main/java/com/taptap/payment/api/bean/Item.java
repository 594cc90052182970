/*
 * Carries one item's id; queryItems callbacks receive an array of these.
 */
package com.taptap.payment.api.bean;

public class Item {
    public String id;
}
