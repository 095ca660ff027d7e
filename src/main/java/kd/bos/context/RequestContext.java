/*
 * Holds one RequestContext per thread, carrying the client name and an optional DebugInfo. The
 * constructor is package-private, so only kd.bos.context code creates instances.
 */
package kd.bos.context;

import kd.bos.debug.DebugInfo;

public class RequestContext {

    /**
     * Stays set on the thread until set is called again; ThreadTruck.clear does not touch it.
     */
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final String client;
    /**
     * Null until setDebugInfo is called, and getDebugInfo returns null in that case.
     */
    private DebugInfo debugInfo;

    RequestContext(String client) {
        this.client = client;
    }

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext ctx) {
        current.set(ctx);
    }

    public String getClient() {
        return client;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }
}
