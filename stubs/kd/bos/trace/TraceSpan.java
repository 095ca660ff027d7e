// 替身：平台链路追踪的 span，包装 OpenTracing 的 Span。
package kd.bos.trace;

import io.opentracing.Span;

public class TraceSpan {

    private final Span span;

    TraceSpan(Span span) {
        this.span = span;
    }

    public Span getInnerSpan() {
        return span;
    }
}
