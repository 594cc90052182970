/*
 * Stand-in for the plugin host's loading call. A real host loads the package's manager and dex;
 * the JVM cannot load dex, so this one takes the class that the package's config.json names as
 * "entry" from the class path (the package stand-in lives in stubs/) and makes an instance of it.
 */
package com.taptap.shadow.dynamic.host;

import java.io.File;
import java.io.FileNotFoundException;

public class PluginLoader {
    public static <T> T load(File managerApk, File pluginZip, Class<T> type) throws Exception {
        if (!managerApk.isFile()) {
            throw new FileNotFoundException("no plugin manager at " + managerApk);
        }
        String entry = PluginManifestParser.getConfigJson(pluginZip).getString("entry");
        return type.cast(Class.forName(entry).getDeclaredConstructor().newInstance());
    }
}
