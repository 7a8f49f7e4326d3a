package com.garlano.ituner.utils;

/**
 * Constants shared across the app.
 */
public final class Constants {

    /**
     * Setting under which the catalogue version of the stored radios is kept; APISyncService reads
     * it back as SettingObject.SETTING_SERVER_TIMESTAMP, so both must name the same key.
     */
    public static final String SETTING_KEY_RADIOS_TIMESTAMP = "setting_key.server_timestamp";

    private Constants() {
    }
}
