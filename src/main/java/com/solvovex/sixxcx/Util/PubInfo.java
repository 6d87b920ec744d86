/*
 * Holds the mutable static settings read by the service calls: the bus address, namespace and
 * proxy method name, and the connect timeout in seconds.
 */
package com.solvovex.sixxcx.Util;

public class PubInfo {
    public static String DBID = "210800";
    public static String URL = "http://203.0.113.10:9305";
    public static String ESB_ADDRESS = "http://10.1.0.15:7005/dwlesbserver";
    public static int ESB_WAIT_TIME = 10000;
    public static String ESB_NS = "http://uddi.vendor.example";
    public static String ESB_SERVICE_METHOD = "serviceProxy";
    //连接超时时间（单位s）
    public static int connectTime = 2;
    //轮询基数
    public static int POLLINGTIME = 24;

}
