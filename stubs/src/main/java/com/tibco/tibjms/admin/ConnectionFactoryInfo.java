/*
 * Stand-in for the TIBCO EMS administration client's description of a connection factory. The
 * stand-in's factories all reach the embedded broker, so nothing of it is kept.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class ConnectionFactoryInfo {
    public ConnectionFactoryInfo(String url, String clientID, int type, Map sslParams) {
    }
}
