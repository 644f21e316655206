/*
 * Stand-in for the SwiftMQ CLI's exception: a command that the stand-in router refuses.
 */
package com.swiftmq.admin.cli;

public class CLIException extends Exception {
    public CLIException(String message) {
        super(message);
    }
}
