/*
 * Resolves queues, topics and connection factories through a SwiftMQ JNDI context, and when a name
 * is not bound, creates it on the router with the SwiftMQ CLI and looks it up again.
 * startResolving must run first: it stores the properties, builds the context from them, opens a
 * queue connection and builds the CLI on it. stopResolving closes the CLI, the connection and the
 * context in that order. Each resolve method follows one pattern: look up, and on failure select
 * the router, enter the matching admin context, create the entry if absent, save, climb back and
 * look up once more.
 */
package org.ixretia.transport.jms;

import com.swiftmq.admin.cli.CLI;
import com.swiftmq.admin.cli.CLIException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Implementation of Swiftmq reduction.
 * <p/>
 * The JNDI provider URL is taken from the "provider_url" property and defaults to
 * DEFAULT_PROVIDER_URL. Missing destinations and connection factory aliases are
 * created through the SwiftMQ CLI.
 * <p/>
 **/

public class SwiftMQReduction extends AbstractReduction {

    private Hashtable jndiProps;
    /**
     * Opened by startResolving only to back the CLI, and closed in stopResolving.
     */
    private QueueConnection con;

    public static final String ROUTER_NAME = "RouterName";

    public static final String DEFAULT_PROVIDER_URL = "smqp://localhost:4001/;timeout=10000";

    /**
     * Used in every CLI command; replaced by the RouterName property when startResolving finds
     * one.
     */
    private String routerName = "router1";

    private CLI cli;

    private Context ctx;

    private Map properties = null;

    public boolean check() {
        return super.check("com.swiftmq.admin.cli.CLI");
    }

    public void startResolving(Map properties) throws NamingException {

        // properties must be set before getJNDILookupProps runs on the next step, which reads
        // provider_url from it.
        if (properties == null) {
            this.properties = new HashMap();
        } else {
            this.properties = properties;
        }

        ctx = new InitialContext(getJNDILookupProps());

        // The fixed name QueueConnectionFactory is looked up only to open the connection the CLI
        // needs; a failed lookup propagates as NamingException.
        QueueConnectionFactory qcf = (QueueConnectionFactory)ctx.lookup("QueueConnectionFactory");

        try {
            con = qcf.createQueueConnection();
        } catch (JMSException e) {
            throw new NamingException("unable to create CLI object" + e.toString());
        }

        try {
            cli = new CLI(con);
        } catch (Exception e) {
            // If the CLI cannot be built, the connection just opened is closed so it does not
            // outlive the failed start; a failure while closing is ignored.
            try {
                con.close();
            } catch (JMSException ce) {
            }
            throw new NamingException("unable to create CLI object" + e.toString());
        }

        String _routerName = (String)this.properties.get(ROUTER_NAME);
        if (_routerName != null)
            routerName = _routerName;
    }

    /**
     * ctx is closed only when the connection closes without error, since a JMSException there is
     * rethrown first.
     */
    public void stopResolving() throws NamingException {
        cli.close();
        cli = null;
        try {
            con.close();
        } catch (JMSException e) {
            throw new NamingException(e.toString());
        }
        ctx.close();
    }

    public QueueConnectionFactory resolveQueueConnectionFactory(String name) throws NamingException {

        QueueConnectionFactory result = null;
        // A lookup failure is swallowed so that a missing alias leads to creation below instead of
        // an error.
        try {
            result = (QueueConnectionFactory) ctx.lookup(name);
        } catch (NamingException ex) {

        }


        if (result == null) {
            try {
                // Creates the alias only when its name is not already listed in the JNDI alias
                // context. For name qcf and router router1 the command is new qcf map-to
                // plainsocket@router1; if the CLI rejects it, the same command with mapto is
                // tried. The two cc .. steps climb back out of the two levels entered.
                cli.waitForRouter(routerName);
                cli.executeCommand("sr " + routerName);
                cli.executeCommand("cc /sys$jndi/aliases");

                String[] entities = cli.getContextEntities();
                if (!contains(name, entities)) {
                    String command = "new " + name + " map-to plainsocket@" + routerName;

                    try {
                        cli.executeCommand(command);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    } catch (CLIException e) {
                        command = "new " + name + " mapto plainsocket@" + routerName;

                        cli.executeCommand(command);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    }
                }
            } catch (Exception e) {
                // Any CLI failure, including a failed retry, surfaces as NamingException with the
                // cause's text.
                throw new NamingException(e.toString());
            }
        }

        // The second lookup throws NamingException if the alias still cannot be found.
        return result != null ? result : (QueueConnectionFactory) ctx.lookup(name);
    }

