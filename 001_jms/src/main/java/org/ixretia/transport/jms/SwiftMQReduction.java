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
 * Reduction for Swift MQ administration.
 * Missing destinations and connection factory aliases are created through the SwiftMQ CLI.
 */
public class SwiftMQReduction extends AbstractReduction {
    private Hashtable jndiProps;
    /**
     * Opened in startResolving; the CLI administers the router over this connection.
     */
    private QueueConnection connection;

    /**
     * Router name property.
     */
    public static final String ROUTER_NAME = "RouterName";
    /**
     * Default provider url
     */
    public static final String DEFAULT_PROVIDER_URL = "smqp://localhost:4001/;timeout=10000";
    /**
     * Name of the router the administration operations are executed on.
     */
    private String routerName = "router1";

    private CLI cli;
    private Context context;

    /**
     * Set by startResolving and never null afterwards; getJNDILookupProps reads it, so it must be
     * assigned before the InitialContext is built.
     */
    private Map properties = null;


    /**
     * Check if the classes are in the classpath.
     *
     * @return <code>true</code>, if the classes are available, otherwise <code>false</code>.
     */
    public boolean check() {
        return super.check("com.swiftmq.admin.cli.CLI");
    }


    /**
     * Prepare resolver to resolving.
     *
     * @param props resolver properties.
     * @throws javax.naming.NamingException in case of a naming error.
     */
    public void startResolving(Map props) throws NamingException {

        // A null map is replaced by an empty one so the property reads below need no null checks.
        if (props == null) {
            properties = new HashMap();
        } else {
            properties = props;
        }
        // Must follow the assignment above, because getJNDILookupProps reads provider_url from
        // properties.
        context = new InitialContext(getJNDILookupProps());
        // The CLI needs a live queue connection, so a factory is looked up under this fixed JNDI
        // name before any CLI exists.
        QueueConnectionFactory qcf = (QueueConnectionFactory) context.lookup("QueueConnectionFactory");

        try {
            connection = qcf.createQueueConnection();
        } catch (JMSException e) {
            throw new NamingException("unable to create CLI object" + e.toString());
        }
        try {
            cli = new CLI(connection);
        } catch (Exception e) {
            try {
                connection.close();
            } catch (JMSException ce) {
            }
            throw new NamingException("unable to create CLI object" + e.toString());
        }
        // Without a RouterName entry the default router1 is kept.
        String rn = (String) properties.get(ROUTER_NAME);
        if (rn != null) {
            routerName = rn;
        }
    }

    /**
     * Stop resolving action.
     *
     * @throws javax.naming.NamingException in case of a naming error.
     */
    public void stopResolving() throws NamingException {
        // The connection and the naming context are closed too, so startResolving must run again
        // before the next resolve call.
        cli.close();
        cli = null;
        try {
            connection.close();
        } catch (JMSException e) {
            throw new NamingException(e.toString());
        }
        context.close();
    }

    /**
     * Resolve queue connection factory name.
     *
     * @param name name of the queue connection factory.
     * @return <code>QueueConnectionFactory</code>.
     * @throws javax.naming.NamingException in case of a naming error.
     */
    public QueueConnectionFactory resolveQueueConnectionFactory(String name)
            throws NamingException {

        Object res = null;
        try {
            // A failed lookup is treated the same as an absent binding and leads to creation
            // through the CLI.
            res = context.lookup(name);
        } catch (NamingException ne) {
        }

        if (null == res) {
            try {
                // Waits for the router before any command is sent to it.
                cli.waitForRouter(routerName);
                cli.executeCommand("sr " + routerName);
                // Factory aliases are listed in this context, and its entity names are compared
                // with name below.
                cli.executeCommand("cc /sys$jndi/aliases");
                String[] qConnFactories = cli.getContextEntities();
                if (!contains(name, qConnFactories)) {
                    try {
                        // the "map-to" syntax is tried first; if the router rejects it,
                        // the "mapto" syntax is used instead
                        cli.executeCommand(
                                "new " + name + " map-to plainsocket@" + routerName);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        // The two "cc .." steps climb back out of the two-level /sys$jndi/aliases
                        // context.
                        cli.executeCommand("cc ..");
                    } catch (CLIException ce) {
                        // Reached when any command in the try block fails, including save or cc,
                        // so new is sent again with the other syntax.
                        cli.executeCommand(
                                "new " + name + " mapto plainsocket@" + routerName);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    }
                }
            } catch (Exception e) {
                // Every CLI failure, including one in the fallback, surfaces as a NamingException
                // carrying only the message text.
                throw new NamingException(e.toString());
            }
        }
        return (QueueConnectionFactory) (res != null ? res : context.lookup(name));
    }

