/*
 * Wraps android.util.Log with a global switch: init sets a static flag that gates debug output,
 * while errors are always written. Both paths format their messages through the same helper, and
 * getStackTrace turns a throwable into text.
 */
package com.dornetor.sdk.pgbase.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
    private static boolean sEnabled = false;

    /**
     * While disabled, d writes nothing; e always writes.
     */
    public static void init(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * The message is a String.format pattern when args are given, and is written as is otherwise.
     */
    public static void d(String tag, String format, Object... args) {
        if (sEnabled) {
            Log.d(tag, format(format, args));
        }
    }

    public static void e(String tag, String format, Throwable tr, Object... args) {
        Log.e(tag, format(format, args), tr);
    }

    /**
     * The full stack trace, causes included, as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static String format(String format, Object... args) {
        // With no args the text is not formatted, so d(tag, "100%") writes "100%", while d(tag,
        // "%d%%", 5) writes "5%".
        return args.length == 0 ? format : String.format(format, args);
    }
}
