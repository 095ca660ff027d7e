/*
 * Answers a flow-control ArmorException with status 429 and a JSON body naming the rule that
 * fired. The body is built in a LinkedHashMap, so its fields stay in the order status, rule,
 * resource. A FlowRule on resource demo yields {"status":429,"rule":"FlowRule","resource":"demo"}.
 */
package kd.bos.mservice.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.mservice.common.HttpStatusCode;

// 限流、降级时返回 429 及触发的规则
public class ArmorExceptionHandler {

    public static void responseException(ArmorException e, ServletResponse response, ServletRequest request) throws IOException {
        AbstractRule rule = e.getRule();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", HttpStatusCode.TOO_MANY_REQUESTS.getValue());
        // With no rule attached, both rule and resource are written as JSON null.
        body.put("rule", rule == null ? null : rule.getClass().getSimpleName());
        body.put("resource", rule == null ? null : rule.getResource());
        ((HttpServletResponse) response).setStatus(HttpStatusCode.TOO_MANY_REQUESTS.getValue());
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(body));
    }
}
