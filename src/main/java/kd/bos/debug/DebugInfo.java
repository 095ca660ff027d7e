/*
 * Carries a debug id and a cmd flag, and keeps one instance per thread. That per-thread slot is
 * separate from RequestContext.setDebugInfo.
 */
package kd.bos.debug;

public class DebugInfo {

    private static final ThreadLocal<DebugInfo> threadDebug = new ThreadLocal<>();

    private final String debugId;
    private final boolean cmd;

    public DebugInfo(String debugId, boolean cmd) {
        this.debugId = debugId;
        this.cmd = cmd;
    }

    public static void setupThreadDebug(DebugInfo di) {
        threadDebug.set(di);
    }

    public static void clearThreadDebug() {
        // Uses remove, so a pooled thread does not keep the previous request's instance.
        threadDebug.remove();
    }
}
