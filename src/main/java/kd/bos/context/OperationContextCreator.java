/*
 * Returns the thread's RequestContext, creating and installing one with client "bos" only when
 * none is set.
 */
package kd.bos.context;

public class OperationContextCreator {

    public static RequestContext getOrCreateForBos() {
        RequestContext ctx = RequestContext.get();
        if (ctx == null) {
            ctx = new RequestContext("bos");
            RequestContext.set(ctx);
        }
        return ctx;
    }
}
