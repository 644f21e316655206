package org.ixretia.transport.jms;

import com.idoox.debug.Category;
import com.tibco.tibjms.admin.ConnectionFactoryInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TibjmsAdminNameExistsException;
import com.tibco.tibjms.admin.TopicInfo;

import java.util.Hashtable;
import java.util.Map;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Class which provides Tibco Server for Tibco reduction rules implementation
 * checks if destination is already in Tibco Server; if not destination is created and bound there.
 * For the authentication to JMS it uses name and password from configuration of this transport
 */
public class TibcoReduction extends AbstractReduction {
    protected Category log = Category.getCategory("com.idoox.transport.jms.TibcoReduction");

    /**
     * Tibco Server URL property.
     */
    public final static String SERVERURL = "tibcoServerURL";

    /**
     * Tibco users name to login for creation of Tibco destinations.
     */
    public final static String USERNAME = "tibcoServerUsername";
    /**
     * Tibco users password to login for creation of Tibco destinations.
     */
    public final static String PASSWORD = "tibcoServerPassword";

    /**
     * Tibco SSL parameters for configuration of Tibco ConnectionFactories
     */
    public final static String SSLPARAMS = "tibcoConnectionSSLParams";
    private String serverURL = "tcp://localhost:7222";
    private String username = "admin";
    /**
     * Stays null unless the startResolving map has a password or tibcoServerPassword entry.
     */
    private String password = null;
    private Map sslParams = null;
    private Context context = null;
    private TibjmsAdmin jmsAdmin = null;

    /**
     * Inicialization of Reduction implementation
     */
    public void startResolving(Map sysTransportParams) throws NamingException {

        // Must come before the admin object is built, because getJNDIproperties copies username
        // and password, the server URL and the SSL parameters from the map into the fields.
        context = new InitialContext(getJNDIproperties(sysTransportParams));

        context.getEnvironment();

        try {
            if (sslParams != null) {
                jmsAdmin = new TibjmsAdmin(serverURL, username, password, sslParams);
            } else {
                jmsAdmin = new TibjmsAdmin(serverURL, username, password);
            }
        } catch (TibjmsAdminException tae) {
            log.error("unable to create TIBCO admin object due to exception - " +
                    tae.toString(), tae);
            throw new NamingException(
                    "unable to create TIBCO admin object due to exception - " +
                            tae.toString());
        }

        //save changes to the Tibco Server automatically
        jmsAdmin.setAutoSave(true);
    }

    /**
     * Clean up after resolving.
     */
    public void stopResolving() throws NamingException {
        // The admin connection and the JNDI context are closed, so startResolving must run again
        // before the next resolve call.
        try {
            jmsAdmin.close();
        } catch (TibjmsAdminException e) {
            throw new NamingException(e.toString());
        }
        jmsAdmin = null;
        context.close();
    }


    /**
     * Queue reduction implementation.
     * Starts the looking for the Queue object in the Tibco Server and if it is not found,
     * creates it in Tibco Server and binds it via its name in the Tibco Server.
     *
     * @param _name Tibco destination name
     * @return lookedup/newly created Queue object
     */
    public Queue resolveQueue(String _name) throws NamingException {
        Object o = null;
        try {
            // A failed lookup counts as absent and triggers creation.
            o = context.lookup(_name);
        } catch (NamingException ne) {
        }
        if (o == null) {
            QueueInfo qi = new QueueInfo(_name);
            try {
                jmsAdmin.createQueue(qi);
                // Destination and JNDI binding share one name, so the lookup below finds the new
                // queue.
                jmsAdmin.bindQueue(_name, _name);
            } catch (TibjmsAdminNameExistsException e) {
                log.info("Tibco naming exception was thrown: " +
                        e.toString(), e);
            } catch (TibjmsAdminException e) {
                log.error("Tibco admin exception was thrown: " +
                        e.toString(), e);
                throw new NamingException("Tibco admin exception was thrown: " +
                        e.toString());
            }
            // Throws NamingException if the name is still unbound.
            o = context.lookup(_name);
        }
        return (Queue) o;
    }

    /**
     * QueueConnectionFactory reduction implementation.
     * Starts the looking for the QueueConnectionFactory in the Tibco Server and if it is
     * not found, creates it in Tibco Server and binds it via its name in the Tibco Server.
     *
     * @param name Tibco name
     * @return lookedup/newly created QueueConnectionFactory object cast from Tibco stub
     */
    public QueueConnectionFactory resolveQueueConnectionFactory(String name) throws NamingException {
        Object o = null;
        try {
            o = context.lookup(name);
        } catch (NamingException ne) {
        }
        if (o == null) {
            ConnectionFactoryInfo qcfi = new ConnectionFactoryInfo(serverURL, "",
                    1, sslParams);
            try {
                // No separate bind call follows; the lookup below expects the factory under name.
                jmsAdmin.createConnectionFactory(name, qcfi);
            } catch (TibjmsAdminNameExistsException e) {
                log.info("Tibco naming exception was thrown: " +
                        e.toString(), e);
            } catch (TibjmsAdminException e) {
                log.error("Tibco admin exception was thrown: " +
                        e.toString(), e);
                throw new NamingException(" " + e.toString());
            }
            o = context.lookup(name);
        }
        // narrow converts the JNDI result to the interface type.
        return (QueueConnectionFactory)
                PortableRemoteObject.narrow(o, QueueConnectionFactory.class);
    }

