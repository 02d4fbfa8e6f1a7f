/*
 * Reads the saved theme choice from the private "theme" preferences under the key "theme", giving
 * 0 when nothing is saved.
 */
package com.prinovik.algerie.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class ThemePref {

    private final SharedPreferences sharedPreferences;

    public ThemePref(Context context) {
        this.sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    // 0 is the light theme, 1 the dark one.
    public int getCurrentTheme() {
        return sharedPreferences.getInt("theme", 0);
    }
}
