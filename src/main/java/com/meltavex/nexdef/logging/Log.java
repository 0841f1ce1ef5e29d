/*
 * Sends log messages to android.util.Log, tagged with the name given at construction. Each level
 * method passes the message, and an optional throwable, to the matching Android call.
 */
package com.meltavex.nexdef.logging;

public final class Log {
    private final String name;

    /**
     * Package-private, so instances can only be created by code in this package.
     */
    Log(final String name) {
        this.name = name;
    }

    public void error(String msg) {
        android.util.Log.e(name, msg);
    }

    public void error(String msg, Throwable t) {
        android.util.Log.e(name, msg, t);
    }

    public void warn(String msg) {
        android.util.Log.w(name, msg);
    }

    public void warn(String msg, Throwable t) {
        android.util.Log.w(name, msg, t);
    }

    public void info(String msg) {
        android.util.Log.i(name, msg);
    }

    public void info(String msg, Throwable t) {
        android.util.Log.i(name, msg, t);
    }

    public void debug(String msg) {
        android.util.Log.d(name, msg);
    }

    public void debug(String msg, Throwable t) {
        android.util.Log.d(name, msg, t);
    }
}