    /**
     * Resolve queue name.
     *
     * @param name name of the queue.
     * @return <code>Queue</code>.
     * @throws javax.naming.NamingException in case of a naming error.
     */
    public Queue resolveQueue(String name) throws NamingException {
        // Example: "orders#router1" becomes "orders@router1", and "a/b#r1" becomes "ab@r1".
        name = formatNameString(name);

        Object res = null;
        try {
            res = context.lookup(name);
        } catch (NamingException ne) {
        }

        String shortQName = "";
        if (null == res) {
            try {
                cli.waitForRouter(routerName);
                cli.executeCommand("sr " + routerName);
                cli.executeCommand("cc /sys$queuemanager/queues");
                String[] queues = cli.getContextEntities();
                // The CLI knows queues by short name, so "orders@router1" gives "orders". The
                // queue is created on routerName whatever router the suffix names.
                shortQName = firstPart(name, '@');
                if (!contains(shortQName, queues)) {
                    cli.executeCommand("new " + shortQName);
                    cli.executeCommand("save");
                    cli.executeCommand("cc ..");
                    cli.executeCommand("cc ..");
                }
            } catch (Exception e) {
                throw new NamingException(e.toString());
            }
        }
        if (res == null) {
            // Looks the name up again after creation and throws NamingException if it is still
            // unbound.
            return (Queue) context.lookup(name);
        }
        return (Queue) res;
    }

    /**
     * Resolve TopicConnectionFactory name.
     *
     * @param name name of the topic connection factory.
     * @return <code>TopicConnectionFactory</code>
     * @throws javax.naming.NamingException in case of a naming error.
     */
    public TopicConnectionFactory resolveTopicConnectionFactory(String name)
            throws NamingException {

        Object res = null;
        try {
            res = context.lookup(name);
        } catch (NamingException ne) {
        }

        if (null == res) {
            try {
                cli.waitForRouter(routerName);
                cli.executeCommand("sr " + routerName);
                cli.executeCommand("cc /sys$jndi/aliases");
                String[] tConnFactories = cli.getContextEntities();
                if (!contains(name, tConnFactories)) {
                    try {
                        // the "map-to" syntax is tried first; if the router rejects it,
                        // the "mapto" syntax is used instead
                        cli.executeCommand(
                                "new " + name + " map-to plainsocket@" + routerName);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    } catch (CLIException ce) {
                        cli.executeCommand(
                                "new " + name + " mapto plainsocket@" + routerName);
                        cli.executeCommand("save");
                        cli.executeCommand("cc ..");
                        cli.executeCommand("cc ..");
                    }
                }
            } catch (Exception e) {
                throw new NamingException(e.toString());
            }
        }
        return (TopicConnectionFactory) (res != null ? res : context.lookup(name));

    }

    /**
     * Resolve topic name.
     *
     * @param name name of the topic.
     * @return <code>Topic</code>.
     * @throws javax.naming.NamingException in case of a naming error.
     */
    public Topic resolveTopic(String name) throws NamingException {
        name = formatNameString(name);
        Object res = null;
        try {
            res = context.lookup(name);
        } catch (NamingException ne) {
        }

        String shortTName = "";
        if (null == res) {
            try {
                cli.waitForRouter(routerName);
                cli.executeCommand("sr " + routerName);
                cli.executeCommand("cc /sys$topicmanager/topics");
                String[] topics = cli.getContextEntities();
                // Same short-name rule as for queues, applied in the topic manager context.
                shortTName = firstPart(name, '@');
                if (!contains(shortTName, topics)) {
                    cli.executeCommand("new " + shortTName);
                    cli.executeCommand("save");
                    cli.executeCommand("cc ..");
                    cli.executeCommand("cc ..");
                }
            } catch (Exception e) {
                throw new NamingException(e.toString());
            }
        }
        if (res == null) {
            return (Topic) context.lookup(name);
        }
        return (Topic) res;
    }


    /**
     * Returns the text before the first sepa, or the whole name when sepa is absent, so "a@b@c"
     * gives "a".
     */
    private String firstPart(String name, char sepa) {
        int sepalocation = name.indexOf(sepa);
        if (sepalocation != -1) {
            return name.substring(0, sepalocation);
        } else {
            return name;
        }

    }

    /**
     * Only the factory class and the provider URL are passed on. Other entries in properties never
     * reach the InitialContext.
     */
    protected Hashtable getJNDILookupProps() {
        Hashtable props = new Hashtable();

        String provider_url = (String) properties.get("provider_url");
        if (null == provider_url) {
            provider_url = DEFAULT_PROVIDER_URL;
        }
        props.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.swiftmq.jndi.InitialContextFactoryImpl");
        props.put(Context.PROVIDER_URL, provider_url);
        return props;
    }


    /**
     * Linear scan using equals on each element. Null elements are skipped, and a null array throws
     * NullPointerException.
     */
    protected boolean contains(Object value, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            Object obj = array[i];
            // this skips the nulls
            if (obj == null) {
                continue;
            }
            if (obj.equals(value)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Turns every '#' into '@' but drops only the first '/'. A null str throws
     * NullPointerException.
     */
    private String formatNameString(String str) {
        String replaced = str.replace('#', '@');
        int slash = replaced.indexOf('/');
        if (slash != -1) {
            return replaced.substring(0, slash) +
                    replaced.substring(slash + 1, replaced.length());
        } else {
            return replaced;
        }
    }

}