    public Queue resolveQueue(String name) throws NamingException {

        //swiftmq uses '@' as special char in vocal name
        name = formatNameString(name);

        Queue result = null;

        try {
            result = (Queue)ctx.lookup(name);
        } catch (NamingException ex) {

        }

        if (result == null) {
            try {
                cli.waitForRouter(routerName);

                cli.executeCommand("sr " + routerName);
                cli.executeCommand("cc /sys$queuemanager/queues");

                String[] entities = cli.getContextEntities();
                // Queues are created by their short name, the part before '@', while lookups use
                // the full name; for q1@router1 the queue created is q1.
                String shortQName = firstPart(name, '@');
                if (!contains(shortQName, entities)) {
                    cli.executeCommand("new " + shortQName);
                    cli.executeCommand("save");
                    cli.executeCommand("cc ..");
                    cli.executeCommand("cc ..");
                }
            } catch (Exception e) {
                throw new NamingException(e.toString());
            }
        }

        return result != null ? result : (Queue) ctx.lookup(name);
    }

    /**
     * Same steps as resolveQueueConnectionFactory, applied to a topic connection factory alias.
     */
    public TopicConnectionFactory resolveTopicConnectionFactory(String name) throws NamingException {

        TopicConnectionFactory result = null;
        try {
            result = (TopicConnectionFactory) ctx.lookup(name);
        } catch (NamingException ex) {

        }


        if (result == null) {
            try {
                cli.waitForRouter(routerName);
                cli.executeCommand("sr " + routerName);
                cli.executeCommand("cc /sys$jndi/aliases");

                String[] entities = cli.getContextEntities();
                if (!contains(name, entities)) {
                    String command = "new " + name + " map-to plainsocket@" + routerName;

                    try {
                        cli.executeCommand(command);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    } catch (CLIException e) {
                        command = "new " + name + " mapto plainsocket@" + routerName;

                        cli.executeCommand(command);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    }
                }
            } catch (Exception e) {
                throw new NamingException(e.toString());
            }
        }

        return result != null ? result : (TopicConnectionFactory) ctx.lookup(name);
    }

    public Topic resolveTopic(String name) throws NamingException {

        //swiftmq uses '@' as special char in vocal name
        name = formatNameString(name);

        Topic result = null;
        try {
            result = (Topic) ctx.lookup(name);
        } catch (NamingException ex) {

        }

        if (result == null) {
            try {
                cli.waitForRouter(routerName);

                cli.executeCommand("sr " + routerName);
                // Topics are created in the topic manager context, again by the part of the name
                // before '@'.
                cli.executeCommand("cc /sys$topicmanager/topics");

                String[] entities = cli.getContextEntities();
                String shortTName = firstPart(name, '@');
                if (!contains(shortTName, entities)) {
                    cli.executeCommand("new " + shortTName);
                    cli.executeCommand("save");
                    cli.executeCommand("cc ..");
                    cli.executeCommand("cc ..");
                }
            } catch (Exception e) {
                throw new NamingException(e.toString());
            }
        }

        return result != null ? result : (Topic) ctx.lookup(name);
    }


    /**
     * Returns s up to the first separator, or s unchanged when there is none; firstPart("q1@r1",
     * '@') gives "q1".
     */
    private String firstPart(String s, char separator) {
        String result = s;
        int ind = result.indexOf(separator);
        if (ind != -1)
            result = result.substring(0, ind);

        return result;
    }

    /**
     * Builds a new table on each call from the stored properties, so properties must already be
     * set; provider_url falls back to DEFAULT_PROVIDER_URL.
     */
    protected Hashtable getJNDILookupProps() {

        final Hashtable jndiProps = new Hashtable();

        String provider_url = (String)properties.get("provider_url");
        if (provider_url == null)
            provider_url = DEFAULT_PROVIDER_URL;

        jndiProps.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.swiftmq.jndi.InitialContextFactoryImpl");

        jndiProps.put(Context.PROVIDER_URL, provider_url);

        return jndiProps;
    }

    /**
     * Linear search by equals over each element; null elements are skipped and a null obj never
     * matches, so an empty or all-null array gives false.
     */
    protected boolean contains(Object obj, Object[] objs) {

        boolean result = false;

        for (int i = 0; i < objs.length; i++) {
            Object tmp = objs[i];

            if (tmp == null)
                continue;

            if (tmp.equals(obj)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Replaces every '#' with '@' and deletes only the first '/'; "q1#r1/" becomes "q1@r1", and
     * "a/b/c" becomes "ab/c".
     */
    private String formatNameString(String name) {
        String result = name.replace('#', '@');
        int separatorIndex = result.indexOf('/');
        if (separatorIndex != -1) {
            result = result.substring(0, separatorIndex) + result.substring(separatorIndex + 1, result.length());
        }
        return result;
    }
}
