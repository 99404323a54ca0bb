/*
 * register passes the current default uncaught-exception handler, or a fallback that prints the
 * stack trace, to a new DefaultExceptionHandler and installs that as the default.
 */
package com.zaltafen.pmx_client.utils.crashreport;

/**
 * Installs the DefaultExceptionHandler, which writes a crash report file for each uncaught exception.
 */
public class ExceptionHandler {

    public static void register() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check keeps repeated calls from wrapping a DefaultExceptionHandler inside
        // another one.
        if (!(current instanceof DefaultExceptionHandler)) {
            // Without a default handler the stack trace is printed, as the thread group would do.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current != null ? current
                    : (thread, throwable) -> throwable.printStackTrace()));
        }
    }
}
