/*
 * Keeps settings as system properties and runs the listeners registered for a key each time
 * setProperty changes it. Listeners are called in order of registration on the caller's thread,
 * even when the value is unchanged.
 */
package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// 配置存于系统属性，经 setProperty 修改时通知观察者
public class ConfigurationUtil {

    /**
     * The concurrent map and copy-on-write lists let registration happen while a notification loop
     * is running.
     */
    private static final Map<String, List<ConfigurationChangeListener>> observers = new ConcurrentHashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        // A null value removes the property rather than storing a null.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        // An exception from one listener propagates and skips the listeners after it. A listener
        // registered twice runs twice.
        for (ConfigurationChangeListener listener : observers.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, value);
        }
    }
}
