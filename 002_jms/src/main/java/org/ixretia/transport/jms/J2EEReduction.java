/*
 * Resolves JMS destinations and connection factories by name through a JNDI InitialContext, and
 * runs a background listener that turns request messages into calls on a JmsDataHandler.
 * startResolving must run before any resolve method, and stopResolving closes the context it
 * created. Message bodies use one framing shared by createMessage and readData: an int length
 * followed by that many bytes. startQueueListening or startTopicListening starts a MsgThread on a
 * new thread, and stopListening flags it to stop and closes its session so the blocking receive
 * returns.
 */
package org.ixretia.transport.jms;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Reduction for J2EE application servers, resolving JMS objects through JNDI.
 **/

public class J2EEReduction extends ReductionTemplate {

    /**
     * Set by startResolving and cleared by stopResolving; every resolve method looks names up
     * here, so it must be called between the two.
     */
    private InitialContext ctx;

    private MsgThread msgThread;

    public void startResolving(Map env) throws NamingException {

        // A null map becomes an empty one; a non-null map is filled in place, so the caller's map
        // receives any defaults added below, and only for keys it lacks.
        if (env == null)
            env = new HashMap(2);

        if (!env.containsKey(Context.INITIAL_CONTEXT_FACTORY))
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.enterprise.naming.SerialInitContextFactory");

        if (!env.containsKey(Context.URL_PKG_PREFIXES))
            env.put(Context.URL_PKG_PREFIXES, "com.sun.enterprise.naming");

        ctx = new InitialContext(new Hashtable(env));
    }

    public void stopResolving() throws NamingException {
        if (ctx != null) {
            ctx.close();
            ctx = null;
        }
    }

