/*
 * Static debug-log entry points with a buffer, counters, lock and sink; log and flush have empty
 * bodies, so a call has no effect beyond evaluating its argument.
 */
package app.lookup;

import app.location.LocationSource;

public final class DebugLog {
    private static int entryCount = 0;
    private static long startTime = System.currentTimeMillis();
    private static StringBuffer logBuffer = new StringBuffer();
    static Object lock = new Object();
    private static final byte[] newline = new byte[]{13, 10};
    private static int flushCount = 0;
    private static int maxBufferSize = 1024;
    private static LocationSource sink = null;

    public static void log(Object message) {
    }

    public static void flush() {
    }
}
