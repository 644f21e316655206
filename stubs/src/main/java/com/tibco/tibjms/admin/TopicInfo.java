/*
 * Stand-in for the TIBCO EMS administration client's description of a topic.
 */
package com.tibco.tibjms.admin;

public class TopicInfo {
    final String name;

    public TopicInfo(String name) {
        this.name = name;
    }
}
