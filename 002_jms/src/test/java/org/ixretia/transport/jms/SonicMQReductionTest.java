/*
 * Checks SonicMQReduction with host, user and password properties: every queue factory name gives
 * the same factory object, as every topic factory name does, null included, and destinations
 * resolve by their plain names.
 */
package org.ixretia.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

import org.junit.Test;

public class SonicMQReductionTest {

    @Test
    public void resolvesOnTheBrokersSessions() throws Exception {
        Map properties = new HashMap();
        properties.put(SonicMQReduction.HOST, "localhost:2506");
        properties.put(SonicMQReduction.USER, "user");
        properties.put(SonicMQReduction.PASSWORD, "secret");
        SonicMQReduction reduction = new SonicMQReduction();
        assertTrue(reduction.check());
        reduction.startResolving(properties);
        QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory("any");
        assertSame(factory, reduction.resolveQueueConnectionFactory("other"));
        assertSame(reduction.resolveTopicConnectionFactory("any"), reduction.resolveTopicConnectionFactory(null));
        Queue queue = reduction.resolveQueue("sonic.orders");
        assertEquals("sonic.news", reduction.resolveTopic("sonic.news").getTopicName());
        reduction.stopResolving();

        assertEquals("sonic.orders", queue.getQueueName());
        // This round trip runs after stopResolving, so the factory and queue it was given must
        // outlive the resolving.
        SwiftMQReductionTest.assertArrives(factory, queue);
    }
}
