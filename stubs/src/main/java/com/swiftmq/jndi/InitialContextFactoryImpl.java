/*
 * Stand-in for SwiftMQ's JNDI client: a Context over the stand-in router in this JVM
 * (com.swiftmq.Router), whatever the provider URL.
 */
package com.swiftmq.jndi;

import com.swiftmq.Router;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ReadOnlyContext;

public class InitialContextFactoryImpl implements InitialContextFactory {
    public Context getInitialContext(Hashtable environment) {
        return new ReadOnlyContext(environment) {
            public Object lookup(String name) throws NamingException {
                return Router.lookup(name);
            }
        };
    }
}
