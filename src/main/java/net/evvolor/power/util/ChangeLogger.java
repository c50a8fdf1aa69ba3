/*
 * Static logging helpers in which the class, debug, warn and error methods have empty bodies and
 * discard their arguments. Only logException writes, sending a source label, a message and the
 * full stack trace to the Android error log.
 */
package net.evvolor.power.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @ClassName: ChangeLogger
 * @Description: 日志管理器
 */
public class ChangeLogger {
    private static String tag = "[ChangeHelper-";

    // 以下日志方法为空实现,不输出任何内容
    public static void logClassDebug(Class clz, String message) {
    }

    public static void logDebug(String TAG, String message) {
    }

    public static void logClassError(Class clz, String message) {
    }

    public static void logError(String TAG, String message) {
    }

    public static void logClassWarn(Class clz, String message) {
    }

    public static void logWarn(String TAG, String message) {
    }


    public static void logException(String source, String msg, Throwable ex) {
        // Source "Net" and message "timeout" give "[Net] timeout Exception: " followed by the
        // trace, logged under the tag "[[ChangeHelper-]".
        Log.e("[" + tag + "]", formatMessage(source, msg + " Exception: " + stackTraceToString(ex)));
    }

    private static String stackTraceToString(Throwable ex) {
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    private static String formatMessage(String source, String msg) {
        return "[" + source + "] " + msg;
    }


}
