/*
 * Builds the on-disk layout of the payment SDK under a base directory the caller supplies.
 * Everything lives in a tap_payment folder that holds tmp and sdk subfolders. Each SDK version
 * gets its own folder, named by its numeric version code, which holds the package and manager
 * archives.
 */
package com.taptap.payment.shell;

import java.io.File;

public class Constants {
    public static final String INNER_SDK_NAME = "tappay_sdk.zip";
    public static final String SDK_PACKAGE_NAME = "sdk.zip";
    public static final String SDK_MANAGER_NAME = "manager.apk";

    public static final String ROOT_PATH = "tap_payment";
    public static final String TMP_PATH = ROOT_PATH + File.separator + "tmp";
    public static final String SDK_PATH = ROOT_PATH + File.separator + "sdk";
    public static final String OLD_UUID_PATH = ROOT_PATH + File.separator + "uuid";

    public static File ROOT(File root) {
        return new File(root, ROOT_PATH);
    }

    public static File ROOT(File root, String child) {
        return new File(root, ROOT_PATH + File.separator + child);
    }

    public static File TMP(File root) {
        return new File(root, TMP_PATH);
    }

    public static File TMP(File root, String child) {
        return new File(root, TMP_PATH + File.separator + child);
    }

    public static File SDK(File root) {
        return new File(root, SDK_PATH);
    }

    /**
     * Example: versionCode 12 gives root/tap_payment/sdk/12, and SDK_PACKAGE and SDK_MANAGER add
     * sdk.zip or manager.apk inside that folder.
     */
    public static File SDK(File root, long versionCode) {
        return new File(root, SDK_PATH + File.separator + versionCode);
    }

    public static File SDK_PACKAGE(File root, long versionCode) {
        return new File(root, SDK_PATH + File.separator + versionCode + File.separator + SDK_PACKAGE_NAME);
    }

    public static File SDK_MANAGER(File root, long versionCode) {
        return new File(root, SDK_PATH + File.separator + versionCode + File.separator + SDK_MANAGER_NAME);
    }
}
