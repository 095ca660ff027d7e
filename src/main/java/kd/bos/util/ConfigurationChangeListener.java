/*
 * Callback that ConfigurationUtil.setProperty runs with the key and the new value, or null when
 * the value was cleared.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
