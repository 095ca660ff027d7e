/*
 * Writes servlet responses and JSON error payloads for the action dispatcher. Each write method
 * first adds headers from ResponseHeaderManage. When protection is enabled it also sets cache and
 * framing headers plus extra headers parsed from a system property, then writes the UTF-8 body
 * through a buffered stream. responseException picks the exception to report (one recorded by TX
 * wins), logs it and serializes it as a one-element showErrMsg action list. The protection flag
 * and the extra-header Properties are loaded at class initialization and reloaded by configuration
 * change listeners.
 */
package kd.bos.actiondispatcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.HttpStatusCode;
import kd.bos.response.ResponseHeader;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.ScriptDeprecated;

import org.eclipse.jetty.io.EofException;

@ScriptDeprecated
public class ActionUtil {

    private static final String UTF_8 = "utf-8";
    private static Log logger = LogFactory.getLog(ActionUtil.class);
    private static final String PROTECTION_CONTROL_KEY = "cosmic.http.proection.enable";
    private static final String CONTENT_HEADER_CONFIG_KEY = "cosmic.http.response.header.config";
    /**
     * Read from the system property with default true; the listener below re-reads the property on
     * each change and ignores its newValue argument.
     */
    private static boolean enableCacheControl = Boolean.parseBoolean(System.getProperty(PROTECTION_CONTROL_KEY, "true"));
    /**
     * Extra headers applied to every HTTP response while protection is enabled. Each reload
     * assigns a new instance, and writeResponseHeader reads whichever instance is current.
     */
    private static Properties responseHeader = new Properties();

