package org.ixretia.transport.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * Connects directly to the broker at a host address instead of going through JNDI. Destinations
 * are created on the open sessions by name.
 */
public class SonicMQReduction extends AbstractReduction {

    public static final String HOST = "sonicMQHost";
    // the user name
    public static final String USER = "sonicMQUser";
    // the password of the user
    public static final String PASSWORD = "sonicMQPassword";
    // some initially set default values
    // the default host
    private String defaultHost = "localhost:2506";
    // the default user name
    private String userName = "";
    // the default password for the user
    private String password = "";

    private QueueConnectionFactory defaultQueueConnFactory;
    private TopicConnectionFactory defaultTopicConnFactory;
    private QueueConnection queueConnection = null;
    private QueueSession queueSession = null;
    private TopicConnection topicConnection = null;
    private TopicSession topicSession = null;

    public boolean check() {
        return super.check("progress.message.jclient.QueueConnectionFactory")
                && super.check("progress.message.jclient.TopicConnectionFactory");
    }

    /**
     * Each setting is overwritten only when its property is present, so values from an earlier
     * call otherwise remain in effect.
     */
    public void startResolving(Map properties) throws NamingException {
        if (properties == null)
            properties = new HashMap();
        // check whether there is a URL to the default host
        if (properties.get(HOST) != null) {
            // and we have found it, so set the global default url to that value
            defaultHost = (String)properties.get(HOST);
        }
        // check whether there is a user name
        if (properties.get(USER) != null) {
            // and we have found it, so set the global default user name to that value
            userName = (String)properties.get(USER);
        }
        // check whether there is a password
        if (properties.get(PASSWORD) != null) {
            // and we have found it, so set the global default password to that value
            password = (String)properties.get(PASSWORD);
        }

        try {
            // The queue side is set up before the topic side. Any JMSException is rethrown as
            // NamingException carrying only the message text.
            defaultQueueConnFactory = new progress.message.jclient.QueueConnectionFactory(defaultHost);
            queueConnection = defaultQueueConnFactory.createQueueConnection(userName, password);
            queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            log.error("Exception caught while attempting to queueConnection to SonicMQ broker - " + e.toString(), e);
            throw new NamingException("Exception caught while attempting to queueConnection to SonicMQ broker - " + e.toString());
        }

        try {
            defaultTopicConnFactory = new progress.message.jclient.TopicConnectionFactory(defaultHost);
            topicConnection = defaultTopicConnFactory.createTopicConnection(userName, password);
            topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            log.error("Exception caught while attempting to topicConnection to SonicMQ broker - " + e.toString(), e);
            // Nothing stops a failed start, so the connections opened for it are closed here.
            try {
                queueConnection.close();
                if (topicConnection != null)
                    topicConnection.close();
            } catch (JMSException ce) {
                log.error(ce.getMessage(), ce);
            }
            throw new NamingException("Exception caught while attempting to topicConnection to SonicMQ broker - " + e.toString());
        }
    }

    /**
     * The name is ignored; this always returns the single factory built in startResolving.
     */
    public QueueConnectionFactory resolveQueueConnectionFactory(String s) throws NamingException {
        return defaultQueueConnFactory;
    }

    /**
     * Closes the sessions and connections opened by startResolving.
     */
    public void stopResolving() throws NamingException {
        // Each close is in its own try so one failure does not skip the rest. Every field is
        // nulled regardless of the outcome. Sessions are closed before their connections. Calling
        // this without startResolving throws NullPointerException.
        try {
            queueSession.close();
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
        } finally {
            queueSession = null;
        }

        try {
            topicSession.close();
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
        } finally {
            topicSession = null;
        }

        try {
            queueConnection.close();
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
        } finally {
            queueConnection = null;
        }

        try {
            topicConnection.close();
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
        } finally {
            topicConnection = null;
        }
    }

    public TopicConnectionFactory resolveTopicConnectionFactory(String s) throws NamingException {
        return defaultTopicConnFactory;
    }

    /**
     * Requires startResolving first. The name is passed to createQueue as given.
     */
    public Queue resolveQueue(String s) throws NamingException {
        try {
            return queueSession.createQueue(s);
        } catch (JMSException e) {
            log.error("Unable to create queue '" + s + "'!", e);
            throw new NamingException("Unable to create queue '" + s + "'!");
        }
    }

    public Topic resolveTopic(String s) throws NamingException {
        try {
            return topicSession.createTopic(s);
        } catch (JMSException e) {
            log.error("Unable to create topic '" + s + "'!", e);
            throw new NamingException("Unable to create topic '" + s + "'!");
        }
    }

}
