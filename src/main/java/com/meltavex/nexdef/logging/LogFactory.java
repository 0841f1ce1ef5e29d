package com.meltavex.nexdef.logging;

/**
 * Hands out the package's Log, named after a class or a free name.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * Uses the simple class name as the tag, which keeps tags short.
     */
    public static Log getLog(Class c) {
        return new Log(c.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
