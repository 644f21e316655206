/*
 * Stand-in for the TIBCO EMS administration client's description of a queue.
 */
package com.tibco.tibjms.admin;

public class QueueInfo {
    final String name;

    public QueueInfo(String name) {
        this.name = name;
    }
}
