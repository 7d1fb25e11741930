/*
 * Wraps any throwable in an IOException whose message appends the cause's message in brackets and
 * keeps the cause's stack trace.
 */
package app.adapters;

import java.io.IOException;

public class IoExceptions {
    public static IOException wrap(String msg, Throwable e) {
        IOException io = new IOException(msg + " [" + e.getMessage() + "]");
        io.setStackTrace(e.getStackTrace());
        io.initCause(e);
        return io;
    }
}
