/*
 * Stand-in for TIBCO EMS's JNDI client: a Context over the stand-in server at the provider URL.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.admin.Server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ReadOnlyContext;

public class TibjmsInitialContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable environment) {
        Server server = Server.at((String) environment.get(Context.PROVIDER_URL));
        return new ReadOnlyContext(environment) {
            public Object lookup(String name) throws NamingException {
                Object bound = server.lookup(name);
                if (bound == null) {
                    throw new NameNotFoundException(name);
                }
                return bound;
            }
        };
    }
}
