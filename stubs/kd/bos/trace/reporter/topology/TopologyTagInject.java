// 替身：平台链路追踪的拓扑标签，写入 OpenTracing span。
package kd.bos.trace.reporter.topology;

import io.opentracing.Span;

public class TopologyTagInject {

    public static String getClient(String client) {
        return client == null ? "unknown" : client;
    }

    public static void setWebTag(Span span, String client, String destAppId) {
        span.setTag("topology.type", "web").setTag("topology.client", client).setTag("topology.dest", destAppId);
    }
}
