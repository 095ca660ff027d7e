// 替身：平台审计服务，本项目不记录审计。
package kd.bos.audit;

public class Audit {

    public static void finallyAudit() {
    }
}
