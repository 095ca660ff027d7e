// 替身：平台事务管理器（本项目不开启事务），仅保存本次请求的响应异常。
package kd.bos.db.tx;

import kd.bos.thread.ThreadTruck;

public class TX {

    public static void setResponseException(Throwable e) {
        ThreadTruck.put("TX.responseException", e);
    }

    public static Throwable getResponseException() {
        return (Throwable) ThreadTruck.get("TX.responseException");
    }

    // 无事务开启，故无泄漏可查
    public static void checkLeak() {
    }
}
