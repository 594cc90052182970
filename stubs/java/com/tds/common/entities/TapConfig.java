/*
 * Stand-in for the maker's common library com.tds.common.entities.TapConfig: the SDK settings, here
 * the payment server's address (e.g. "http://127.0.0.1:40123").
 */
package com.tds.common.entities;

public class TapConfig {

    public final String serverUrl;

    public TapConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
