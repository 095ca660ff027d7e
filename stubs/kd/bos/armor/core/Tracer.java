// 替身：平台流控组件的异常统计，本项目不统计。
package kd.bos.armor.core;

public class Tracer {

    public static void trace(Throwable e) {
    }
}
