/*
 * Gates logging through android.util.Log using two public static flags. Nothing is written unless
 * debugEnabled is true, and with the defaults (false, true) nothing logs until the flags are
 * changed. Most methods also require releaseMode to be false, but logError needs only
 * debugEnabled. logThrowable prints to standard error through printStackTrace rather than Log, and
 * ignores its tag. e() forwards to logThrowableWithMessage with the shared logTag.
 */
package com.belberex.hp.util;

import android.util.Log;

public class Logger {
    /**
     * Master switch checked first by every method.
     */
    public static boolean debugEnabled = false;
    /**
     * When true, it blocks every method except logError, and the stack trace in
     * logThrowableWithMessage.
     */
    public static boolean releaseMode = true;
    public static String logTag = "ACME";

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    Log.v(tag, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    Log.i(tag, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    Log.d(tag, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    Log.w(tag, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a warning line, then the stack trace under logTag instead of tag; both inner calls
     * check the flags again.
     */
    public static void logException(String tag, String msg, Exception e) {
        if (debugEnabled) {
            logWarn(tag, msg);
            logThrowable(logTag, e);
        }
    }

    /**
     * Has no releaseMode check, so it writes whenever debugEnabled is true.
     */
    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            try {
                Log.e(tag, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logThrowable(String tag, Throwable e) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void logErrorException(String tag, String msg, Exception e) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    Log.e(tag, msg);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            logThrowable(logTag, e);
        }
    }

    /**
     * With debugEnabled true, the stack trace prints even in release mode, but the message line
     * prints only when releaseMode is false.
     */
    public static void logThrowableWithMessage(String tag, String msg, Throwable e) {
        if (debugEnabled) {
            try {
                if (!releaseMode) {
                    Log.e(tag, msg);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Takes the throwable first and logs under the shared logTag.
     */
    public static void e(Throwable e, String msg) {
        logThrowableWithMessage(logTag, msg, e);
    }
}