    /**
     * Topic reduction implementation.
     * Starts the looking for the Topic object in the Tibco Server and if it is not found,
     * creates it in Tibco Server and binds it via its name in the Tibco Server.
     *
     * @param _name Tibco destination name
     * @return lookedup/newly created Topic object
     */
    public Topic resolveTopic(String _name) throws NamingException {
        Object o = null;
        try {
            o = context.lookup(_name);
        } catch (NamingException ne) {
        }

        if (o == null) {
            TopicInfo ti = new TopicInfo(_name);
            try {
                jmsAdmin.createTopic(ti);
                jmsAdmin.bindTopic(_name, _name);
            } catch (TibjmsAdminNameExistsException e) {
                log.info("Tibco naming exception was thrown: " +
                        e.toString(), e);
            } catch (TibjmsAdminException e) {
                log.error("Tibco admin exception was thrown: " +
                        e.toString(), e);
                throw new NamingException("Tibco admin exception was thrown: " +
                        e.toString());
            }
            o = context.lookup(_name);
        }
        return (Topic) o;
    }

    /**
     * TopicConnectionFactory reduction implementation.
     * Starts the looking for the TopicConnectionFactory in the Tibco Server and if it is
     * not found, creates it in Tibco Server and binds it via its name in the Tibco Server.
     *
     * @param _name Tibco name
     * @return lookedup/newly created TopicConnectionFactory object cast from Tibco stub
     */
    public TopicConnectionFactory resolveTopicConnectionFactory(String _name) throws NamingException {
        Object o = null;
        try {
            o = context.lookup(_name);
        } catch (NamingException ne) {
        }
        if (null == o) {
            ConnectionFactoryInfo tcfi = new ConnectionFactoryInfo(serverURL, "",
                    2, sslParams);
            try {
                jmsAdmin.createConnectionFactory(_name, tcfi);
            } catch (TibjmsAdminNameExistsException e) {
                log.info("Tibco naming exception was thrown: " +
                        e.toString(), e);
            } catch (TibjmsAdminException e) {
                log.error("Tibco admin exception was thrown: " +
                        e.toString(), e);
                throw new NamingException(" " + e.toString());
            }
            // Throws NamingException if no factory is bound under _name.
            o = context.lookup(_name);
        }
        return (TopicConnectionFactory)
                PortableRemoteObject.narrow(o, TopicConnectionFactory.class);
    }

    /**
     * Checks only for the TibjmsInitialContextFactory class in class path.
     */
    public boolean check() {
        // Only the naming factory class is checked, not the admin classes used by startResolving.
        return super.check("com.tibco.tibjms.naming.TibjmsInitialContextFactory");
    }

    /**
     * Retrieves properties for JNDI connections needed by Reductions implementations
     *
     * @return <code>Hashtable</code> containing JNDI connections properties
     */
    protected Hashtable getJNDIproperties(Map env) {
        Hashtable jndiProperties;

        if (env == null) {
            jndiProperties = new Hashtable();
        } else {
            // env is copied, so the caller's map is not changed. Being a Hashtable, the copy
            // rejects null keys or values with NullPointerException.
            jndiProperties = new Hashtable(env);
        }

        // These locals shadow the fields, so the values are written back through this.
        String username;
        String password;
        jndiProperties.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");

        // provider_url is copied to the standard key. The raw entry and the username and password
        // entries also stay in the table passed to InitialContext.
        String url = (String) jndiProperties.get("provider_url");
        if (url != null) {
            jndiProperties.put(Context.PROVIDER_URL, url);
        } else {
            jndiProperties.put(Context.PROVIDER_URL, "tibjmsnaming://localhost:7222");
        }

        username = (String) jndiProperties.get("username");
        // An absent entry keeps the previous field value, so the defaults admin and null survive.
        if (username != null) {
            this.username = username;
        }

        password = (String) jndiProperties.get("password");
        if (password != null) {
            this.password = password;
        }

        if (jndiProperties.get(SERVERURL) != null) {
            serverURL = (String) jndiProperties.get(SERVERURL);
        }
        if (jndiProperties.get(USERNAME) != null) {
            this.username = (String) jndiProperties.get(USERNAME);
        }
        if (jndiProperties.get(PASSWORD) != null) {
            this.password = (String) jndiProperties.get(PASSWORD);
        }
        if (jndiProperties.get(SSLPARAMS) != null) {
            sslParams = (Map) jndiProperties.get(SSLPARAMS);
        }

        return jndiProperties;
    }
}
