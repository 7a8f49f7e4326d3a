/*
 * Names the setting that stores the catalogue version of the saved radios; its key is
 * SettingObject.SETTING_SERVER_TIMESTAMP, so both constants address one stored value.
 */
package com.garlano.ituner.utils;

import com.garlano.ituner.data.objects.SettingObject;

/**
 * Constants shared across the app.
 */
public final class Constants {

    /**
     * Setting under which the catalogue version of the stored radios is kept; APISyncService reads
     * it back under the same key.
     */
    public static final String SETTING_KEY_RADIOS_TIMESTAMP = SettingObject.SETTING_SERVER_TIMESTAMP;

    private Constants() {
    }
}
