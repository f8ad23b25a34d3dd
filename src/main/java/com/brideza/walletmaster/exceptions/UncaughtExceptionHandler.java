/*
 * Installs a process-wide default handler for exceptions no thread catches: it logs the given
 * class name and each stack frame, then ends the process with exit status 2.
 */
package com.brideza.walletmaster.exceptions;

import android.content.Context;
import android.util.Log;

public class UncaughtExceptionHandler {

    public static void setExceptionHandler(final Class<?> clazz, final Context context) {

        // Replaces any earlier default handler without calling it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Only stack frames are logged, not the exception's message or cause.
                Log.e("ERROR", "Error in class " + clazz.getName() + ":\n");
                StackTraceElement[] stelems = ex.getStackTrace();
                for (StackTraceElement element : stelems) {
                    Log.e("AndroidRuntime", element.toString());
                }
                System.exit(2);
            }
        });
    }
}
