/*
 * Stand-in for the TIBCO EMS administration client: it administers the stand-in server for its
 * URL (Server). Destinations and factories are on an embedded, non-persistent ActiveMQ broker in
 * the same JVM; any user and password are accepted.
 */
package com.tibco.tibjms.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

public class TibjmsAdmin {
    private final Server server;

    public TibjmsAdmin(String url, String user, String password) throws TibjmsAdminException {
        this(url, user, password, null);
    }

    public TibjmsAdmin(String url, String user, String password, Map sslParams) throws TibjmsAdminException {
        server = Server.at(url);
    }

    /**
     * The stand-in server keeps everything in memory, so there is nothing to save.
     */
    public void setAutoSave(boolean autoSave) {
    }

    /**
     * The stand-in holds no connection to its server, so there is nothing to close.
     */
    public void close() throws TibjmsAdminException {
    }

    public QueueInfo createQueue(QueueInfo info) throws TibjmsAdminException {
        server.create(server.queues, info.name);
        return info;
    }

    public TopicInfo createTopic(TopicInfo info) throws TibjmsAdminException {
        server.create(server.topics, info.name);
        return info;
    }

    public void bindQueue(String jndiName, String queueName) throws TibjmsAdminException {
        if (!server.queues.contains(queueName)) {
            throw new TibjmsAdminException("Unknown queue: " + queueName);
        }
        server.bind(jndiName, new ActiveMQQueue(queueName));
    }

    public void bindTopic(String jndiName, String topicName) throws TibjmsAdminException {
        if (!server.topics.contains(topicName)) {
            throw new TibjmsAdminException("Unknown topic: " + topicName);
        }
        server.bind(jndiName, new ActiveMQTopic(topicName));
    }

    /**
     * Binds a factory of the info's type only, as a queue or a topic factory.
     */
    public void createConnectionFactory(String jndiName, ConnectionFactoryInfo info) throws TibjmsAdminException {
        ActiveMQConnectionFactory factory =
                new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false");
        Class<?> type = info.type == 2 ? TopicConnectionFactory.class : QueueConnectionFactory.class;
        server.bind(jndiName, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    try {
                        return method.invoke(factory, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }
}
