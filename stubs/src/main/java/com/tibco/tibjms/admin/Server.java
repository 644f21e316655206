/*
 * Stand-in for a TIBCO EMS server, which can't be had here: one for each host:port, made on first
 * use, holding queues, topics and JNDI bindings. The admin URL tcp://host:port and the naming URL
 * tibjmsnaming://host:port reach the same one.
 */
package com.tibco.tibjms.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Server {
    private static final Map<String, Server> servers = new HashMap<>();

    final Set<String> queues = new HashSet<>();
    final Set<String> topics = new HashSet<>();
    final Map<String, Object> bindings = new HashMap<>();

    public static synchronized Server at(String url) {
        return servers.computeIfAbsent(url.replaceFirst("^\\w+://", ""), address -> new Server());
    }

    /**
     * @return the object bound under the name, or null.
     */
    public synchronized Object lookup(String name) {
        return bindings.get(name);
    }

    synchronized void create(Set<String> destinations, String name) throws TibjmsAdminException {
        if (!destinations.add(name)) {
            throw new TibjmsAdminNameExistsException("Destination already exists: " + name);
        }
    }

    synchronized void bind(String jndiName, Object object) throws TibjmsAdminException {
        if (bindings.putIfAbsent(jndiName, object) != null) {
            throw new TibjmsAdminNameExistsException("Name already bound: " + jndiName);
        }
    }
}
