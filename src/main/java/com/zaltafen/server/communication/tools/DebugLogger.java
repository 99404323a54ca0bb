package com.zaltafen.server.communication.tools;

import android.util.Log;

import com.zaltafen.server.communication.ServerHelper;

/**
 * Logs only while ServerHelper.isDebugMode() returns true, and checks it on every call, so a
 * change takes effect at once. Every message uses the tag "DEBUG_MODE".
 */
public class DebugLogger {

    /**
     * Tag used by logger to identify the application
     */
    private static final String LOG_TAG = "DEBUG_MODE";

    /**
     * Used for debug mode that is sending log messages depending on log type.
     */
    private static final int DEBUG = 1;

    /**
     * Used for info mode that is sending log messages depending on log type.
     */
    private static final int INFO = 2;

    /**
     * Used for warning mode that is sending log messages depending on log type.
     */
    private static final int WARING = 0;

    /**
     * Used for error mode that is sending log messages depending on log type.
     */
    private static final int ERROR = 3;

    /**
     * It will send the log message in error mode
     * 
     * @param message
     */
    public static void e(String message) {
        log(ERROR, message);
    }

    /**
     * It will send the log message in debug mode
     * 
     * @param message
     */
    public static void d(String message) {
        log(DEBUG, message);
    }

    /**
     * It will send the log message in info mode
     * 
     * @param message
     */
    public static void i(String message) {
        log(INFO, message);
    }

    /**
     * It will send the log message in warning mode
     * 
     * @param message
     */
    public static void w(String message) {
        log(WARING, message);
    }

    /**
     * Sends the specific text message as log to the console at the given level.
     * 
     * @param type specified di method such as ERROR, DEBUG, INFO, WARNING.
     * @param message
     */
    private static void log(int type, String message) {
        // When debug mode is off, the message is discarded at every level, errors included.
        // Callers still build the message string before this check.
        if (ServerHelper.isDebugMode()) {
            // The level constants must stay distinct, because duplicate case labels do not
            // compile. A type matching none of them is dropped by the default branch.
            switch (type) {
                case ERROR:
                    Log.e(LOG_TAG, message);
                    break;
                case DEBUG:
                    Log.d(LOG_TAG, message);
                    break;
                case INFO:
                    Log.i(LOG_TAG, message);
                    break;
                case WARING:
                    Log.w(LOG_TAG, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * It allows sending an exception to the console when the message is logged in ERROR level.
     * 
     * @param message to identify the exception from this code snippets compared to other places in code
     *            where same type of exception can be thrown.
     * @param exception that is describing the actual exception thrown.
     */
    public static void e(String message, Exception exception) {
        // The exception variants pass the exception on to Log, so its stack trace is printed along
        // with the message.
        log(ERROR, message, exception);
    }

    /**
     * It allows sending an exception to the console when the message is logged in DEBUG
     * level.
     * 
     * @param message to identify the exception from this code snippets compared to other places in code
     *            where same type of exception can be thrown.
     * @param exception that is describing the actual exception thrown.
     */
    public static void d(String message, Exception exception) {
        log(DEBUG, message, exception);
    }

    /**
     * It allows sending an exception to the console when the message is logged in INFO
     * level.
     * 
     * @param message to identify the exception from this code snippets compared to other places in code
     *            where same type of exception can be thrown.
     * @param exception that is describing the actual exception thrown.
     */
    public static void i(String message, Exception exception) {
        log(INFO, message, exception);
    }

    /**
     * It allows sending an exception to the console when the message is logged in WARNING
     * level.
     * 
     * @param message to identify the exception from this code snippets compared to other places in code
     *            where same type of exception can be thrown.
     * @param exception that is describing the actual exception thrown.
     */
    public static void w(String message, Exception exception) {
        log(WARING, message, exception);
    }

    /**
     * Sends the specific text message as log to the console at the given level.
     * 
     * @param type specify di method such as ERROR, DEBUG, INFO, WARNING.
     * @param message
     * @param exception that is describing the actual exception thrown
     */
    private static void log(int type, String message, Exception exception) {
        // Uses the same debug-mode gate and level mapping as log(int, String).
        if (ServerHelper.isDebugMode()) {
            switch (type) {
                case ERROR:
                    Log.e(LOG_TAG, message, exception);
                    break;
                case DEBUG:
                    Log.d(LOG_TAG, message, exception);
                    break;
                case INFO:
                    Log.i(LOG_TAG, message, exception);
                    break;
                case WARING:
                    Log.w(LOG_TAG, message, exception);
                    break;
                default:
                    break;
            }
        }
    }
}
