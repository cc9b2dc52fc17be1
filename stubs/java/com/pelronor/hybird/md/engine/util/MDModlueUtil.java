/* Stand-in for the MD hybrid engine's type (the engine can't be had); not the real engine. */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

/**
 * The host app keeps each module's config JSON in its SharedPreferences "md_third_config", under
 * the module's name.
 */
public class MDModlueUtil {
    public static final String CONFIG_FILE = "md_third_config";

    public static String getThirdConfigInfo(String name, Context context) {
        return context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getString(name, "");
    }

    public static void log(String msg) {
        Log.i("MDModule", msg);
    }
}
