/*
 * Stand-in for Tencent Mars xlog's com.tencent.mars.xlog.Log (not served here; native): only its
 * LogImp interface, the logger type that Xlog implements and that the app's LogInstance drives.
 * A logger opens one instance per (log folder, name prefix) and writes lines to it.
 */
package com.tencent.mars.xlog;

public class Log {
    public interface LogImp {
        /** Opens a logger writing to logDir/&lt;nameprefix&gt;_&lt;yyyyMMdd&gt;.xlog; returns its handle. */
        long openLogInstance(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays);

        /** level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error. */
        void log(long logInstancePtr, int level, String tag, String log);

        void appenderFlush(long logInstancePtr, boolean isSync);

        void releaseLogInstance(long logInstancePtr);

        void setConsoleLogOpen(long logInstancePtr, boolean isOpen);
    }
}
