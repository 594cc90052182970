/*
 * Stand-in for the plugin host's manifest parser: reads the config.json entry of an SDK package zip.
 */
package com.taptap.shadow.dynamic.host;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginManifestParser {
    public static JSONObject getConfigJson(File pluginZip) throws Exception {
        try (ZipFile zip = new ZipFile(pluginZip)) {
            ZipEntry entry = zip.getEntry("config.json");
            if (entry == null) {
                throw new FileNotFoundException("no config.json in " + pluginZip);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
