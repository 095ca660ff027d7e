package kd.bos.govern;

public class GovernConfigs {

    /**
     * True only when system property govern.breaker.enable equals "true", ignoring case.
     */
    public static boolean getBreakerEnable() {
        return Boolean.getBoolean("govern.breaker.enable");
    }
}
