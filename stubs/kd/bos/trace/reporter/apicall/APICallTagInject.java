// 替身：平台链路追踪的接口调用标签，写入 OpenTracing span。
package kd.bos.trace.reporter.apicall;

import io.opentracing.Span;

public class APICallTagInject {

    public static void setHttpTag(Span span, String remoteIp, String localIp, String protocol, String action, String destAppId) {
        span.setTag("http.remote_ip", remoteIp).setTag("http.local_ip", localIp).setTag("http.protocol", protocol)
                .setTag("http.action", action).setTag("http.dest", destAppId);
    }
}
