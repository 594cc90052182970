/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.EnvUtils (billing, not served): which Alipay
 * environment the cashier talks to, the live one or the sandbox used for test accounts.
 */
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    public static boolean isSandBox() {
        return env == EnvEnum.SANDBOX;
    }
}