    /**
     * Reports availability only by whether this class can be loaded; no context is created.
     */
    public boolean check() {
        try {
            Class.forName("com.sun.enterprise.jms.MessageConsumerWrapperRestricted");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public Queue resolveQueue(String name) throws NamingException {
        // lookup throws NamingException for an unbound name, and narrow throws ClassCastException
        // when the object is not a Queue; the same holds in the three methods below.
        Object o = ctx.lookup(name);
        // javax.rmi.PortableRemoteObject is used to reconstruct the looked-up object
        return (Queue)PortableRemoteObject.narrow(o, Queue.class);
    }

    public Topic resolveTopic(String name) throws NamingException {
        Object o = ctx.lookup(name);
        // javax.rmi.PortableRemoteObject is used to reconstruct the looked-up object
        return (Topic)PortableRemoteObject.narrow(o, Topic.class);
    }

    public QueueConnectionFactory resolveQueueConnectionFactory(String name) throws NamingException {
        Object o = ctx.lookup(name);
        // javax.rmi.PortableRemoteObject is used to reconstruct the looked-up object
        return (QueueConnectionFactory)PortableRemoteObject.narrow(o, QueueConnectionFactory.class);
    }

    public TopicConnectionFactory resolveTopicConnectionFactory(String name) throws NamingException {
        Object o = ctx.lookup(name);

        // javax.rmi.PortableRemoteObject is used to reconstruct the looked-up object
        return (TopicConnectionFactory)PortableRemoteObject.narrow(o, TopicConnectionFactory.class);
    }

    /**
     * Only String and Integer values are written; any other type, or null, is ignored without
     * error.
     */
    public void setProperty(Message msg, String key, Object value) throws JMSException {
        if (value instanceof String) {
            msg.setStringProperty(key, (String)value);
        }

        if (value instanceof Integer) {
            msg.setIntProperty(key, ((Integer)value).intValue());
        }
    }

    public String getStringProperty(Message msg, String key) throws JMSException {
        return msg.getStringProperty(key);
    }

    /**
     * Writes an int length before the bytes, the layout readData expects; a 3-byte array gives a
     * 7-byte body.
     */
    public Message createMessage(byte[] data, Session session) throws JMSException {
        BytesMessage bm = session.createBytesMessage();
        bm.writeInt(data.length);
        bm.writeBytes(data);
        return bm;
    }

    public byte[] getMessageData(Message msg) {
        // Only JMSException becomes null; a message that is not a BytesMessage throws
        // ClassCastException at the cast.
        BytesMessage bm = (BytesMessage)msg;

        try {
            return readData(bm);
        } catch (JMSException e) {
            return null;
        }
    }

    /**
     * Reads the length prefix written by createMessage, then copies exactly that many bytes in
     * chunks of at most 8192. For length 20000 the reads return 8192, 8192 and 3616; length 0
     * skips the loop and returns an empty array.
     */
    private static byte[] readData(BytesMessage bm) throws JMSException {
        int dataLen = bm.readInt();
        if (dataLen < 0)
            throw new JMSException("Invalid message data length: " + dataLen);
        byte[] buf = new byte[Math.min(dataLen, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = dataLen;
        while (remaining > 0) {
            // Asking for no more than remaining stops the read at the declared length; a body
            // shorter than declared makes readBytes return -1, which the check below turns into an
            // exception.
            int n = bm.readBytes(buf, Math.min(remaining, buf.length));
            if (n <= 0)
                throw new JMSException("Message data shorter than declared length " + dataLen);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void startQueueListening(JmsDataHandler handler, QueueSession session, Queue queue, String serverSelector) throws JMSException {
        startListening(handler, session, queue, serverSelector, false, null);
    }

    public void startTopicListening(JmsDataHandler handler, TopicSession session, Topic topic, String serverSelector, String clientID) throws JMSException {
        startListening(handler, session, topic, serverSelector, true, clientID);
    }

    public void stopListening() {
        try {
            msgThread.stop();
        } catch (JMSException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * The consumer is created inside run on the new thread, so errors creating it are printed
     * there and never reach this caller; msgThread keeps only the latest listener for
     * stopListening.
     */
    public void startListening(JmsDataHandler handler, Session session, Destination dest, String serverSelector, boolean subPub, String clientID) throws JMSException {

        msgThread = new MsgThread(dest,
                session,
                subPub,
                clientID,
                serverSelector,
                handler,
                this);

        new Thread(msgThread).start();
    }

    /**
     * subPub false requires a QueueSession and a Queue, and true requires a TopicSession and a
     * Topic, or the casts in run throw ClassCastException.
     */
    class MsgThread implements Runnable {

        private Destination dest;
        private boolean subPub;
        private Session session;
        private String clientID;
        private String serverSelector;
        private JmsDataHandler handler;
        private Reduction reduction;
        /**
         * volatile because stop writes it on the caller's thread while run reads it on the
         * listener thread.
         */
        private volatile boolean cont = true;

        public MsgThread(Destination dest, Session session, boolean subPub, String clientID, String serverSelector, JmsDataHandler handler, Reduction reduction) {
            this.dest = dest;
            this.session = session;
            this.subPub = subPub;
            this.clientID = clientID;
            this.serverSelector = serverSelector;
            this.handler = handler;
            this.reduction = reduction;
        }

        public void run() {
            MessageConsumer consumer;

            try {
                // Matches only request messages, optionally for one server: with serverSelector
                // null the selector is type='req', and with s1 it is type='req' AND svrSel='s1'.
                String selector = "type='req" + (serverSelector == null ? "'" : "' AND svrSel='" + serverSelector + "'");

                if (!subPub)
                    consumer = ((QueueSession)session).createReceiver((Queue)dest, selector);
                else {
                    // A client ID makes the subscription durable under that name.
                    if (clientID == null)
                        consumer = ((TopicSession)session).createSubscriber((Topic)dest, selector, false);
                    else
                        consumer = ((TopicSession)session).createDurableSubscriber((Topic)dest, clientID, selector, false);
                }
            } catch (JMSException e) {
                e.printStackTrace(System.err);
                return;
            }

            while (cont) {
                try {
                    BytesMessage bm = (BytesMessage)consumer.receive();
                    // Closing the session in stop can wake receive; once cont is false the result
                    // is dropped and the loop exits.
                    if (!cont)
                        continue;

                    byte[] data = readData(bm);

                    Map outputProperties = new HashMap();
                    // Reply data, the correlation ID and the server selector, is gathered only for
                    // queue requests.
                    if (!subPub) {
                        putProperty(outputProperties, "callid", bm.getJMSCorrelationID());
                        putProperty(outputProperties, "svrSel", serverSelector);
                    }

                    Map properties = new HashMap();
                    Integer callMethod = null;

                    // A missing or unreadable callMethod is printed and leaves callMethod null,
                    // which putProperty then omits.
                    try {
                        callMethod = new Integer(bm.getIntProperty("callMethod"));
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                    }

                    putProperty(properties, "callMethod", callMethod);
                    putProperty(properties, "msgHdr", getStringProperty(bm, "msgHdr"));
                    putProperty(properties, "msgCAddr", getStringProperty(bm, "msgCAddr"));
                    putProperty(properties, "msgPort", getStringProperty(bm, "msgPort"));
                    putProperty(properties, "msgUserinfo", getStringProperty(bm, "msgUserinfo"));
                    putProperty(properties, "msgPath", getStringProperty(bm, "msgPath"));
                    putProperty(properties, "msgFrg", getStringProperty(bm, "msgFrg"));
                    putProperty(properties, "msgQuery", getStringProperty(bm, "msgQuery"));
                    putProperty(properties, "msgReplName", getStringProperty(bm, "msgReplName"));
                    putProperty(properties, "msgSC", getStringProperty(bm, "msgSC"));
                    handler.processData(data,
                            properties,
                            outputProperties,
                            reduction,
                            bm.getJMSReplyTo());

                } catch (JMSException | ClassCastException e) {
                    // A request that is not a BytesMessage is skipped. After stop(), failures
                    // caused by the closed session are expected and are not printed.
                    if (cont)
                        e.printStackTrace(System.err);
                }
            }
            try {
                consumer.close();
            } catch (JMSException e) {
                e.printStackTrace(System.err);
            }
        }

        /**
         * cont is cleared before the close so failures the close causes in run are not printed;
         * closing the session is what unblocks a pending receive.
         */
        public void stop() throws JMSException {
            cont = false;
            session.close();
            session = null;
        }

    }

    /**
     * Null values are skipped, so a key present in the map always carries a value.
     */
    private void putProperty(Map map, Object key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
