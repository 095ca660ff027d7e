/*
 * Stores a database route per entity in ThreadTruck under "DBRoute." plus the entity name; entity
 * bd_a uses key DBRoute.bd_a. A route that was never set reads as null.
 */
package kd.bos.context;

import kd.bos.thread.ThreadTruck;

// 本次请求的实体路由，随 ThreadTruck 在下一请求开始时清空
public class CustomRouteMap {

    public static void setDBRouteKey(String entityName, String dbRoute) {
        ThreadTruck.put("DBRoute." + entityName, dbRoute);
    }

    public static String getDBRouteKey(String entityName) {
        return (String) ThreadTruck.get("DBRoute." + entityName);
    }
}
