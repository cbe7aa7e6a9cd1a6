/*
 * Answers per-section values from the bundled settings file. The file is parsed on the first
 * lookup, and its sections object is cached for every later call. Each getter goes through
 * getSection, which is synchronized so that two first callers cannot parse at once. A file that
 * cannot be read or lacks gbsettings.sections raises IllegalStateException.
 */
package com.obvizo.v2.data;

import com.obvizo.tba.R;
import com.obvizo.v2.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read once from res/raw/settings.json: gbsettings / sections / <id> / ...
 * An unknown section id (null and "null" included) answers null and false.
 */
public class Settings {

    /**
     * Null until the first getSection call, and never reset after that.
     */
    private static JSONObject sSections;

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("liveNoBufferWhenStopped");
    }

    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = App.getContext().getResources().openRawResource(R.raw.settings);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                sSections = new JSONObject(scanner.next()).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Could not read the settings", e);
            }
        }
        // optJSONObject answers null for an absent key or a non-object value, which is what gives
        // unknown sections their null and false answers.
        return sectionId == null ? null : sSections.optJSONObject(sectionId);
    }
}
