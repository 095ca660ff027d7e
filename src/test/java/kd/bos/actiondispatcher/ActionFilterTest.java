/*
 * Runs an embedded Jetty server reached through an in-memory LocalConnector, with a test filter
 * placed ahead of ActionFilter. Each test sends a raw HTTP/1.1 GET and checks the status, headers
 * and JSON body. The server, the tracer and the system properties are shared by all tests, so any
 * test that changes a property restores it in finally.
 */
package kd.bos.actiondispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import io.opentracing.util.GlobalTracer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.context.OperationContextCreator;
import kd.bos.util.ConfigurationUtil;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionFilterTest {

    private static final MockTracer tracer = new MockTracer();
    private static Server server;
    private static LocalConnector connector;
    /**
     * Written on a Jetty worker thread and read on the test thread, hence volatile.
     */
    private static volatile MockSpan lastSpan;

    // 上游过滤器：带 X-Trace 头时建立请求上下文和活动 span
    static class UpstreamFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // Without X-Trace the request passes straight on, so other tests run with no active
            // span and no context made in advance.
            if (((HttpServletRequest) request).getHeader("X-Trace") == null) {
                chain.doFilter(request, response);
                return;
            }
            // Creates the bos context ahead of ActionFilter, which is why the span test expects
            // topology.client to be bos.
            OperationContextCreator.getOrCreateForBos();
            MockSpan span = tracer.buildSpan("web").start();
            lastSpan = span;
            // Try-with-resources closes the scope before finally finishes the span.
            try (Scope scope = tracer.activateSpan(span)) {
                chain.doFilter(request, response);
            } finally {
                span.finish();
            }
        }

        public void destroy() {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // GlobalTracer takes only one registration per JVM. The trace stub reads its active span.
        GlobalTracer.registerIfAbsent(tracer);
        // At most 4 threads and at least 1, so successive requests reuse worker threads; the
        // carry-over test depends on that.
        server = new Server(new QueuedThreadPool(4, 1));
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // Filters run in the order they are added, so the test filter wraps ActionFilter. Both
        // apply to direct requests only.
        context.addFilter(new FilterHolder(new UpstreamFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(ActionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpTester.Response get(String uri, String... headers) throws Exception {
        // Connection: close ends the exchange after one response. Each extra header must end with
        // CRLF.
        String raw = "GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headers) + "Connection: close\r\n\r\n";
        return HttpTester.parseResponse(connector.getResponse(raw));
    }

    @Test
    void dispatchesConfiguredActionWithStandardHeaders() throws Exception {
        // The .do suffix is expected to be dropped when the action is resolved.
        HttpTester.Response r = get("/kapi/v3/demo/hello.do?name=kd");
        assertEquals(200, r.getStatus());
        assertTrue(r.getContent().contains("\"hello\":\"kd\""), r.getContent());
        assertEquals("max-age=0", r.get("Cache-Control"));
        assertEquals("SAMEORIGIN", r.get("X-Frame-Options"));
        assertEquals("1;mode=block", r.get("X-XSS-Protection"));
        assertTrue(r.get("server-time").endsWith("ms"));
    }

    @Test
    void unknownPackageIsNotFoundWithEscapedName() throws Exception {
        // Expects 404 and an errorInfo with the path's leading slash dropped and the angle
        // brackets HTML-escaped.
        HttpTester.Response r = get("/kapi/v3/none/<b>");
        assertEquals(404, r.getStatus());
        assertTrue(r.getContent().contains("\"errorInfo\":\"kapi/v3/none/&lt;b&gt; not configured.\""), r.getContent());
        assertTrue(r.getContent().contains("showErrMsg"));
    }

    @Test
    void unresolvedMethodIsNotFoundWithCauseOnlyUnderShowStackTrace() throws Exception {
        // Expects the actionMethodNotFound message, with the underlying NoSuchMethodException
        // shown only while exception_showstacktrace is true.
        HttpTester.Response r = get("/kapi/v3/demo/missing");
        assertEquals(404, r.getStatus());
        assertTrue(r.getContent().contains("\"errorInfo\":\"action method not found: kapi/v3/demo/missing\""), r.getContent());
        System.setProperty("exception_showstacktrace", "true");
        try {
            assertTrue(get("/kapi/v3/demo/missing").getContent().contains("NoSuchMethodException"));
        } finally {
            System.clearProperty("exception_showstacktrace");
        }
    }

    @Test
    void unlistedActionGoesDownTheChain() throws Exception {
        // An action missing from a known package is expected to reach the container's plain 404:
        // no Cosmic-Status header and no error page.
        HttpTester.Response r = get("/kapi/v3/demo/other");
        assertEquals(404, r.getStatus());
        assertNull(r.get("Cosmic-Status"));
        assertFalse(r.getContent().contains("showErrMsg"));
    }

    @Test
    void actionExceptionIsShownAndSets500OnlyUnderKapiV3() throws Exception {
        // Expects the action name as errorTitle and the thrown message as errorInfo. Outside
        // /kapi/v3 the status stays 200, but Cosmic-Status is still 0.
        HttpTester.Response r = get("/kapi/v3/demo/fail");
        assertEquals(500, r.getStatus());
        assertEquals("0", r.get("Cosmic-Status"));
        assertTrue(r.getContent().contains("\"errorTitle\":\"fail\""), r.getContent());
        assertTrue(r.getContent().contains("\"errorInfo\":\"demo failure\""), r.getContent());
        r = get("/demo/fail");
        assertEquals(200, r.getStatus());
        assertEquals("0", r.get("Cosmic-Status"));
    }

    @Test
    void armorExceptionIsAnsweredByBreakerOnlyWhenEnabled() throws Exception {
        // The failure message uses the ArmorStart…ArmorEnd form, naming FlowException and a rule
        // on resource demo, URL-encoded into msg.
        String uri = "/kapi/v3/demo/fail?msg=" + URLEncoder.encode("ArmorStart:FlowException::{\"resource\":\"demo\",\"count\":1}:ArmorEnd", "UTF-8");
        System.setProperty("govern.breaker.enable", "true");
        try {
            HttpTester.Response r = get(uri);
            assertEquals(429, r.getStatus());
            assertTrue(r.getContent().contains("\"rule\":\"FlowRule\",\"resource\":\"demo\""), r.getContent());
        } finally {
            System.clearProperty("govern.breaker.enable");
        }
        // With the breaker property cleared, the same request is expected to fall back to a 500
        // error page.
        HttpTester.Response r = get(uri);
        assertEquals(500, r.getStatus());
        assertTrue(r.getContent().contains("showErrMsg"));
    }

    @Test
    void debugAndRoutesReachTheActionAndNothingCarriesOver() throws Exception {
        // Route list with a good entry, a malformed one, one with an empty name and one with an
        // empty value; bd_b's empty value is expected to read as null.
        String routes = "&DBRouteMap=bd_a=r1,bad,=x,bd_b=";
        String c = get("/kapi/v3/demo/hello?debugId=1&cmd=true&entity=bd_a" + routes).getContent();
        assertTrue(c.contains("\"debug\":true,\"route\":\"r1\""), c);
        c = get("/kapi/v3/demo/hello?entity=bd_b" + routes).getContent();
        assertTrue(c.contains("\"route\":null"), c);
        // Repeats a failing request and then a plain one four times so pooled threads get reused.
        // No debug flag, route, status or Cosmic-Status may carry over.
        for (int i = 0; i < 4; i++) {
            get("/kapi/v3/demo/fail");
            HttpTester.Response r = get("/kapi/v3/demo/hello?entity=bd_a");
            assertTrue(r.getContent().contains("\"debug\":false,\"route\":null"), r.getContent());
            assertEquals(200, r.getStatus());
            assertNull(r.get("Cosmic-Status"));
        }
    }

    @Test
    void activeSpanGetsWebAndHttpTags() throws Exception {
        get("/kapi/v3/demo/hello", "X-Trace: 1\r\n");
        assertEquals("bos", lastSpan.tags().get("topology.client"));
        assertEquals("hello", lastSpan.tags().get("http.action"));
    }

    @Test
    void protectionAndExtraHeadersFollowConfigurationChanges() throws Exception {
        // setProperty notifies observers, so the extra-header setting is expected to apply without
        // a restart.
        ConfigurationUtil.setProperty("cosmic.http.response.header.config", "X-Demo=on");
        try {
            assertEquals("on", get("/kapi/v3/demo/hello").get("X-Demo"));
            // Turning protection off is expected to drop both the protection headers and the
            // configured extra headers.
            ConfigurationUtil.setProperty("cosmic.http.proection.enable", "false");
            HttpTester.Response r = get("/kapi/v3/demo/hello");
            assertNull(r.get("X-Frame-Options"));
            assertNull(r.get("X-Demo"));
        } finally {
            // Null clears both system properties and notifies observers again, so later tests see
            // the defaults.
            ConfigurationUtil.setProperty("cosmic.http.response.header.config", null);
            ConfigurationUtil.setProperty("cosmic.http.proection.enable", null);
        }
    }
}
