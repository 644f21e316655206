package org.ixretia.transport.jms;

import static org.junit.Assert.assertEquals;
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
import javax.naming.NamingException;

import org.junit.Test;

/**
 * Runs this part's own SwiftMQReduction, which stands before 001_jms's on the classpath.
 */
public class SwiftMQReductionTest {

    /**
     * Sends a message through the factory to the queue and takes it back.
     */
    static void assertArrives(QueueConnectionFactory factory, Queue queue) throws Exception {
        // receive gives null after 5000 ms with no message, so a lost message ends in
        // NullPointerException at getText.
        QueueConnection connection = factory.createQueueConnection();
        try {
            connection.start();
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage("hello"));
            assertEquals("hello", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        } finally {
            // Closing the connection closes the session, sender and receiver made on it.
            connection.close();
        }
    }

    @Test
    public void resolvesNamesAndCreatesMissingDestinations() throws Exception {
        SwiftMQReduction reduction = new SwiftMQReduction();
        assertTrue(reduction.check());
        reduction.startResolving(null);
        QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory("QueueConnectionFactory");
        // out/box#router1 is expected as queue outbox@router1: '/' dropped and '#' turned into
        // '@'.
        Queue queue = reduction.resolveQueue("out/box#router1");
        assertEquals("part2news", reduction.resolveTopic("part2/news").getTopicName());
        // Both default aliases map to plainsocket@router1, for which Router.lookup returns its one
        // shared factory.
        assertEquals(factory, reduction.resolveTopicConnectionFactory("TopicConnectionFactory"));
        reduction.stopResolving();

        assertEquals("outbox@router1", queue.getQueueName());
        assertArrives(factory, queue);
    }

    @Test
    public void createsAMissingFactoryAlias() throws Exception {
        // Unbound maps to something the router holds as neither factory, queue nor topic, so
        // Router.lookup throws for it.
        Router.aliases.put("Unbound", "nowhere@router1");
        SwiftMQReduction reduction = new SwiftMQReduction();
        reduction.startResolving(null);
        // OutQCF and OutTCF start absent and are expected to be added as aliases to
        // plainsocket@router1.
        QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory("OutQCF");
        assertEquals(factory, reduction.resolveTopicConnectionFactory("OutTCF"));
        Queue queue = reduction.resolveQueue("out#router1");
        try {
            reduction.resolveTopicConnectionFactory("Unbound");
            fail();
        } catch (NamingException expected) {
        }
        reduction.stopResolving();

        assertEquals("plainsocket@router1", Router.aliases.get("OutQCF"));
        assertEquals("plainsocket@router1", Router.aliases.get("OutTCF"));
        assertArrives(factory, queue);
    }

    @Test
    public void failsOnAnUnknownRouter() throws Exception {
        Map properties = new HashMap();
        properties.put(SwiftMQReduction.ROUTER_NAME, "router9");
        SwiftMQReduction reduction = new SwiftMQReduction();
        reduction.startResolving(properties);
        try {
            reduction.resolveTopic("lost");
            fail();
        } catch (NamingException expected) {
        }
    }
}
