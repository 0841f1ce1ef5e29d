/*
 * Holds the stream's PID, set once at construction, for getPID; subclasses supply consume.
 */
package com.meltavex.nexdef.mpeg.es;

public abstract class AbstractElementaryStream implements ElementaryStream {
    private final int pid;

    protected AbstractElementaryStream(final int pid) {
        this.pid = pid;
    }

    @Override
    public int getPID() {
        return pid;
    }
}
