/*
 * Stand-in for the WeChat SDK's com.tencent.mm.opensdk.modelbase.BaseReq (billing, not served): a
 * request the app sends to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