    static {
        ConfigurationUtil.observeChange(PROTECTION_CONTROL_KEY, new ConfigurationChangeListener(){

            @Override
            public void onChange(Object key, Object newValue) {
                enableCacheControl = Boolean.parseBoolean(System.getProperty(PROTECTION_CONTROL_KEY, "true"));
            }
        });
        responseHeader = loadProperties();

        ConfigurationUtil.observeChange(CONTENT_HEADER_CONFIG_KEY, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                responseHeader = loadProperties();
            }
        });
    }

    /**
     * Writes result as text/html. Closing the writer in try-with-resources also closes the
     * response output stream. On IOException, OperationContextCreator.getOrCreateForBos is called
     * before logging, and the exception is rethrown.
     */
    public static void writeResponseResult(ServletResponse response, CharSequence result) throws IOException {
        writeResponseHeader(response);
        response.setContentType("text/html;charset=" + UTF_8);
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), UTF_8)) {
            writer.write(result.toString());
            writer.flush();
        } catch (IOException e) {
            OperationContextCreator.getOrCreateForBos();
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Parses the header-config system property in java.util.Properties format, such as key=value
     * lines. An absent property or a parse error yields an empty Properties, and the error is
     * logged.
     */
    private static Properties loadProperties(){
        String headerProperties = System.getProperty(CONTENT_HEADER_CONFIG_KEY);
        Properties p = new Properties();
        try {
            if(headerProperties != null) {
                StringReader reader = new StringReader(headerProperties);
                p.load(reader);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return p;
    }

    public static void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
        writeResponseJson(response, result, null, null);
    }

    /**
     * status and servletPath affect only the HTTP status code, through writeResponseStatus. The
     * two-argument overload passes null for both, which leaves the status unchanged.
     */
    public static void writeResponseJson(ServletResponse response, CharSequence result, HttpStatusCode status, String servletPath) throws IOException {
        writeResponseHeader(response);
        response.setContentType("text/json;charset=" + UTF_8);
        writeResponseStatus(response, status, servletPath);

        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), UTF_8)) {
            writer.write(result.toString());
            writer.flush();
        } catch (EofException e) {
            OperationContextCreator.getOrCreateForBos();
            throw e;
        } catch (IOException e) {
            OperationContextCreator.getOrCreateForBos();
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    public static void writeResponseXml(ServletResponse response, CharSequence result) throws IOException {
        writeResponseHeader( response );
        response.setContentType("text/xml;charset=" + UTF_8);
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), UTF_8)) {
            writer.write(result.toString());
            writer.flush();
        } catch (IOException e) {
            OperationContextCreator.getOrCreateForBos();
            logger.error(e.getMessage(), e);
            throw e;
        }
    }


    /**
     * Does nothing for non-HTTP responses. Managed headers are added, not replaced. A 200 status
     * is recorded in ThreadTruck and switched to 500 when the managed headers carry that status
     * key with value "0".
     */
    private static void writeResponseHeader(ServletResponse response) {
        if (response instanceof HttpServletResponse) {
            HttpServletResponse res = (HttpServletResponse) response;
            Map<String, String> headers = ResponseHeaderManage.getHeaders();
            headers.forEach((k, v) -> res.addHeader(k, v));
            ThreadTruck.put("Cosmic-Status", HttpServletResponse.SC_OK);
            if (headers.containsKey("Cosmic-Status") && headers.get("Cosmic-Status").equals("0")) {
                ThreadTruck.put("Cosmic-Status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            // These use setHeader, so they replace any same-named header added above; configured
            // extra headers with null or empty values are skipped.
            if(enableCacheControl) {
                res.setHeader("Cache-Control", "max-age=0");
                res.setDateHeader("Expires", 0L);
                res.setHeader("X-XSS-Protection", "1;mode=block");
                res.setHeader("X-Frame-Options", "SAMEORIGIN");

                responseHeader.stringPropertyNames().forEach(key -> {
                    String value = responseHeader.getProperty(key);
                    if (value != null && value.length() > 0) {
                        res.setHeader(key, value);
                    }
                });

            }
            // server-time is the elapsed time since the enter time stored in ThreadTruck, e.g.
            // enter 1000 and now 1250 gives "250ms". The stored value is cast to Long, so it must
            // be held as one.
            Object enterTime = ThreadTruck.get("web.request_enter_time");
            if (enterTime != null) {
                res.addHeader("server-time", (System.currentTimeMillis() - (Long) enterTime) + "ms");
            }
        }
    }

    public static void responseException(Throwable e, String action, String requestURI,ServletResponse response) throws IOException {
        responseException(e, action, requestURI, response, null, null);
    }

    /**
     * TX's recorded exception takes precedence; otherwise an InvocationTargetException is
     * unwrapped one level. The error is logged, registered on ResponseHeader under
     * ActionFilter/<action>, written as JSON and flushed.
     */
    public static void responseException(Throwable e, String action, String requestURI, ServletResponse response, HttpStatusCode status, String servletPath) throws IOException {
        Throwable responseException = TX.getResponseException();
        if (responseException != null) {
            e = responseException;
        }
        else if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }

        logger.error("Invoke action error: " + requestURI, e);
        ResponseHeader.get().error(new ErrorCode("ActionFilter/"+action, e.getMessage()));
        writeResponseJson(response, toJsonString(e, action), status, servletPath);
        response.flushBuffer();
    }

    /**
     * Builds [{"a":"showErrMsg","p":[{"errorTitle":action,"errorInfo":…}]}]. The reported
     * exception is the first KDException, plain RuntimeException or NullPointerException in the
     * chain, falling back to t. The full trace goes in only when stack traces are enabled;
     * otherwise only the message is sent. If serialization fails, a hand-built JSON string with
     * masked quotes and line breaks is returned instead.
     */
    private static String toJsonString(Throwable t, String action) {
        if (t == null) {
            throw new NullPointerException();
        }
        try {
            Throwable e = extractException(t);
            if (e == null) {
                e = t;
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            Throwable detail = e;
            // Walks to the last exception in the cause chain, so the trace text starts with the
            // root cause, then the separator, then the chosen exception's full trace.
            while (detail != null) {
                if (detail.getCause() == null) {
                    break;
                }
                detail = detail.getCause();
            }
            if (detail != null) {
                detail.printStackTrace(pw);
            }
            pw.println("         ====================up is the cause exception,below is more =====================     ");
            e.printStackTrace(pw);
            pw.flush();
            List<Object> acts = new ArrayList<>(1);
            Map<String, Object> act = new HashMap<>();
            List<Object> params = new ArrayList<>(1);
            Map<String, Object> param = new HashMap<>();
            param.put("errorTitle", action);
            if (isShowStackTrace()) {
                param.put("errorInfo", sw.toString());
            } else {
                param.put("errorInfo", e.getMessage());
                logger.error(e.getMessage(), e);
            }
            params.add(param);
            act.put("a", "showErrMsg");
            act.put("p", params);
            acts.add(act);
            return new ObjectMapper().writeValueAsString(acts);
        }
        catch (Exception ex) {

            String msg = maskQuote(t.getMessage());
            logger.error(ex.getMessage(), ex);
            return "[{\"p\":[{\"errorTitle\":\"" + maskQuote(action)
                    + "\",\"errorInfo\":\"" + msg
                    + "\"}],\"a\":\"showErrMsg\"}]";
        }
    }

    /**
     * Stack traces are shown only when the exception_showstacktrace system property is exactly
     * "true".
     */
    public static boolean isShowStackTrace() {
        return "true".equals(System.getProperty("exception_showstacktrace", ""));
    }

    /**
     * InvocationTargetException is unwrapped through getTargetException and other types through
     * getCause. The RuntimeException test matches that exact class, not subclasses. If nothing
     * matches, the original argument is returned.
     */
    private static Throwable extractException(Throwable e) {
        Throwable result = e;
        while (e != null) {
            if (e instanceof KDException) {
                return e;
            }
            if (e.getClass().equals(RuntimeException.class)) {
                return e;
            }
            if (e instanceof NullPointerException) {
                return e;
            }
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            else {
                e = e.getCause();
            }
        }
        return result;
    }


    /**
     * Escapes double quotes and turns CR and LF into spaces so the text can sit inside the
     * hand-built JSON string literal.
     */
    private static String maskQuote(String s) {
        if (s != null) {
            s = s.replace("\"", "\\\"")
                    .replaceAll("\n", " ")
                    .replaceAll("\r", " ");
        }
        return s;
    }

    /**
     * Removes the context path from the request URI, e.g. context /app and URI /app/cns/api/v1/x
     * give /cns/api/v1/x. replaceFirst treats the context path as a regular expression and removes
     * its first match.
     */
    public static String getServletPath(HttpServletRequest httpRequest) {
        String contextPath = httpRequest.getContextPath();
        String servletPath = httpRequest.getRequestURI();
        if (StringUtils.isNotEmpty(contextPath)) {
            servletPath = servletPath.replaceFirst(contextPath, "");
        }
        return servletPath;
    }

    /**
     * The status is set only for HTTP responses with a non-null status whose servlet path contains
     * /kapi/v3/. Any other request keeps its current status even when ActionFilter passes
     * NOT_FOUND or INTERNAL_SERVER_ERROR.
     */
    private static void writeResponseStatus(ServletResponse response, HttpStatusCode status, String servletPath) {
        if (response instanceof HttpServletResponse && status != null && servletPath != null && servletPath.contains("/kapi/v3/")) {
            HttpServletResponse res = (HttpServletResponse) response;
            res.setStatus(status.getValue());
        }
    }
}
