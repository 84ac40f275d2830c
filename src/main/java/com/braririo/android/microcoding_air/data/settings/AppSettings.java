package com.braririo.android.microcoding_air.data.settings;

/**
 * The app's settings as a screen hands them on; {@link SettingsManager} is this.
 */
public interface AppSettings {
}
