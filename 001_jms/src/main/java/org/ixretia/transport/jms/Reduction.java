/*
 * Names one JMS provider's way to find queues, topics and their connection factories: callers run
 * startResolving, then any of the four resolve methods, then stopResolving, and lookups report
 * failure as NamingException.
 */
package org.ixretia.transport.jms;

import java.util.Map;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

/**
 * Resolves the queues, topics and connection factories of one JMS provider by name.
 */
public interface Reduction {

    /**
     * @return <code>true</code>, if the provider's classes are in the classpath.
     */
    boolean check();

    /**
     * The tests pass null as well as a map.
     */
    void startResolving(Map properties) throws NamingException;

    void stopResolving() throws NamingException;

    Queue resolveQueue(String name) throws NamingException;

    Topic resolveTopic(String name) throws NamingException;

    QueueConnectionFactory resolveQueueConnectionFactory(String name) throws NamingException;

    TopicConnectionFactory resolveTopicConnectionFactory(String name) throws NamingException;
}
