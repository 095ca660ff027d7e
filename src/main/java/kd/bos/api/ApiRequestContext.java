/*
 * Keeps the servlet request and response per thread so that actions can reach them.
 * initThreadLocal begins each request by storing both, resetting ThreadTruck and recording the
 * entry time.
 */
package kd.bos.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.OperationContextCreator;
import kd.bos.thread.ThreadTruck;

public class ApiRequestContext {

    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

    public static void initThreadLocal(HttpServletRequest req, HttpServletResponse resp) {
        request.set(req);
        response.set(resp);
        // Clearing first drops the previous request's ThreadTruck data from a pooled thread;
        // routes, response headers and the stored exception all live there.
        ThreadTruck.clear();
        ThreadTruck.put("web.request_enter_time", System.currentTimeMillis());
        // Keeps any RequestContext already on this thread and only creates one when none is set.
        OperationContextCreator.getOrCreateForBos();
    }

    public static HttpServletRequest getRequest() {
        return request.get();
    }

    public static HttpServletResponse getResponse() {
        return response.get();
    }
}
