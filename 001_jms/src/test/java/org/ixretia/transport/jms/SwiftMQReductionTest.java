package org.ixretia.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.swiftmq.Router;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.NamingException;

import org.junit.Test;

public class SwiftMQReductionTest {

    /**
     * Sends a message through the factory to the queue and takes it back.
     */
    static void assertArrives(QueueConnectionFactory factory, Queue queue) throws Exception {
        // On a five-second timeout receive returns null, and the cast then getText throws
        // NullPointerException instead of failing the assertion.
        QueueConnection connection = factory.createQueueConnection();
        try {
            connection.start();
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage("hello"));
            assertEquals("hello", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        } finally {
            connection.close();
        }
    }

    @Test
    public void resolvesNamesAndCreatesMissingDestinations() throws Exception {
        SwiftMQReduction reduction = new SwiftMQReduction();
        assertTrue(reduction.check());
        reduction.startResolving(null);
        QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory("QueueConnectionFactory");
        // in/box#router1 is expected to become queue inbox@router1 and to be created as inbox,
        // since Router starts with no queues.
        Queue queue = reduction.resolveQueue("in/box#router1");
        Topic topic = reduction.resolveTopic("swift/news");
        assertNotNull(reduction.resolveTopicConnectionFactory("TopicConnectionFactory"));
        // The factory and queue obtained before stopResolving are used afterwards for the round
        // trip.
        reduction.stopResolving();

        assertEquals("inbox@router1", queue.getQueueName());
        assertTrue(Router.queues.contains("inbox"));
        assertEquals("swiftnews", topic.getTopicName());
        assertArrives(factory, queue);
    }

    @Test
    public void createsAMissingFactoryAlias() throws Exception {
        SwiftMQReduction reduction = new SwiftMQReduction();
        reduction.startResolving(new HashMap());
        // Router starts with only the two default factory aliases, so OrdersQCF and NewsTCF have
        // to be created, mapped to its plainsocket factory.
        QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory("OrdersQCF");
        assertNotNull(reduction.resolveTopicConnectionFactory("NewsTCF"));
        Queue queue = reduction.resolveQueue("orders#router1");
        reduction.stopResolving();

        assertEquals("plainsocket@router1", Router.aliases.get("OrdersQCF"));
        assertEquals("plainsocket@router1", Router.aliases.get("NewsTCF"));
        assertArrives(factory, queue);
    }

    @Test
    public void failsOnAnUnboundAliasOrAnUnknownRouter() throws Exception {
        // Dangling maps to nothing the router holds, so Router.lookup throws, and the test expects
        // that as NamingException.
        Router.aliases.put("Dangling", "nowhere@router1");
        SwiftMQReduction reduction = new SwiftMQReduction();
        reduction.startResolving(null);
        try {
            reduction.resolveQueueConnectionFactory("Dangling");
            fail();
        } catch (NamingException expected) {
        }

        Map properties = new HashMap();
        properties.put(SwiftMQReduction.ROUTER_NAME, "router9");
        reduction.startResolving(properties);
        try {
            reduction.resolveQueue("lost#router9");
            fail();
        } catch (NamingException expected) {
        }
    }
}
