/*
 * Test action class invoked through configuration. hello echoes the name parameter, whether a
 * DebugInfo is set, and the database route for the entity parameter as JSON. fail always throws,
 * using the msg parameter as the message when present.
 */
package example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;

// 示例 action，由 actionconfig.properties 配置
public class DemoAction {

    public void hello(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        // A missing name parameter becomes JSON null.
        result.put("hello", request.getParameter("name"));
        // Needs a RequestContext on this thread, or this throws NullPointerException.
        result.put("debug", RequestContext.get().getDebugInfo() != null);
        // String.valueOf turns a missing entity into "null", so the lookup uses key DBRoute.null
        // and normally gives null.
        result.put("route", CustomRouteMap.getDBRouteKey(String.valueOf(request.getParameter("entity"))));
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
    }

    public void fail(HttpServletRequest request, HttpServletResponse response) {
        String msg = request.getParameter("msg");
        // The fallback message "demo failure" is the errorInfo that ActionFilterTest expects.
        throw new RuntimeException(msg != null ? msg : "demo failure");
    }
}
