/*
 * Stand-in for the SwiftMQ administration CLI: it runs the commands that the reductions send
 * against the stand-in router in this JVM (com.swiftmq.Router).
 */
package com.swiftmq.admin.cli;

import com.swiftmq.Router;

import java.util.Collection;

import javax.jms.QueueConnection;

public class CLI {
    private String context = "";
    private boolean closed = false;

    /**
     * The connection goes unused; SwiftMQ's CLI sends its commands to the router over it.
     */
    public CLI(QueueConnection connection) {
    }

    /**
     * The router is in this JVM, so it is always there.
     */
    public void waitForRouter(String routerName) {
    }

    public void executeCommand(String command) throws CLIException {
        if (closed) {
            throw new CLIException("CLI is closed");
        }
        String[] words = command.split(" ");
        Collection<String> entities = Router.entities(context);
        if (words.length == 2 && words[0].equals("sr")) {
            if (!words[1].equals(Router.NAME)) {
                throw new CLIException("Unknown router: " + words[1]);
            }
            context = "";
        } else if (words.length == 2 && words[0].equals("cc") && words[1].equals("..") && !context.isEmpty()) {
            context = context.substring(0, context.lastIndexOf('/'));
        } else if (words.length == 2 && words[0].equals("cc") && Router.entities(words[1]) != null) {
            context = words[1];
        } else if (words.length == 2 && words[0].equals("new") && entities != null
                && !context.equals(Router.ALIASES)) {
            if (!entities.add(words[1])) {
                throw new CLIException("Entity already exists: " + words[1]);
            }
        } else if (words.length == 4 && words[0].equals("new") && words[2].equals("map-to")
                && context.equals(Router.ALIASES)) {
            if (Router.aliases.putIfAbsent(words[1], words[3]) != null) {
                throw new CLIException("Entity already exists: " + words[1]);
            }
        } else if (!command.equals("save")) {
            throw new CLIException("Invalid command: " + command);
        }
    }

    /**
     * @return the names in the current context.
     */
    public String[] getContextEntities() {
        Collection<String> entities = Router.entities(context);
        return entities == null ? new String[0] : entities.toArray(new String[0]);
    }

    public void close() {
        closed = true;
    }
}
