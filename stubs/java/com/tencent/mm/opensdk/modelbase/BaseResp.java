/*
 * Stand-in for the WeChat SDK's com.tencent.mm.opensdk.modelbase.BaseResp (billing, not served):
 * WeChat's answer to a request, with its error code and text.
 */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
