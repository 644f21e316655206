/*
 * Stand-in for a SwiftMQ router, router1, which can't be had here: it holds the queues, topics and
 * JNDI aliases that the stand-in CLI administers and the stand-in JNDI looks up. Messaging goes to
 * an embedded, non-persistent ActiveMQ broker in the same JVM.
 */
package com.swiftmq;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

public class Router {
    public static final String NAME = "router1";
    public static final String CONNECTION_FACTORY = "plainsocket@" + NAME;
    public static final String ALIASES = "/sys$jndi/aliases";
    public static final String QUEUES = "/sys$queuemanager/queues";
    public static final String TOPICS = "/sys$topicmanager/topics";

    /** Alias name to the name it maps to. */
    public static final Map<String, String> aliases = new ConcurrentHashMap<>();
    public static final Set<String> queues = Collections.synchronizedSet(new HashSet<>());
    public static final Set<String> topics = Collections.synchronizedSet(new HashSet<>());

    private static final ActiveMQConnectionFactory factory =
            new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false");

    static {
        aliases.put("QueueConnectionFactory", CONNECTION_FACTORY);
        aliases.put("TopicConnectionFactory", CONNECTION_FACTORY);
    }

    /**
     * @return the names held in an administration context, or null for any other context.
     */
    public static Collection<String> entities(String context) {
        switch (context) {
            case ALIASES: return aliases.keySet();
            case QUEUES: return queues;
            case TOPICS: return topics;
            default: return null;
        }
    }

    /**
     * An alias gives what it maps to, Q@router1 a queue Q, T a topic T.
     */
    public static Object lookup(String name) throws NameNotFoundException {
        String target = aliases.getOrDefault(name, name);
        if (target.equals(CONNECTION_FACTORY)) {
            return factory;
        }
        if (target.endsWith("@" + NAME) && queues.contains(target.substring(0, target.indexOf('@')))) {
            return new ActiveMQQueue(target);
        }
        if (topics.contains(target)) {
            return new ActiveMQTopic(target);
        }
        throw new NameNotFoundException(name);
    }
}
