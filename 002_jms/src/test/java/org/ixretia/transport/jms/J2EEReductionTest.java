/*
 * Drives J2EEReduction against an embedded, non-persistent ActiveMQ broker in this JVM: JNDI
 * resolution, writing and reading message bodies and properties, and queue and durable topic
 * listeners. Accepted requests go to a handler that records each call in a blocking queue, which
 * the tests poll with a timeout.
 */
package org.ixretia.transport.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class J2EEReductionTest {
    /**
     * The vm transport creates the broker inside this JVM on first connect; persistent=false keeps
     * its messages in memory only.
     */
    private static final String BROKER = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    private final J2EEReduction reduction = new J2EEReduction();
    private final BlockingQueue<Object[]> handled = new LinkedBlockingQueue<>();
    private final JmsDataHandler handler = (data, properties, outputProperties, reduction, replyTo) ->
            handled.add(new Object[] {data, properties, outputProperties, reduction, replyTo});
    private QueueConnection connection;
    private QueueSession session;

    @Before
    public void connect() throws Exception {
        connection = new ActiveMQConnectionFactory(BROKER).createQueueConnection();
        connection.start();
        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void close() throws Exception {
        connection.close();
    }

    @Test
    public void resolvesThroughJndi() throws Exception {
        Map env = new HashMap();
        // ActiveMQ's JNDI factory binds QueueConnectionFactory and TopicConnectionFactory and
        // makes destinations on demand under dynamicQueues/ and dynamicTopics/.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        env.put(Context.PROVIDER_URL, BROKER);
        assertFalse(reduction.check());
        reduction.startResolving(env);
        // startResolving writes into the caller's map: a given INITIAL_CONTEXT_FACTORY is kept and
        // URL_PKG_PREFIXES is set to com.sun.enterprise.naming.
        assertEquals("org.apache.activemq.jndi.ActiveMQInitialContextFactory", env.get(Context.INITIAL_CONTEXT_FACTORY));
        assertEquals("com.sun.enterprise.naming", env.get(Context.URL_PKG_PREFIXES));

        assertNotNull(reduction.resolveQueueConnectionFactory("QueueConnectionFactory"));
        assertNotNull(reduction.resolveTopicConnectionFactory("TopicConnectionFactory"));
        assertEquals("j2ee.orders", reduction.resolveQueue("dynamicQueues/j2ee.orders").getQueueName());
        assertEquals("j2ee.news", reduction.resolveTopic("dynamicTopics/j2ee.news").getTopicName());
        try {
            reduction.resolveQueueConnectionFactory("NoSuchFactory");
            fail();
        } catch (NamingException expected) {
        }
        reduction.stopResolving();
    }

    @Test
    public void writesAndReadsMessages() throws Exception {
        BytesMessage message = (BytesMessage) reduction.createMessage(new byte[] {1, 2, 3}, session);
        reduction.setProperty(message, "text", "value");
        reduction.setProperty(message, "number", 7);
        reduction.setProperty(message, "long", 7L);
        // reset switches the body from writing to reading, which getBodyLength and any read need.
        message.reset();
        // Seven bytes for a three-byte payload: the test expects a four-byte length ahead of the
        // data, 4 + 3 = 7.
        assertEquals(7, message.getBodyLength());
        assertArrayEquals(new byte[] {1, 2, 3}, reduction.getMessageData(message));
        assertEquals("value", reduction.getStringProperty(message, "text"));
        assertEquals(7, message.getIntProperty("number"));
        // The int property is set, but a long one is expected to be left out entirely.
        assertFalse(message.propertyExists("long"));

        BytesMessage shorter = session.createBytesMessage();
        // A length of 10 followed by only 3 bytes: getMessageData is expected to give null rather
        // than a short array or an exception.
        shorter.writeInt(10);
        shorter.writeBytes(new byte[3]);
        shorter.reset();
        assertNull(reduction.getMessageData(shorter));
    }

    /**
     * type and svrSel select the request, callMethod and msgPath reach the handler, and the
     * correlation ID comes back as callid.
     */
    private Message request(String type, String serverSelector) throws Exception {
        Message message = reduction.createMessage("payload".getBytes(), session);
        reduction.setProperty(message, "type", type);
        reduction.setProperty(message, "svrSel", serverSelector);
        reduction.setProperty(message, "callMethod", 2);
        reduction.setProperty(message, "msgPath", "/service");
        message.setJMSCorrelationID("call-1");
        return message;
    }

    @Test
    public void listensOnAQueueForItsRequestsOnly() throws Exception {
        Queue queue = session.createQueue("j2ee.requests");
        Queue replyTo = session.createQueue("j2ee.replies");
        reduction.startQueueListening(handler, connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE),
                queue, "server1");
        javax.jms.QueueSender sender = session.createSender(queue);
        sender.send(request("req", "server2"));
        sender.send(request("resp", "server1"));
        Message message = request("req", "server1");
        message.setJMSReplyTo(replyTo);
        sender.send(message);

        // Only the third message may reach the handler; poll gives null after five seconds, which
        // would fail at the cast below.
        Object[] call = handled.poll(5, TimeUnit.SECONDS);
        assertArrayEquals("payload".getBytes(), (byte[]) call[0]);
        Map properties = (Map) call[1];
        // Only callMethod and msgPath are handed in; type and svrSel, used to select the message,
        // are not.
        assertEquals(2, properties.size());
        assertEquals(2, properties.get("callMethod"));
        assertEquals("/service", properties.get("msgPath"));
        Map outputProperties = (Map) call[2];
        assertEquals("call-1", outputProperties.get("callid"));
        assertEquals("server1", outputProperties.get("svrSel"));
        assertSame(reduction, call[3]);
        assertEquals(replyTo, call[4]);

        // After stopListening and a short pause, a matching request must stay on the queue: the
        // test's receiver finds it and the handler gets nothing.
        reduction.stopListening();
        Thread.sleep(200);
        sender.send(request("req", "server1"));
        assertNotNull(session.createReceiver(queue, "type='req' AND svrSel='server1'").receive(5000));
        assertNull(handled.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void listensOnATopicDurablyUnderTheClientID() throws Exception {
        // A topic connection of its own, because a durable subscription needs a client ID, which
        // JMS lets be set only before the connection is used.
        TopicConnection topicConnection = new ActiveMQConnectionFactory(BROKER).createTopicConnection();
        try {
            topicConnection.setClientID("j2ee-client");
            topicConnection.start();
            TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = topicSession.createTopic("j2ee.events");
            // The subscription outlives its first subscriber, so what is published next waits for the listener.
            topicSession.createDurableSubscriber(topic, "subscriber1", "type='req'", false).close();
            topicSession.createPublisher(topic).publish(request("req", null));

            // The existing subscription name subscriber1 under client ID j2ee-client is expected
            // to deliver the message published before the listener started.
            reduction.startTopicListening(handler, topicSession, topic, null, "subscriber1");
            Object[] call = handled.poll(5, TimeUnit.SECONDS);
            assertArrayEquals("payload".getBytes(), (byte[]) call[0]);
            assertEquals("/service", ((Map) call[1]).get("msgPath"));
            // The request has correlation ID call-1, yet the topic listener is expected to hand
            // over an empty output map.
            assertEquals(0, ((Map) call[2]).size());
            reduction.stopListening();
        } finally {
            topicConnection.close();
        }
    }
}
