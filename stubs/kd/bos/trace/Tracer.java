// 替身：平台链路追踪，取 OpenTracing GlobalTracer 的当前 span。
package kd.bos.trace;

import io.opentracing.Span;
import io.opentracing.util.GlobalTracer;

public class Tracer {

    public static TraceSpan getCurrentSpan() {
        Span span = GlobalTracer.get().activeSpan();
        return span == null ? null : new TraceSpan(span);
    }
}
