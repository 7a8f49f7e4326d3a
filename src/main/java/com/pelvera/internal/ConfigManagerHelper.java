/*
 * Restores saved configuration overrides from an application file and applies new JSON
 * configuration, saving that JSON to the same file only when it changed a value. Both paths go
 * through ConfigManager.updateWithJSON, and each catches its failures and records them as tracked
 * errors instead of throwing.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;

import com.pelvera.internal.utilities.DebugLog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(19)
class ConfigManagerHelper {

    private static final String TAG = "ConfigManagerHelper";

    private static final String CONFIG_OVERRIDE_FILE_NAME = "XoneConfiguration";

    public static void loadConfigManagerFromDisk() {
        try {
            final DiskManager diskManager = new DiskManager();
            final File configFile = diskManager.getApplicationFile(CONFIG_OVERRIDE_FILE_NAME);
            if (!configFile.exists()) {
                // no override file, so just return
                return;
            }

            final String fileContents = diskManager.readFile(configFile);
            // updateWithJSON ignores keys that match no config field and returns true only when
            // some field's value differs, so a file matching the current values logs nothing.
            if (ConfigManager.getInstance().updateWithJSON(new JSONObject(fileContents))) {
                DebugLog.i(TAG, "Config successfully initialized with saved overrides: " + ConfigManager.getInstance().getValues().toString());
            }
        } catch (final JSONException | IOException | ConfigManager.ConfigException e) {
            new TrackedError(e).record();
        }
    }

    public static void updateConfig(final JSONObject json) {
        try {
            // An update that changes nothing is not written, so the saved file keeps its earlier
            // contents.
            if (ConfigManager.getInstance().updateWithJSON(json)) {
                final DiskManager diskManager = new DiskManager();
                final File configFile = diskManager.getApplicationFile(CONFIG_OVERRIDE_FILE_NAME);
                diskManager.writeFile(configFile, json.toString());
            } else {
                DebugLog.i(TAG, "Config has not changed with latest config update, doing nothing.");
            }
        } catch (final JSONException | ConfigManager.ConfigException | IOException e) {
            new TrackedError(e).record();
        }
    }
}
