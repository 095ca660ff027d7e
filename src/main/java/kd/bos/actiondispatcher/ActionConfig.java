/*
 * Loads actionconfig.properties once, when the class is initialized, and turns each entry into an
 * Invoker filed under its package and action name. An entry whose class or method cannot be
 * resolved is kept instead as the text of its error. Both maps are filled only in the static block
 * and only read afterwards. Call containsPackage before lookupActionInvoker. When the lookup gives
 * null, getActionException tells a failed entry (error text) from an unlisted one (null).
 */
package kd.bos.actiondispatcher;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 读取 classpath 下的 actionconfig.properties，每行：包名/action=类全名.方法名
 */
public class ActionConfig {

    private static Log logger = LogFactory.getLog(ActionConfig.class);
    /**
     * Maps package to (action to invoker). A package is added as soon as any key names it, even if
     * every one of its entries failed.
     */
    private static final Map<String, Map<String, Invoker>> invokers = new HashMap<>();
    /**
     * Maps the full property key to the toString of the error hit while resolving it.
     */
    private static final Map<String, String> exceptions = new HashMap<>();

    static {
        Properties p = new Properties();
        try (InputStream in = ActionConfig.class.getClassLoader().getResourceAsStream("actionconfig.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        for (String key : p.stringPropertyNames()) {
            int pos = key.lastIndexOf('/');
            // Splits at the last slash. The key kapi/v3/demo/hello gives package kapi/v3/demo and
            // action hello. A key with no slash gives the empty package, with the whole key as the
            // action.
            Map<String, Invoker> actions = invokers.computeIfAbsent(pos > 0 ? key.substring(0, pos) : "", k -> new HashMap<>());
            String target = p.getProperty(key).trim();
            try {
                int dot = target.lastIndexOf('.');
                // Splits at the last dot, so example.DemoAction.hello names class
                // example.DemoAction. A value with no dot throws here and is recorded. The class
                // is initialized now, so a failing static initializer is recorded too.
                Class<?> clazz = Class.forName(target.substring(0, dot), true, ActionConfig.class.getClassLoader());
                // Only a public method taking exactly (HttpServletRequest, HttpServletResponse)
                // matches; any other signature gives NoSuchMethodException.
                Method method = clazz.getMethod(target.substring(dot + 1), HttpServletRequest.class, HttpServletResponse.class);
                actions.put(key.substring(pos + 1), new Invoker(clazz, method));
            } catch (Exception | LinkageError e) {
                exceptions.put(key, e.toString());
            }
        }
    }

    public static boolean containsPackage(String packageName) {
        return invokers.containsKey(packageName);
    }

    /**
     * Requires containsPackage to be true; otherwise the outer get gives null and this throws
     * NullPointerException.
     */
    public static Invoker lookupActionInvoker(String packageName, String action) {
        return invokers.get(packageName).get(action);
    }

    /**
     * Rebuilds the key, so package kapi/v3/demo with action missing looks up kapi/v3/demo/missing.
     */
    public static String getActionException(String packageName, String action) {
        return exceptions.get(packageName.isEmpty() ? action : packageName + "/" + action);
    }
}
