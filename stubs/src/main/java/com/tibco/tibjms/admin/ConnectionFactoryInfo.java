/*
 * Stand-in for the TIBCO EMS administration client's description of a connection factory. The
 * stand-in's factories all reach the embedded broker, so only the type is kept: 2 for a topic
 * factory, any other for a queue factory.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

public class ConnectionFactoryInfo {
    final int type;

    public ConnectionFactoryInfo(String url, String clientID, int type, Map sslParams) {
        this.type = type;
    }
}
