/*
 * Runs one resolved action. Each invoke builds a new instance through the no-argument constructor
 * and passes this thread's request and response from ApiRequestContext, which initThreadLocal must
 * already have set.
 */
package kd.bos.actiondispatcher;

import java.lang.reflect.Method;

import kd.bos.api.ApiRequestContext;

public class Invoker {

    private final Class<?> clazz;
    private final Method method;

    Invoker(Class<?> clazz, Method method) {
        this.clazz = clazz;
        this.method = method;
    }

    // 方法抛出的异常以 InvocationTargetException 原样抛出
    public Object invoke() throws Exception {
        return method.invoke(clazz.newInstance(), ApiRequestContext.getRequest(), ApiRequestContext.getResponse());
    }
}
