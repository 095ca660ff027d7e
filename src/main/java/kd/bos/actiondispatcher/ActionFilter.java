/*
 * Routes HTTP requests to configured action invokers. doFilter strips leading slashes from the
 * servlet path and splits it into a package (before the last slash) and an action name (after it,
 * minus extension). It then asks ActionConfig for a recorded load error, then for the package,
 * then for the invoker. Load errors and unknown packages get a NOT_FOUND JSON error through
 * ActionUtil, and a missing invoker hands the request to the next filter. Around the invocation it
 * sets up debug and database-route thread state, runs the transaction leak check and audit in
 * finally blocks, and turns failures into a circuit-breaker response or an INTERNAL_SERVER_ERROR
 * JSON error.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.audit.Audit;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.GovernConfigs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.HttpStatusCode;
import kd.bos.mservice.util.ArmorExceptionHandler;
import kd.bos.mservice.util.ParsingUrlUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class ActionFilter implements Filter {

    private static Log logger = LogFactory.getLog(ActionFilter.class);

    /**
     * Resolved once per filter instance and reported as the server address in the HTTP call trace
     * tag.
     */
    private String localIp = NetAddressUtils.getLocalIpAddress();

    public void destroy() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * The casts assume an HTTP container. originalServletPath keeps the unstripped path because
     * ActionUtil uses it to decide whether the error status is set on the response.
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String servletPath = ActionUtil.getServletPath(httpRequest);
        String originalServletPath = servletPath;
        // Set before any parameter is read (getParameterMap below), since the container decodes
        // parameters with the encoding in force at first access.
        httpRequest.setCharacterEncoding("UTF-8");

        RequestContext current = RequestContext.get();
        TraceSpan traceSpan = Tracer.getCurrentSpan();
        try{
            // Tags are set only when both a request context and a current span exist. The target
            // app id comes from the cqappid header, falling back to "bos", and the first entry
            // parsed from the URI and parameters names the call.
            if (current != null && traceSpan != null) {
                String destAppId = httpRequest.getHeader("cqappid");
                destAppId = destAppId != null ? destAppId : "bos";
                TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient()), destAppId);

                APICallTagInject.setHttpTag(traceSpan.getInnerSpan(), httpRequest.getRemoteAddr(), localIp, "http", ParsingUrlUtil.parseBatchInvokeAction(httpRequest.getRequestURI(), httpRequest.getParameterMap()).get(0), destAppId);
            }

            ApiRequestContext.initThreadLocal(httpRequest, httpResponse);

            // 去掉开头的斜杠
            String requestURI = httpRequest.getRequestURI();  //  /cns/api/v1/testService
            // Example: //cns/api/v1/testService.do becomes cns/api/v1/testService.do, while /x.do
            // becomes x.do; at most two leading slashes are removed.
            if (servletPath.startsWith("//")) {
                servletPath = servletPath.substring(2);            //  cns/api/v1/testService
            } else if (servletPath.startsWith("/")) {
                servletPath = servletPath.substring(1);
            }

            // Split at the last slash: cns/api/v1/testService.do gives package cns/api/v1 and
            // action testService.do. If pos is -1 or 0, the package stays empty and the whole path
            // is the action.
            int pos = servletPath.lastIndexOf('/');

            String packageName = "";
            String action;
            if (pos > 0) {
                packageName = servletPath.substring(0, pos);   // cns/api/v1
                action = servletPath.substring(pos + 1);
            } else {
                action = servletPath;
            }
            // Drops the last extension, so testService.do becomes testService; a dot at index 0 is
            // kept.
            pos = action.lastIndexOf(".");
            if (pos > 0) {
                action = action.substring(0, pos);
            }

            // 若查找到配置则表明有执行异常
            String message = ActionConfig.getActionException(packageName, action);
            // A recorded message means the action could not be set up. The error text names
            // package/action and appends the message only when exception_showstacktrace is
            // enabled.
            if (message != null) {
                StringBuilder msgBuilder = new StringBuilder();
                msgBuilder.append(packageName).append("/").append(action);
                if (ActionUtil.isShowStackTrace()) {
                    msgBuilder.append(":").append(message);
                }
                KDException e = new KDException(BosErrorCode.actionMethodNotFound,
                        new Object[] {msgBuilder.toString()});
                ActionUtil.responseException(e, action, requestURI, response, HttpStatusCode.NOT_FOUND, originalServletPath);
                return;
            }

            // 当前服务包未配置时返回Not Found
            if (!ActionConfig.containsPackage(packageName)) {
                // The package/action text is HTML-escaped before it goes into the error message.
                String actionPath = StringEscapeUtils.escapeHtml(packageName + "/" + action);
                KDException e = new KDException(BosErrorCode.actionNotFound,
                        new Object[] {actionPath + " not configured."});
                ActionUtil.responseException(e, action, requestURI, response, HttpStatusCode.NOT_FOUND, originalServletPath);
                return;
            }

            // Lookup exceptions are logged and not rethrown, so they end in the same path as a
            // missing invoker.
            Invoker invoker = null;
            try {
                invoker = ActionConfig.lookupActionInvoker(packageName, action);
            } catch (Exception t) {
                // 不抛出异常
                logger.error(t.getMessage(), t);
            }
            // Without an invoker the request passes to the next filter untouched, and no debug,
            // route, leak or audit handling takes place.
            if (invoker == null) {
                filterChain.doFilter(request, response);
                return;
            }

            try {
                // debug records whether thread debug info was installed, so the finally block
                // clears it only in that case.
                boolean debug = false;
                try {
                    String debugId = httpRequest.getParameter("debugId");
                    if (debugId != null && debugId.length() > 0) {
                        // A non-empty debugId parameter enables debugging; the second DebugInfo
                        // argument is whether the cmd parameter equals "true".
                        DebugInfo di = new DebugInfo(debugId, "true".equals(httpRequest.getParameter("cmd")));
                        RequestContext.get().setDebugInfo(di);
                        DebugInfo.setupThreadDebug(di);
                        debug = true;
                    }
                    String dbRouteMapString = httpRequest.getParameter("DBRouteMap");
                    if (dbRouteMapString != null && dbRouteMapString.length() > 0) {
                        // DBRouteMap is a comma-separated list of entity=route pairs. For example
                        // "a=r1, b=r2" sets a to r1 and b to r2: entity names are trimmed, routes
                        // are not. Items lacking '=', or with '=' first or last, are skipped
                        // because p must lie strictly inside the item.
                        String[] route = dbRouteMapString.split(",");
                        for (String item : route) {
                            int p = item.indexOf('=');
                            if (p > 0 && p < (item.length() - 1)) {
                                String entityName = item.substring(0, p).trim();
                                String dbRoute = item.substring(p + 1);
                                CustomRouteMap.setDBRouteKey(entityName, dbRoute);
                            }
                        }

                    }
                    invoker.invoke();
                }
                catch (Exception e) {
                    // The exception is recorded with TX before rethrowing, and
                    // ActionUtil.responseException reports this recorded exception in preference
                    // to the one it is passed.
                    TX.setResponseException(e);
                    throw e;
                }
                finally {
                    if (debug) {
                        DebugInfo.clearThreadDebug();
                    }
                    // The leak check sits in its own try so Audit.finallyAudit still runs when
                    // checkLeak throws.
                    try {
                        TX.checkLeak();
                    }
                    finally {
                        // 审计收尾
                        Audit.finallyAudit();
                    }
                }
            } catch (Exception e) {
                // 熔断降级处理
                if (isHandleCircuitbreakerException(e, response, request)) {
                    return;
                }
                // Anything not handled as a breaker exception becomes a 500 JSON error, including
                // exceptions thrown by checkLeak or the audit in the finally block above.
                ActionUtil.responseException(e, action, requestURI, response, HttpStatusCode.INTERNAL_SERVER_ERROR, originalServletPath);
            }
        }finally {
            // 清理当前线程的请求上下文
            RequestContext.set(null);
        }
    }


    /**
     * Returns false at once when breakers are disabled. Otherwise it returns true only if the
     * cause's message holds an ArmorStart:…:ArmorEnd block, after writing an ArmorException
     * response. Every other case passes the exception to the armor Tracer and returns false.
     */
    private boolean isHandleCircuitbreakerException(Exception e, ServletResponse response, ServletRequest request) throws IOException {
        if (!GovernConfigs.getBreakerEnable()) {
            return false;
        }

        String errMsg = e.getCause() != null ? e.getCause().getMessage() : null;
        if (StringUtils.isEmpty(errMsg)) {
            kd.bos.armor.core.Tracer.trace(e);
            return false;
        }
        int strStartIndex = errMsg.indexOf("ArmorStart:");
        int strEndIndex = errMsg.indexOf(":ArmorEnd");
        if (strStartIndex >= 0 && strEndIndex >= 0) {
            //json对象放在限流规则后，eg:ArmorStart:FlowException::{}:ArmorEnd
            String[] ruleArr = errMsg.substring(strStartIndex, strEndIndex).split("::");
            // rule stays null for other exception kinds or when the JSON cannot be cast, and the
            // response is still written with that null rule.
            AbstractRule rule = null;
            try{
                if (ruleArr[0].contains("FlowException")) {
                    rule = JSONUtils.cast(ruleArr[1], FlowRule.class);
                } else if (ruleArr[0].contains("DegradeException")) {
                    rule = JSONUtils.cast(ruleArr[1], DegradeRule.class);
                }
            } catch (IOException ex) {
                //json解析失败时rule为空
                logger.warn("ArmorRule json cast object exception:", ex);
            }
            ArmorException armorException = new ArmorException("", rule);
            ArmorExceptionHandler.responseException(armorException, response, request);
            return true;
        }
        kd.bos.armor.core.Tracer.trace(e);
        return false;
    }

}
