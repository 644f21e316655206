/*
 * Loads the Reduction class named first, prints its check(), gathers key=value arguments into
 * properties, then resolves the two factories and two destinations in argument order, one printed
 * line each, before stopResolving.
 */
package org.ixretia.transport.jms;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves four names through a reduction, as the transport does:
 * ReductionExample reductionClass queueConnectionFactory queue topicConnectionFactory topic [key=value ...]
 */
public class ReductionExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: ReductionExample reductionClass queueConnectionFactory queue"
                    + " topicConnectionFactory topic [key=value ...]");
            System.exit(1);
        }
        // Needs a public no-argument constructor; a class that is not a Reduction fails at the
        // cast.
        Reduction reduction = (Reduction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println("check: " + reduction.check());

        Map properties = new HashMap();
        for (int i = 5; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        reduction.startResolving(properties);
        System.out.println("queue connection factory " + args[1] + ": "
                + reduction.resolveQueueConnectionFactory(args[1]));
        System.out.println("queue " + args[2] + ": " + reduction.resolveQueue(args[2]));
        System.out.println("topic connection factory " + args[3] + ": "
                + reduction.resolveTopicConnectionFactory(args[3]));
        System.out.println("topic " + args[4] + ": " + reduction.resolveTopic(args[4]));
        reduction.stopResolving();
    }
}
