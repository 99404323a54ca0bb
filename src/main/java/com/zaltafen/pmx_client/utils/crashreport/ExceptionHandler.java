package com.zaltafen.pmx_client.utils.crashreport;

/**
 * Installs the DefaultExceptionHandler, which writes a crash report file for each uncaught exception.
 */
public class ExceptionHandler {

    public static void register() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof DefaultExceptionHandler)) {
            // Without a default handler the thread group's own one prints the stack trace as usual.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current != null ? current
                    : Thread.currentThread().getThreadGroup()));
        }
    }
}
