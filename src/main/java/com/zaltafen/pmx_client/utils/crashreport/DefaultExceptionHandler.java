/*
 * Records uncaught exceptions as crash report files before passing them on. uncaughtException
 * renders the throwable's stack trace into a string and wraps it in a CrashReport built from the
 * application instance. It writes the report as JSON to a file named by the current millisecond
 * timestamp in the crash report directory. It then hands the thread and throwable to the handler
 * given at construction.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The wrapped handler receives every exception once the report step has finished, whether
     * writing succeeded or not.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    // here is where we receive our exception report
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // get stack trace
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // Printing into a StringWriter captures the whole trace, causes included, as one string
        // for the report.
        e.printStackTrace(printWriter);
        try {
            final long timestamp = System.currentTimeMillis();
            final String filename = String.valueOf(timestamp);
            final BufferedWriter writer = new BufferedWriter(new FileWriter(FileHelper.getPathToCrashReports()
                    + "/" + filename + ".stacktrace"));
            writer.write(new Gson().toJson(getCrashReport(result)));
            writer.flush();
            writer.close();
            DebugLogger.i("CrashReport was saved to report...");
        } catch (final Exception exception) {
            // Write failures are only printed, so the wrapped handler below still runs.
            exception.printStackTrace();
        }
        defaultExceptionHandler.uncaughtException(t, e);
    }

    private CrashReport getCrashReport(final Writer result) {
        final CrashReport crashReport = new CrashReport(PMXApplication.getInstance());
        crashReport.setStacktrace(result.toString());
        return crashReport;
    }
}
