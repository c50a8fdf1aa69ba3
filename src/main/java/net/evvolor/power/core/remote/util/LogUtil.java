package net.evvolor.power.core.remote.util;

import android.util.Log;

public class LogUtil {

    /** The class's simple name, cut to the 23 characters that older Android allows a tag. */
    public static String tagFor(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
